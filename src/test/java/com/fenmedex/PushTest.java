/*
 * Sends hand-built data messages to MyFirebaseMessagingService and inspects the notifications it
 * posts: title, text and big text, the content intent, and action buttons whose urls gain the uid.
 * It also covers the image case, links in the body and a message with no body. NotificationWorker
 * is run on its own to check its ack request and its re-post with a big picture. The inline reply
 * action is sent with typed text to show that each notification's reply goes to its own url.
 */
package com.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.RemoteInput;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fenmedex.stubs.SiteServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executors;

/** Push messages, the ack worker's rebuild and the inline reply (jobs 3, 4 and 5). */
public class PushTest extends AppTestCase {

    /** Hands the message to the service on a background thread, as FCM does. */
    private void push(String... keysAndValues) throws Exception {
        Bundle bundle = new Bundle();
        // Arguments are read as key and value pairs; with an odd count, reading the last value
        // runs past the end of the array and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Waiting on the future keeps the test in step: by the next line the service has posted or
        // skipped its notification, and an exception inside it comes back wrapped in
        // ExecutionException.
        Executors.newSingleThreadExecutor().submit(() -> service.onMessageReceived(new RemoteMessage(bundle))).get();
    }

    private Notification onlyNotification() {
        Notification[] all = shadowOf(notifications()).getAllNotifications().toArray(new Notification[0]);
        // Fails unless exactly one notification is posted.
        assertEquals(1, all.length);
        return all[0];
    }

    private static Intent savedIntent(PendingIntent pendingIntent) {
        // Robolectric keeps the intent that a PendingIntent was built from, so its target and
        // extras can be read without sending it.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    private void putPicture() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // folder; Files.copy would fail if pic.png already existed, which a fresh folder per test
        // rules out.
        Files.copy(Paths.get("src/main/res/drawable/ic_logo.png"), new File(siteFolder.getRoot(), "pic.png").toPath());
    }

    @Test
    public void messageBecomesNotificationWithButtonsAndAck() throws Exception {
        // The first action has mode PAGE and the second has none; the asserts show that PAGE opens
        // MainActivity with url, while the other goes through SplashActivity with a_url, and both
        // get uid=u1 appended after the existing query with &.
        push("title", "Sale", "body", "Calves for sale", "link", "https://x.example/sale", "uid", "u1",
                "custom", "{\"bigtext\":\"All the calves\",\"actions\":["
                        + "{\"title\":\"See\",\"url\":\"https://x.example/see?a=1\",\"mode\":\"PAGE\"},"
                        + "{\"title\":\"Like\",\"url\":\"https://x.example/like?b=2\"}]}");
        Notification notification = onlyNotification();
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Calves for sale", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("All the calves", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent content = savedIntent(notification.contentIntent);
        assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("https://x.example/sale", content.getStringExtra("url"));
        Intent page = savedIntent(notification.actions[0].actionIntent);
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://x.example/see?a=1&uid=u1", page.getStringExtra("url"));
        Intent other = savedIntent(notification.actions[1].actionIntent);
        assertEquals(SplashActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("https://x.example/like?b=2&uid=u1", other.getStringExtra("a_url"));
        // The ack is queued as one NotificationWorker request and is not awaited here; tearDown
        // waits for it.
        assertEquals(1, workOf(NotificationWorker.class).size());
    }

    @Test
    public void imageUrlGivesBigPictureAndIcon() throws Exception {
        putPicture();
        // The picture is fetched over HTTP from the local server and used for both the big picture
        // and the large icon.
        push("title", "Cow", "body", "A new cow", "image_url", site.url("/pic.png"));
        Notification notification = onlyNotification();
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void linkInBodyAndMessageWithoutBody() throws Exception {
        push("title", "No body");
        // A message with no body posts nothing at all.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        push("body", "Read this #https://x.example/news");
        Notification notification = onlyNotification();
        // Text after # is taken as the link: the shown text keeps everything before it, including
        // the trailing space, and the content intent's url gets the rest.
        assertEquals("Read this ", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://x.example/news", savedIntent(notification.contentIntent).getStringExtra("url"));
    }

    @Test
    public void workerSendsAckAndRepostsWithPicture() throws Exception {
        putPicture();
        // These are the worker's input keys: url for the ack, body and big_image_url for the
        // re-post, and notify_id for the id to post under, 7 here.
        Data input = new Data.Builder()
                .putString("url", site.url("/ack?m=1"))
                .putString("body", "A new cow")
                .putString("big_image_url", site.url("/pic.png"))
                .putInt("notify_id", 7)
                .build();
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(NotificationWorker.class).setInputData(input).build());
        awaitWork(NotificationWorker.class);
        SiteServer.Request ack = site.take();
        assertEquals("/ack?m=1", ack.uri);
        // The ack must carry the app's own User-Agent, compared as an exact string.
        assertEquals("Fenmedex-App-V14.1", ack.userAgent);
        assertNotNull(shadowOf(notifications()).getNotification(7).extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void replyGoesToItsOwnMessage() throws Exception {
        push("body", "first", "custom", "{\"reply\":\"" + site.url("/a") + "\"}");
        push("body", "second", "custom", "{\"reply\":\"" + site.url("/b?x=1") + "\"}");
        // The loop below acts on the notifications the worker has re-posted, so both must be
        // present before it starts.
        awaitWork(NotificationWorker.class); // re-posts both under their ids
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Bundle typed = new Bundle();
            typed.putCharSequence("key_text_reply", "yes & no");
            Intent fillIn = new Intent();
            // Builds the fill-in intent that the system sends when text is typed into the reply
            // field; the key must match the one the service's RemoteInput uses.
            RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("key_text_reply").build()}, fillIn, typed);
            // actions[0] is taken as the reply action, and sending it with the fill-in merges the
            // typed text into the stored intent.
            posted.getNotification().actions[0].actionIntent.send(app, 0, fillIn);
            shadowOf(Looper.getMainLooper()).idle();
            // The notification is replaced under the same id with the text Message Sent, which
            // shows that the reply was taken up.
            assertEquals("Message Sent", shadowOf(notifications()).getNotification(posted.getId())
                    .extras.getString(Notification.EXTRA_TEXT));
        }
        awaitWork(NotificationWorker.class);
        // The typed text is form-encoded, so "yes & no" becomes yes+%26+no, and it is joined with
        // ? or with & depending on whether the url already has a query; the two requests arrive in
        // no fixed order.
        assertEquals(new HashSet<>(Arrays.asList("/a?response=yes+%26+no", "/b?x=1&response=yes+%26+no")),
                new HashSet<>(Arrays.asList(site.take().uri, site.take().uri)));
    }
}
