/*
 * Hosts a single WebView that loads the url extra or, when there is none, the home page. When the
 * screen is opened from a notification button, it also sends that notification's ack request and
 * cancels the notification. Every creation of the screen queues one SyncWorker run and opens an
 * SMS Retriever listening window, whose broadcasts reach the page through onOTPReceived or
 * onOTPTimeOut. The page in turn calls setReminder through the JavaScript bridge to schedule an
 * AlarmReceiver broadcast. The SMS receiver is registered in onCreate and released in onDestroy,
 * so the two must stay paired.
 */
package com.fenmedex;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;

/**
 * The app's web screen. It shows the site, or the url extra of a notification, and hands SMS codes
 * to the page. The page sets reminders through the "Android" JavaScript interface.
 */
public class MainActivity extends AppCompatActivity implements SmsBroadcastReceiver.OTPReceiveListener {

    public static final String HOME_URL = "https://www.herdbook.example";

    private WebView webView;
    /**
     * Set up in onCreate with init(this), which makes this activity the listener that receives its
     * results.
     */
    private SmsBroadcastReceiver smsBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // Without JavaScript, the page could not call the Android interface and the onOTP
        // functions evaluated below would not run.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // Exposes the @JavascriptInterface methods of this activity, here setReminder, to page
        // scripts as window.Android.
        webView.addJavascriptInterface(this, "Android");
        setContentView(webView);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        webView.loadUrl(url != null ? url : HOME_URL);

        // Opened from a notification button: the same ack and cancel as SplashActivity's buttons.
        String r_url = intent.getStringExtra("r_url");
        if (r_url != null) {
            // LaunchTest expects this request to reach the server through a NotificationWorker
            // run.
            new NotificationBroadcastReceiver().doHTTPRequest(this, r_url);
        }
        String notification_id = intent.getStringExtra("notification_id");
        if (notification_id != null) {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The id arrives as a string, and a non-numeric value makes parseInt throw; the
                // catch only logs it, so the page still loads.
                notificationManager.cancel(Integer.parseInt(notification_id));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Runs on every creation of this screen; StaticMirrorTest relies on it for the first
            // mirror sync.
            WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        smsBroadcastReceiver = new SmsBroadcastReceiver();
        smsBroadcastReceiver.init(this);
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From API 33 the export flag can be passed; RECEIVER_EXPORTED lets broadcasts sent by
        // other apps, such as Google Play services' SMS Retriever, reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(smsBroadcastReceiver, filter);
        }
        try {
            // Results, including a timeout status, come back as SMS_RETRIEVED_ACTION broadcasts to
            // the receiver registered above.
            SmsRetriever.getClient(this).startSmsRetriever();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; skipping it would leave the receiver registered
        // after the activity is gone.
        unregisterReceiver(smsBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onOTPReceived(String otp) {
        // A missing code is written as the JavaScript literal null, and any other code is quoted:
        // 4821 gives onOTPReceived('4821'), and no code gives onOTPReceived(null), as SmsCodeTest
        // checks.
        webView.evaluateJavascript("onOTPReceived(" + (otp == null ? null : "'" + otp + "'") + ")", null);
    }

    @Override
    public void onOTPTimeOut() {
        webView.evaluateJavascript("onOTPTimeOut()", null);
    }

    /**
     * Called by the page: at time (epoch ms) AlarmReceiver gets the message and url, and id as its
     * hashcode, which is also the reminder's notification id.
     */
    @JavascriptInterface
    public void setReminder(long time, String message, String url, int id) {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("message", message);
        intent.putExtra("url", url);
        // The id travels as text, so AlarmActivity receives 77 as "77".
        intent.putExtra("hashcode", String.valueOf(id));
        // The id is also the request code, so a second call with the same id overwrites the extras
        // through FLAG_UPDATE_CURRENT and replaces the earlier alarm, because AlarmManager.set
        // replaces an alarm with an equal PendingIntent; different ids give separate alarms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP reads time as wall-clock epoch milliseconds and wakes the device; from API 19
        // set is inexact, so the broadcast may arrive somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }
}
