/*
 * Receives push messages and turns each into a system notification. onMessageReceived collects
 * fields from the data payload, lets the notification payload's body and image override them, and
 * passes everything to sendNotification. sendNotification resolves image URLs from the custom
 * JSON, enqueues a NotificationWorker with the message fields, loads images synchronously and
 * builds the notification with a MainActivity tap target. On Android O and later, the custom JSON
 * may add a big-text style and at most one of link actions, an inline reply action or a survey
 * action. Each notification gets a fresh random id shared by its PendingIntents and extras.
 */
package com.fenmedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Action set on the reply broadcast intent built by getReplyMessageIntent, alongside the
     * notification and message id extras keyed below.
     */
    public static  String REPLY_ACTION = "www.herdbook.example";
    public static  String KEY_NOTIFICATION_ID = "notification_id";
    public static  String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_TEXT_REPLY = "key_text_reply";
    /**
     * Channel id shared by every notification this service posts; on Android O and later the
     * channel is created again with high importance before each notify.
     */
    public static String channelId="fenmedex";
    private static final int MAX_NOTIFICATION_ID = 10000;
    private static final int MAX_MESSAGE_ID = 100;
    private int mNotificationId=1234567890;
    private int mMessageId=0;



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        String body = null;
        String title = null;
        String url=null;
        String uid=null;
        String custom = null;
        String small_image_url = null;
        String ack_url = null;
        // Data keys map as title, link to url, uid, image_url, body, ack_url and custom; absent
        // keys stay null.
        if(remoteMessage.getData().size()>0 ){

            title=remoteMessage.getData().get("title");
            url=remoteMessage.getData().get("link");
            uid=remoteMessage.getData().get("uid");
            small_image_url= remoteMessage.getData().get("image_url");
            body = remoteMessage.getData().get("body");
            ack_url = remoteMessage.getData().get("ack_url");
            custom=remoteMessage.getData().get("custom");
        }
        //Calling method to generate notification
        if((remoteMessage.getNotification()!= null) && remoteMessage.getNotification().getImageUrl()!= null){
            small_image_url = remoteMessage.getNotification().getImageUrl().toString();
        }
        if((remoteMessage.getNotification()!= null) && remoteMessage.getNotification().getBody()!= null){
            body = remoteMessage.getNotification().getBody();
        }
        handleNow(title,body,small_image_url,url,custom,uid,ack_url);

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // FCM registration token to your app server.
        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
        OneTimeWorkRequest work= new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance().beginWith(work).enqueue();
    }

    /**
     * Runs the notification work directly on the calling thread rather than scheduling it.
     */
    private void handleNow(String title,String msg,String bigimage,String url,String custom,String uid,String ackurl) {
         sendNotification(title,msg,bigimage,url,custom,uid,ackurl);
        System.out.println("Short lived task is done.");
    }


    /**
     * Builds the explicit broadcast to NotificationBroadcastReceiver that carries the notification
     * id as an int and the message id as a string.
     */
    public static Intent getReplyMessageIntent(Context context, int notificationId,String messageId) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(REPLY_ACTION);
        intent.putExtra(KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(KEY_MESSAGE_ID, messageId);
        return intent;
    }

    /**
     * Returns the text typed into the inline reply, read under KEY_TEXT_REPLY, the same key the
     * RemoteInput in sendNotification uses; null when the intent holds no remote input results.
     */
    public static CharSequence getReplyMessage(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(KEY_TEXT_REPLY);
        }
        return null;
    }
    /**
     * Returns null below Android N, so no reply target exists there. FLAG_MUTABLE is required
     * because the system writes the typed reply into this intent, and the notification id as
     * request code keeps different notifications' reply intents apart.
     */
    private PendingIntent buildIntentToNotification(int notificationId,String messageId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent replyIntent=getReplyMessageIntent(this,notificationId, messageId);

            return PendingIntent.getBroadcast(getApplicationContext(), notificationId, replyIntent,
                    PendingIntent.FLAG_MUTABLE);
        }
        return null;
    }
    /**
     * Work class used by scheduleJob; doWork reports success at once without doing anything.
     */
    public static class MyWorker extends Worker {
        public MyWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            // Indicate whether the work finished successfully with the Result
            return Result.success();
        }
    }
    /**
     * Packs the message fields into WorkManager input data and enqueues one NotificationWorker.
     * The ack URL goes under the "url" key and the link under "link", and notify_id matches the id
     * of the notification posted afterwards. Enqueue errors are printed and the notification is
     * still built.
     */
    public void doHTTPRequest(Context context,String title,String msg,String big_image_url,String small_image_url,String url,String custom,String uid, String ackurl,int notificationId){
        try{
            System.out.println("Making GET Request : " +ackurl);
            Data.Builder builder  = new Data.Builder();
            builder.putString("url", ackurl);
            builder.putString("big_image_url", big_image_url);
            builder.putString("small_image_url", small_image_url);
            builder.putString("title", title);
            builder.putString("body", msg);
            builder.putString("link", url);
            builder.putString("custom_data", custom);
            builder.putString("uid", uid);
            builder.putInt("notify_id", notificationId);
            Data data = builder.build();
            OneTimeWorkRequest work= new OneTimeWorkRequest.Builder(NotificationWorker.class).setInputData(data).build();
            WorkManager.getInstance(context).enqueue(work);

        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title title of the notification
     * @param msg message received from FCM
     */
    private void sendNotification(String title, String msg,String bigimage,String url,String custom,String uid,String ackurl) {
        // A message with no body produces no notification and no worker.
        if(msg!=null){
            // A random int from a UUID hash serves as the notification id and as the request code
            // of the tap PendingIntent.
            int notificationId= UUID.randomUUID().hashCode();
            String big_image_url = null;
            String small_image_url = null;
            // Image URLs come from custom when it parses as JSON: big_image_url sets both big and
            // small, and small_image_url then overrides only the small one. If custom parses but
            // has neither key, both stay null and the payload image is not used.
            if(custom != null){
                try {
                    JSONObject jsonObject= new JSONObject(custom);
                    if( jsonObject.has("big_image_url") && jsonObject.getString("big_image_url")!= null){
                        big_image_url = jsonObject.getString("big_image_url");
                        small_image_url = jsonObject.getString("big_image_url");
                    }
                    if( jsonObject.has("small_image_url") && jsonObject.getString("small_image_url") != null){
                        small_image_url = jsonObject.getString("small_image_url");
                    }

                }catch (Exception e){
                    // Custom that is not valid JSON falls back to the payload image for both
                    // sizes, the same as when custom is absent.
                    if(bigimage != null && !"".equals(bigimage)){
                        big_image_url = bigimage;
                        small_image_url = bigimage;
                    }else{
                        big_image_url = null;
                        small_image_url = null;
                    }
                }

            }else{
                if(bigimage != null && !"".equals(bigimage)){
                    big_image_url = bigimage;
                    small_image_url = bigimage;
                }
            }
            // Called before the #http split below, so the worker receives the body and link as
            // they arrived.
            doHTTPRequest(MyFirebaseMessagingService.this,title,msg,big_image_url,small_image_url,url,custom,uid,ackurl,notificationId);
            // An empty link counts as no link, so the body's embedded URL can supply one.
            if(url!=null && "".equals(url)){
                url=null;
            }
            if(msg!=null){

                // Everything after '#' becomes the url if none was given, and the body is cut
                // before '#'; for example body "Sale #httpX" gives url "httpX" and text "Sale ".
                // When a link already exists, the tail is still removed from the text.
                if(msg.contains("#http")){
                    if(url==null){
                        url=msg.substring(msg.indexOf("#http")+1);
                    }
                    msg=msg.substring(0,msg.indexOf("#http"));
                }
            }

            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (url != null) {
                mainIntent.putExtra("url", url);
            }
            // FLAG_IMMUTABLE with the unique id as request code keeps each notification's tap
            // target and url separate.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId , mainIntent,PendingIntent.FLAG_IMMUTABLE);
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            Bitmap bImage = null;
            Bitmap sImage = null;
            // Glide's submit().get() blocks until the bitmap loads; a failed load leaves bImage
            // null and the notification is still posted.
            if(big_image_url!=null){
                try {
                    bImage= Glide.with(this).asBitmap().load(big_image_url).submit().get();
                } catch(Exception e) {
                    // image stays empty when loading fails
                }
                // A distinct small URL is loaded separately and falls back to the big bitmap on
                // failure; an equal or null one reuses the big bitmap.
                if(small_image_url != null && !small_image_url.equals(big_image_url)){
                    try {
                        sImage= Glide.with(this).asBitmap().load(small_image_url).submit().get();
                    } catch(Exception e) {
                        sImage = bImage;
                    }
                }else{
                    sImage = bImage;
                }

                // bigLargeIcon(null) hides the large icon while the big picture is expanded,
                // leaving sImage as the collapsed icon.
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bImage).bigLargeIcon(null)).setLargeIcon(sImage);
            }else if(small_image_url!=null){
                // With only a small image, it becomes the large icon and no picture style is set;
                // a failed load passes null.
                Bitmap bitmap=null;
                try {
                    bitmap= Glide.with(this).asBitmap().load(small_image_url).submit().get();
                } catch(Exception e) {
                    // image stays empty when loading fails
                }
                notificationBuilder.setLargeIcon(bitmap);
            }
            if(title==null){
                title="Herdbook";
            }


                notificationBuilder.setSmallIcon(R.drawable.ic_logo)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(notification)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);
            // Custom styling and actions are applied only on Android O and later; earlier versions
            // get the plain notification.
            if(custom != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        System.out.println(custom);
                        JSONObject jsonObject = new JSONObject(custom);
                        // setStyle replaces any BigPictureStyle set above, so a bigtext entry wins
                        // over the big image.
                        if (jsonObject.has("bigtext")) {
                            String bigText = jsonObject.getString("bigtext");
                            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(bigText));
                        }
                        // actions, reply and survey are exclusive in that order: the first key
                        // present is used and the others are ignored.
                        if (jsonObject.has("actions") && jsonObject.get("actions") != null) {
                            JSONArray jsonArray = jsonObject.getJSONArray("actions");
                            // Each entry needs title and url; a missing one throws, ending the
                            // loop with the earlier actions already added.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject actionObject = jsonArray.getJSONObject(i);
                                String actionTitle = actionObject.getString("title");
                                String actionUrl = actionObject.getString("url");
                                String actionrUrl = null;
                                if (actionObject.has("rurl")) {
                                    actionrUrl = actionObject.getString("rurl");
                                }
                                String actionMode = null;
                                if (actionObject.has("mode")) {
                                    actionMode = actionObject.getString("mode");
                                }
                                PendingIntent pendingUrlIntent = null;
                                // Mode PAGE opens MainActivity directly with the url plus the uid
                                // parameter; any other or missing mode goes through SplashActivity
                                // with an a_url extra.
                                if(actionMode != null && "PAGE".equals(actionMode)){
                                    Intent intent = new Intent(this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("url", actionUrl+"&uid="+uid);
                                    intent.putExtra("notification_id", String.valueOf(notificationId));
                                    if(actionrUrl!=null){
                                        intent.putExtra("r_url", actionrUrl);
                                    }
                                    // A random request code per action keeps these PendingIntents
                                    // distinct, since their intents differ only in extras and
                                    // would otherwise be treated as the same one.
                                    pendingUrlIntent = PendingIntent.getActivity(this,UUID.randomUUID().hashCode(),
                                            intent, PendingIntent.FLAG_IMMUTABLE);
                                }else{
                                    Intent actionIntent = new Intent(this, SplashActivity.class);
                                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // tel: and whatsapp: URLs are passed unchanged, without the uid parameter.
                                    if(actionUrl.startsWith("tel:")){
                                        actionIntent.putExtra("a_url", actionUrl);
                                    }else if(actionUrl.startsWith("whatsapp:")){
                                        actionIntent.putExtra("a_url", actionUrl);
                                    }else{
                                        actionIntent.putExtra("a_url", actionUrl + "&uid=" + uid);
                                    }
                                    // r_url is passed here only when it differs from the action
                                    // url, while the PAGE branch passes it whenever present.
                                    if(actionrUrl!=null && !actionrUrl.equals(actionUrl)){
                                        actionIntent.putExtra("r_url", actionrUrl );
                                    }
                                    actionIntent.putExtra("notification_id", String.valueOf(notificationId));
                                    pendingUrlIntent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(),
                                            actionIntent, PendingIntent.FLAG_IMMUTABLE);
                                }

                                notificationBuilder.addAction(R.drawable.ic_notification, actionTitle, pendingUrlIntent);
                            }

                           }else if (jsonObject.has("reply") && jsonObject.get("reply") != null) {

                               // The reply value becomes the message id extra of the reply
                               // broadcast.
                               PendingIntent replyPendingIntent=buildIntentToNotification(notificationId,jsonObject.getString("reply"));

                               // The RemoteInput key must match KEY_TEXT_REPLY for getReplyMessage
                               // to find the typed text.
                               RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
                                       .setLabel("Reply")
                                       .build();

                               NotificationCompat.Action action =
                                       new NotificationCompat.Action.Builder(R.drawable.ic_reply, "Reply",
                                               replyPendingIntent)
                                               .addRemoteInput(remoteInput)
                                               .build();
                               notificationBuilder.setShowWhen(true).addAction(action);
                           } else if (jsonObject.has("survey") && jsonObject.get("survey") != null) {
                               // survey must be an object with title and url; it adds one action
                               // opening MainActivity with the uid appended.
                               JSONObject surveyObj = jsonObject.getJSONObject("survey");
                               String surveyTitle = surveyObj.getString("title");
                               String surveyUrl = surveyObj.getString("url");
                               Intent surveyIntent = new Intent(this, MainActivity.class);
                               surveyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                               surveyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                               surveyIntent.putExtra("url", surveyUrl + "&uid=" + uid);
                               surveyIntent.putExtra("notification_id", String.valueOf(notificationId));
                               final PendingIntent surveyIntentPending = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(),
                                       surveyIntent, PendingIntent.FLAG_IMMUTABLE);
                               notificationBuilder.addAction(R.drawable.ic_notification, surveyTitle, surveyIntentPending);
                           }


                    } catch (Exception e) {
                        // Any JSON error keeps whatever styling and actions were set before it,
                        // and the notification is still posted.
                        e.printStackTrace();
                    }
                }
            }
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = "Herdbook";

                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                notificationManager.createNotificationChannel(mChannel);
            }
            Notification notify=notificationBuilder.build();
            // Because notificationId is random, messages normally stack rather than replacing one
            // another.
            notificationManager.notify(notificationId, notify);

        }

    }


    private void sendRegistrationToServer(String token) {
        // TODO: Implement this method to send token to your app server.
    }
    /**
     * Downloads and decodes an image over a plain HttpURLConnection; it returns null on any
     * exception, and BitmapFactory itself returns null for data it cannot decode.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            Log.e("awesome",
                    "Error in getting notification image: " + e.getLocalizedMessage());
            return null;
        }
    }
}
