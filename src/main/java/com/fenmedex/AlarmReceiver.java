/*
 * Handles the reminder alarm broadcast. It shows a toast and posts a high-priority notification
 * that opens MainActivity with the url extra. It plays the default alarm tone for 7 seconds, then
 * launches AlarmActivity with the same url, message and notification id. The id comes from the
 * hashcode extra and is passed on as a string, so AlarmActivity can cancel this exact notification
 * when its dialog is answered.
 */
package com.fenmedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.UUID;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("recived alarm broadcast");
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (notification == null) {
            notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        Toast.makeText(context,"Herdbook Reminder Alert!",Toast.LENGTH_LONG).show();

        String url=null;
        String message = "You had a reminder from herdbook.example";
        String channelId="fenmedex-reminder";
        // Stays 0 when there is no intent or no hashcode extra, so all such reminders share
        // notification id 0 and replace each other.
        int notificationId=0;
        if(intent!=null){
           // Overwrites the default text with the extra, which is null when the extra is absent.
           message=intent.getStringExtra("message");
           url=intent.getStringExtra("url");
            if(intent.getStringExtra("hashcode")!=null)
                try{
                    notificationId=Integer.parseInt(intent.getStringExtra("hashcode"));
                }catch(Exception e){
                    // A hashcode that is not a valid int, such as "12ab", gets a random id from a
                    // UUID's hash instead of stopping the reminder.
                    notificationId = UUID.randomUUID().hashCode();
                    e.printStackTrace();
                }
        }
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        System.out.println("reveiver url :"+url);
        mainIntent.putExtra("url", url);
        // The request code is the notification id and FLAG_UPDATE_CURRENT is set, so a later
        // reminder with the same id reuses this PendingIntent and replaces its url extra.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Herdbook Reminder")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(notification)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; creating one with an id that already exists does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Herdbook-Reminder";

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        notificationManager.notify(notificationId, builder.build());
        Ringtone ringtone=RingtoneManager.getRingtone(context,notification);
        ringtone.play();
        // Stops this tone after 7000 ms. AlarmActivity plays its own tone separately and stops it
        // through its buttons or its timer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               if(ringtone!=null){
                   ringtone.stop();
               }
            }
        }, 7000);

        try {
            Intent alertIntent = new Intent(context, AlarmActivity.class);
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alertIntent.putExtra("url", url);
            alertIntent.putExtra("message", message);
            // Sent as the decimal string of the final id; for example hashcode "42" posts
            // notification 42 and AlarmActivity later calls cancel(42).
            alertIntent.putExtra("hashcode", String.valueOf(notificationId));
            context.startActivity(alertIntent);

        }
        catch(Exception e){
            // If the activity cannot be started, the notification and toast already shown remain
            // the only alert.
            e.printStackTrace();
            System.out.println(e);
        }
    }
}
