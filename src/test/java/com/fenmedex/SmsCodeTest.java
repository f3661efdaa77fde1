/*
 * Sends SMS Retriever broadcasts to a running MainActivity and reads the last JavaScript that its
 * WebView evaluated. A message the receiver finds a code in gives that code quoted, a message
 * without one gives null, and a TIMEOUT status gives the timeout call.
 */
package com.fenmedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;

/** SMS one-time codes handed to the page (job 10). */
public class SmsCodeTest extends AppTestCase {

    /** Sends the SMS Retriever broadcast and returns the JavaScript that the page got. */
    private String retrieved(MainActivity main, int statusCode, String message) {
        // Sent through the application, so it reaches the receiver that MainActivity registered
        // for this action; the status travels as a Status parcelable.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        // Registered receivers run on the main looper, so it must be idled before the JavaScript
        // is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webViewOf(main)).getLastEvaluatedJavascript();
    }

    @Test
    public void codeReachesPage() throws Exception {
        MainActivity main = (MainActivity) start(new Intent(app, MainActivity.class));
        assertEquals("onOTPReceived('4821')", retrieved(main, CommonStatusCodes.SUCCESS, "Your Herdbook code is 4821. abcDEF123"));
    }

    @Test
    public void noCodeGivesNullAndTimeoutIsReported() throws Exception {
        MainActivity main = (MainActivity) start(new Intent(app, MainActivity.class));
        // Digits split by a dash are not taken as a code.
        assertEquals("onOTPReceived(null)", retrieved(main, CommonStatusCodes.SUCCESS, "Your code is 12-34"));
        // A TIMEOUT status with no message leads to onOTPTimeOut.
        assertEquals("onOTPTimeOut()", retrieved(main, CommonStatusCodes.TIMEOUT, null));
    }
}
