/*
 * Builds and posts rich notifications in the background, and also sends plain GET requests for
 * other components. doWork reads its input Data. A "url" key makes it call sendGET first. A
 * "notify_id" other than -1 then makes it call updateNotification, which downloads images, reads
 * the custom_data JSON into at most one kind of action set, and posts under that id. Reply actions
 * go to NotificationBroadcastReceiver through getReplyMessageIntent. That receiver queues this
 * same worker with only a "url" key, so that run sends the GET and skips the notification.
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

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationWorker extends Worker {

    Context mContext = null;
    /**
     * Takes the same value the receiver checks for, so intents built by getReplyMessageIntent pass
     * its action test.
     */
    public static String REPLY_ACTION = MyFirebaseMessagingService.REPLY_ACTION;
    public static String KEY_NOTIFICATION_ID = "notification_id";
    public static String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_TEXT_REPLY = "key_text_reply";
    private static final String TAG = "NotificationWorker";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Any exception ends the run with a failure result, and WorkManager does not retry that.
        // This includes an IOException from sendGET, so a failed GET also stops the notification
        // from being built.
        try{
            String url = getInputData().getString("url");
            if(url!=null){
                System.out.println("sending ack request to : "+url);
                sendGET(url);
            }
            String big_image_url = getInputData().getString("big_image_url");
            String small_image_url = getInputData().getString("small_image_url");
            String title = getInputData().getString("title");
            String body = getInputData().getString("body");
            String link = getInputData().getString("link");
            String custom_data = getInputData().getString("custom_data");
            String uid = getInputData().getString("uid");

            // -1 means "no notification". It is the default for callers that only send "url", such
            // as NotificationBroadcastReceiver and SplashActivity.
            int notifyId = getInputData().getInt("notify_id",-1);
            if(notifyId!=-1){
                updateNotification(mContext, title, body, big_image_url, small_image_url, link,custom_data, uid, notifyId);
            }
        }catch (Exception e){
            e.printStackTrace();
            return Result.failure();
        }
        return Result.success();
    }

    /**
     * Only a 200 response has its body read and printed, with the line breaks dropped. Any other
     * status is only logged and does not throw, so the worker still reports success.
     */
    private static void sendGET(String url) throws IOException {
        String userAgent = "Fenmedex-App-V" + BuildConfig.VERSION_NAME;
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", userAgent);
        int responseCode = con.getResponseCode();
        System.out.println("GET Response Code :: " + responseCode);
        if (responseCode == HttpURLConnection.HTTP_OK) { // success
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            // print result
            System.out.println(response.toString());
        } else {
            System.out.println("GET request did not work.");
        }
    }

    /**
     * Works like sendGET, but first writes postData as the request body in the platform default
     * charset, then reads the status.
     */
    private static void sendPOST(String url, String postData) throws IOException {
        String userAgent = "Fenmedex-App-V" + BuildConfig.VERSION_NAME;
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", userAgent);

        con.setDoOutput(true);
        OutputStream os = con.getOutputStream();
        os.write(postData.getBytes());
        os.flush();
        os.close();

        int responseCode = con.getResponseCode();
        System.out.println("POST Response Code :: " + responseCode);
        if (responseCode == HttpURLConnection.HTTP_OK) { //success
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            System.out.println(response.toString());
        } else {
            System.out.println("POST request did not work.");
        }
    }

    private void updateNotification(Context ctx, String title, String message, String big_image_url, String small_image_url, String link, String custom_data, String uid, int notificationId) {

        // An explicit link wins. An empty link counts as absent, and then a URL embedded in the
        // message is used instead.
        String urltoload = link;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, MyFirebaseMessagingService.channelId);

        if( urltoload!=null && "".equals(urltoload)){
            urltoload = null;
        }

        if(message!=null){
            if(message.contains("#http")){
                if(urltoload == null){
                    urltoload = message.substring(message.indexOf("#http")+1);
                }
                message = message.substring(0, message.indexOf("#http"));
            }
        }else {
            message = "";
        }

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(urltoload!=null) {
            intent.putExtra("url",urltoload);
        }

        // Using the notification id as the request code keeps each notification's tap intent apart
        // from those of notifications with other ids.
        PendingIntent pIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Each download runs synchronously on this worker thread. getBitmapfromUrl returns null on
        // failure, so the picture or the icon may simply be missing. The large icon reuses the big
        // picture unless a different small image URL is given.
        if(big_image_url!=null){
            Bitmap bigPicture =  getBitmapfromUrl(big_image_url);
            Bitmap largeIcon =  bigPicture;

            if(small_image_url!=null && ! small_image_url.equals(big_image_url)){
                largeIcon =  getBitmapfromUrl(small_image_url);
            }
            NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .bigLargeIcon(null);
            mBuilder.setStyle(bigPicStyle);
            mBuilder.setLargeIcon(largeIcon);
        }else if(small_image_url!=null){
            mBuilder.setLargeIcon(getBitmapfromUrl(small_image_url));
        }

        // The default title applies only when no title was sent; an empty string is kept as it is.
        if(title==null){
            title = "Fenmedex";
        }

        mBuilder.setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pIntent);

        // custom_data is used only on Android O and later. A parse error drops every JSON-driven
        // addition, but the basic notification is still posted.
        if(custom_data!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                System.out.println(custom_data);
                JSONObject jsonData = new JSONObject(custom_data);

                // The big-text style replaces any big-picture style set above, since a builder
                // holds only one style.
                if (jsonData.has("bigtext")) {
                    String text = jsonData.getString("bigtext");
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text));
                }

                // actions, reply and survey exclude each other: only the first key found, in that
                // order, is used.
                if(jsonData.has("actions") && jsonData.get("actions") != null){
                    JSONArray actions = jsonData.getJSONArray("actions");
                    // Each entry needs "title" and "url". Without them getString throws, the loop
                    // stops, and the actions added so far are kept; "rurl" and "mode" are
                    // optional.
                    for (int i = 0; i < actions.length(); i++) {
                        JSONObject notifyItem = actions.getJSONObject(i);
                        String item_title = notifyItem.getString("title");
                        String item_url = notifyItem.getString("url");
                        String item_rurl = null;
                        String item_mode = null;
                        if (notifyItem.has("rurl")) {
                            item_rurl = notifyItem.getString("rurl");
                        }
                        if (notifyItem.has("mode")) {
                            item_mode = notifyItem.getString("mode");
                        }

                        PendingIntent pIntentAction = null;

                        // "PAGE" opens the URL inside MainActivity. Every other mode goes through
                        // SplashActivity, which acts on "a_url" without showing a page.
                        if(item_mode!=null && "PAGE".equals(item_mode)){
                            Intent actionIntent = new Intent(ctx, MainActivity.class);
                            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            actionIntent.putExtra("url",item_url+"&uid="+uid);
                            // The id is sent as a string; SplashActivity turns it back into a
                            // number with Integer.parseInt to cancel the notification.
                            actionIntent.putExtra("notification_id",String.valueOf(notificationId));
                            if(item_rurl!=null){
                                actionIntent.putExtra("r_url",item_rurl);
                            }
                            // A random request code gives every action its own PendingIntent, so
                            // actions whose intents match apart from their extras do not share one
                            // PendingIntent and its extras.
                            pIntentAction = PendingIntent.getActivity(ctx, UUID.randomUUID().hashCode(), actionIntent, PendingIntent.FLAG_IMMUTABLE);
                        }else{
                            Intent actionIntent = new Intent(ctx, SplashActivity.class);
                            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Dial links and the other recognised scheme are passed unchanged,
                            // with no uid parameter appended.
                            if(item_url.startsWith("tel:")){
                                actionIntent.putExtra("a_url", item_url);
                            }else if(item_url.startsWith("whatsapp:")){
                                actionIntent.putExtra("a_url", item_url);
                            }else{
                                actionIntent.putExtra("a_url",item_url+"&uid="+uid);
                            }
                            // rurl is forwarded only when it differs from url, the same rule
                            // SplashActivity applies, so one URL is not requested twice.
                            if(item_rurl!=null && !item_rurl.equals(item_url)){
                                actionIntent.putExtra("r_url",item_rurl);
                            }
                            actionIntent.putExtra("notification_id",String.valueOf(notificationId));
                            pIntentAction = PendingIntent.getActivity(ctx, UUID.randomUUID().hashCode(), actionIntent, PendingIntent.FLAG_IMMUTABLE);
                        }
                        mBuilder.addAction(R.drawable.ic_notification, item_title, pIntentAction);
                    }
                }else if(jsonData.has("reply") && jsonData.get("reply") != null){
                    // The "reply" value is the URL that NotificationBroadcastReceiver later
                    // requests with the typed response appended.
                    String messageId = jsonData.getString("reply");
                    PendingIntent pIntentAction = buildIntentToNotification(notificationId,messageId);
                    // The system stores the typed text in the broadcast intent under this key.
                    RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel("Reply").build();
                    NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_reply, "Reply", pIntentAction).addRemoteInput(remoteInput).build();
                    mBuilder.setShowWhen(true);
                    mBuilder.addAction(action);
                }else if(jsonData.has("survey") && jsonData.get("survey") != null){
                    JSONObject survey = jsonData.getJSONObject("survey");
                    String item_title = survey.getString("title");
                    String item_url = survey.getString("url");

                    Intent surveyIntent = new Intent(ctx, MainActivity.class);
                    surveyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    surveyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    surveyIntent.putExtra("url",item_url+"&uid="+uid);
                    surveyIntent.putExtra("notification_id",String.valueOf(notificationId));
                    PendingIntent pIntentAction = PendingIntent.getActivity(ctx, UUID.randomUUID().hashCode(), surveyIntent, PendingIntent.FLAG_IMMUTABLE);
                    mBuilder.addAction(R.drawable.ic_notification, item_title, pIntentAction);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists does not change its importance, so this runs on
        // every post to make sure the channel exists before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(MyFirebaseMessagingService.channelId, "Fenmedex", importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Posting with an id already in use replaces the earlier notification that has that id.
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Returns null below Android N, where no reply PendingIntent is built. FLAG_MUTABLE lets the
     * system add the RemoteInput result to the intent. The notification id as request code keeps
     * reply intents for different ids apart.
     */
    private PendingIntent buildIntentToNotification(int notificationId, String messageId) {

        PendingIntent pIntentAction = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = getReplyMessageIntent(
                    mContext,
                    notificationId,
                    messageId);

            // Direct Reply was added in Android N; the reply is handled by a BroadcastReceiver
            pIntentAction = PendingIntent.getBroadcast(
                    getApplicationContext(),
                    notificationId, intent,
                    PendingIntent.FLAG_MUTABLE);
        }

        return pIntentAction;
    }

    /**
     * Builds the reply broadcast aimed at NotificationBroadcastReceiver, with the notification id
     * and the reply URL as extras under this class's keys.
     */
    public static Intent getReplyMessageIntent(Context context, int notificationId, String messageId) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(REPLY_ACTION);
        intent.putExtra(KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(KEY_MESSAGE_ID, messageId);
        return intent;
    }

    /**
     * Blocks until the download ends. Any exception, such as a malformed URL or an I/O error,
     * yields null, and so does a stream that BitmapFactory cannot decode.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            System.out.println("downloading : "+imageUrl);
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
