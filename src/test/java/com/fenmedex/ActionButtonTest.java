/*
 * Checks what SplashActivity does when it is launched with an a_url extra, as a notification
 * action button launches it. A web address is requested in the background along with the r_url
 * ack, while the notification is cancelled and the screen finishes. A tel: address reaches the
 * dialer only after CALL_PHONE has been asked for, and other schemes open as a view intent. Each
 * test builds the intent and starts it through AppTestCase.start.
 */
package com.fenmedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

/** SplashActivity opened by a notification's action button (job 6). */
public class ActionButtonTest extends AppTestCase {

    /**
     * Gives only an a_url, with no r_url and no notification id.
     */
    private Activity button(String aUrl) throws Exception {
        return start(new Intent(app, SplashActivity.class).putExtra("a_url", aUrl));
    }

    @Test
    public void webActionSendsCallAndAckAndCancelsNotification() throws Exception {
        postNotification(5);
        Activity splash = start(new Intent(app, SplashActivity.class)
                .putExtra("a_url", site.url("/like?b=2&uid=u1"))
                .putExtra("r_url", site.url("/seen"))
                .putExtra("notification_id", "5"));
        // Finishing at once shows that a web action leaves nothing on screen.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(notifications()).getNotification(5));
        awaitWork(NotificationWorker.class);
        // Both requests are made by NotificationWorker runs whose order is not fixed, so the two
        // recorded paths are compared as a set; only path and query are recorded, not the server
        // address that site.url added.
        assertEquals(new HashSet<>(Arrays.asList("/like?b=2&uid=u1", "/seen")),
                new HashSet<>(Arrays.asList(site.take().uri, site.take().uri)));
    }

    @Test
    public void telAsksForCallPermissionThenOpensDialer() throws Exception {
        Activity splash = button("tel:0123");
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // onRequestPermissionsResult below must be called with this same code to be taken as the
        // answer to this request.
        assertEquals(102, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // Robolectric records the permission request as a started activity with this action, so it
        // is taken off the queue before the dialer intent is checked.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        // The grant must reach the app before the result callback, so that a permission check
        // inside the callback sees it held.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        splash.onRequestPermissionsResult(102, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(splash).getNextStartedActivity();
        // ACTION_DIAL rather than ACTION_CALL is expected even with the permission granted: the
        // number is filled in but not dialled.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123", dial.getDataString());

        // With the permission held, another app's tel: still only fills in the dialer.
        assertEquals(Intent.ACTION_DIAL, shadowOf(button("tel:0456")).getNextStartedActivity().getAction());
    }

    @Test
    public void whatsappOpensViewIntent() throws Exception {
        Intent view = shadowOf(button("whatsapp://send?text=hi")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("whatsapp://send?text=hi", view.getDataString());
    }
}
