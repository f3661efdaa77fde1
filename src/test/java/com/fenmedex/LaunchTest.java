/*
 * Checks which address MainActivity loads for each way in. A launcher start goes through
 * SplashActivity to the home page. A deep link becomes an https address without its trailing
 * slash. A notification's page button loads its url, cancels the notification and sends the ack.
 */
package com.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class LaunchTest extends AppTestCase {

    @Test
    public void launcherOpensHomePage() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        assertEquals(SplashActivity.class, splash.getClass());
        Activity main = startNext(splash);
        System.out.println("MainActivity loaded " + loadedUrl(main));
        // Compared with the literal rather than HOME_URL, so a change to that constant fails here.
        assertEquals("https://www.herdbook.example", loadedUrl(main));
    }

    @Test
    public void deepLinkOpensPageWithoutTrailingSlash() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("pashu://x.example/a/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        Activity main = startNext(start(view));
        // As asserted, SplashActivity turns the custom scheme into https, keeps host and path, and
        // drops the final slash.
        assertEquals("https://x.example/a", loadedUrl(main));
    }

    @Test
    public void pageButtonLoadsUrlCancelsNotificationAndSendsAck() throws Exception {
        postNotification(42);
        Intent page = new Intent(app, MainActivity.class)
                .putExtra("url", "https://x.example/p?a=1")
                .putExtra("notification_id", "42")
                .putExtra("r_url", site.url("/ack?n=42"));
        Activity main = start(page);
        assertEquals("https://x.example/p?a=1", loadedUrl(main));
        assertNull(shadowOf(notifications()).getNotification(42));
        awaitWork(NotificationWorker.class);
        // Only path and query are recorded, so the server's address is absent from the value
        // compared here.
        assertEquals("/ack?n=42", site.take().uri);
    }
}
