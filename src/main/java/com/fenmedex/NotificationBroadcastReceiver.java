/*
 * Handles the direct-reply broadcast from a notification. It reads the typed reply and at once
 * replaces the notification with a short-lived confirmation under the same id. When a message id
 * is attached, it hands NotificationWorker a GET request that carries the reply, through
 * WorkManager. The message id extra is itself the target URL, and the reply is added to it as a
 * query parameter.
 */
package com.fenmedex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.net.URLEncoder;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, including one from a null action or a null reply, is caught and printed,
        // so a malformed intent is dropped quietly.
        try {
            if (intent.getAction().equals(MyFirebaseMessagingService.REPLY_ACTION)) {
                CharSequence reply = MyFirebaseMessagingService.getReplyMessage(intent);
                System.out.println(reply.toString());
                int notificationId = intent.getIntExtra(MyFirebaseMessagingService.KEY_NOTIFICATION_ID, 1);
                System.out.println(notificationId);
                String messageId = intent.getStringExtra(MyFirebaseMessagingService.KEY_MESSAGE_ID);
                // The confirmation is shown before the network step, and whether or not a message
                // id exists.
                updateNotification(context,notificationId);
                if(messageId!=null && ! "".equals(messageId)){
                    if(messageId.indexOf("?")>=0){
                        doHTTPRequest(context,messageId+"&response="+URLEncoder.encode(reply.toString(), "UTF-8"));
                    }else {
                        doHTTPRequest(context,messageId+"?response="+URLEncoder.encode(reply.toString(), "UTF-8"));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    } //onReceive() ends


    /**
     * Queues the request instead of sending it here, because onReceive runs on the main thread,
     * where blocking network I/O is not allowed. NotificationWorker.doWork reads the "url" key.
     */
    public void doHTTPRequest(Context context, String url){
        try {
            Data.Builder data = new Data.Builder();
            data.putString("url", url);
            Data input = data.build();

            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                    .setInputData(input)
                    .build();

            WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(MyFirebaseMessagingService.channelId, "Fenmedex", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, MyFirebaseMessagingService.channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText("Message Sent")
                .setTimeoutAfter(1);

        nm.notify(notificationId, notificationBuilder.build());
    }
}
