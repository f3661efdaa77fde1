/*
 * Follows a reminder from the page's setReminder call to the scheduled alarm, then to what
 * AlarmReceiver does when that alarm fires, and then to the dialog that AlarmActivity shows. When
 * fired, the alarm should post a notification on the reminder channel under the given id and start
 * AlarmActivity with the same extras. In the dialog, OK dismisses, the negative button opens the
 * page, and after 20 seconds it closes by itself. The alarm is fired by sending its PendingIntent
 * by hand, and time is moved on with the looper's idleFor.
 */
package com.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Reminders that the page sets: the alarm, its notification and the reminder dialog (jobs 8 and 9). */
public class ReminderTest extends AppTestCase {

    @Before
    public void alarmTone() {
        // The device plays the tone; Robolectric needs media info for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void pageSetsReminderThatPostsNotificationAndOpensDialog() throws Exception {
        MainActivity main = (MainActivity) start(new Intent(app, MainActivity.class));
        // One minute ahead only so that the time lies in the future; the alarm is fired by hand
        // below.
        long at = System.currentTimeMillis() + 60_000;
        ((MainActivity) shadowOf(webViewOf(main)).getJavascriptInterface("Android"))
                .setReminder(at, "Vaccinate Bella", "https://x.example/cow/1", 77);

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The trigger time is stored unchanged, so the page's epoch milliseconds pass straight
        // through.
        assertEquals(at, alarm.getTriggerAtMs());
        alarm.operation.send();
        // Sending the operation delivers the broadcast to AlarmReceiver, which only runs once the
        // main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notifications()).getNotification(77);
        assertEquals("Herdbook Reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vaccinate Bella", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("fenmedex-reminder", notification.getChannelId());
        // The activity is started outside any activity, so it shows up in the application's
        // started queue.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("https://x.example/cow/1", alert.getStringExtra("url"));
        assertEquals("Vaccinate Bella", alert.getStringExtra("message"));
        // The id arrives as the string 77, the same number the notification is posted under.
        assertEquals("77", alert.getStringExtra("hashcode"));
    }

    private Activity openDialog() throws Exception {
        // Posted first so that each test can see whether a button cancels it.
        postNotification(77);
        return start(new Intent(app, AlarmActivity.class)
                .putExtra("url", "https://x.example/cow/1")
                .putExtra("message", "Vaccinate Bella")
                .putExtra("hashcode", "77"));
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogShowsMessageAndOkCancelsNotification() throws Exception {
        Activity alarm = openDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title view's id comes from AppCompat, because the dialog is the androidx
        // AlertDialog.
        assertEquals("Herdbook Reminder", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Vaccinate Bella", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(notifications()).getNotification(77));
        // isFinishing is already true once finish() has been called, before the activity is
        // destroyed.
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void viewDetailsOpensPage() throws Exception {
        Activity alarm = openDialog();
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent page = shadowOf(alarm).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://x.example/cow/1", page.getStringExtra("url"));
        assertNull(shadowOf(notifications()).getNotification(77));
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void closesItselfAfter20SecondsLeavingNotification() throws Exception {
        Activity alarm = openDialog();
        // Idling 19 seconds and then 1 more pins the timer to 20 s: the screen is not finishing
        // before that point and is finishing once it is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(alarm.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(alarm.isFinishing());
        // Closing on the timer leaves the notification in place, unlike either button.
        assertNotNull(shadowOf(notifications()).getNotification(77));
    }
}
