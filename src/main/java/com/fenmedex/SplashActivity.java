/*
 * Sends each launch on to its destination and then finishes. Notification actions arrive with an
 * "a_url" extra. For these, an optional "r_url" is queued as a GET through NotificationWorker, the
 * notification is cancelled, and the link is dialled, viewed or itself queued as a GET, without
 * starting MainActivity. Any other launch has its deep-link data URI tidied and passed to
 * MainActivity as the "url" extra. A dial link without the call permission waits for
 * onRequestPermissionsResult, which dials and finishes.
 */
package com.fenmedex;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class SplashActivity extends AppCompatActivity {

    /**
     * Holds the dial link while the permission request is open; an empty value means there is
     * nothing to dial.
     */
    public String last_call_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url  = null;
        try {
            Intent mainIntent = getIntent();
            Uri data = mainIntent.getData();
            System.out.println("In Splash Activity");

            if(mainIntent!=null) {
                String a_url = mainIntent.getStringExtra("a_url");
                String r_url = mainIntent.getStringExtra("r_url");
                if(a_url!=null) {
                    System.out.println("In Splash Activity : " + a_url);
                    try {
                        // An r_url equal to a_url is skipped, so the same URL is not requested
                        // twice.
                        if(r_url!=null && ! r_url.equals(a_url)) {
                            System.out.println("In Splash Activity Response : " + r_url);
                            Data.Builder builder = new Data.Builder();
                            builder.putString("url", r_url);
                            Data input = builder.build();

                            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                                    .setInputData(input)
                                    .build();

                            WorkManager.getInstance(this).enqueue(oneTimeWorkRequest);
                        }

                        String notification_id = mainIntent.getStringExtra("notification_id");
                        if(notification_id!=null){
                            // The id arrives as a string. A non-numeric value throws here and is
                            // caught below, which skips the rest of the action handling but still
                            // finishes.
                            int notify_id = Integer.parseInt(notification_id);
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.cancel(notify_id);
                        }

                        if (a_url.startsWith("tel:")) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                last_call_url = a_url;
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 102);
                                } else {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 102);
                                }
                                // Returns without calling finish, so the activity stays alive to
                                // get the permission result. Code 102 links this request to the
                                // case handled in onRequestPermissionsResult.
                                return;
                            } else {
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(a_url)));
                            }
                        } else if(a_url.startsWith("whatsapp:")){
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setData(Uri.parse(a_url));
                            startActivity(sendIntent);
                        } else {
                            // Other links are not opened in any view; they are fetched in the
                            // background as a GET.
                            Data.Builder builder = new Data.Builder();
                            builder.putString("url", a_url);
                            Data input = builder.build();

                            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                                    .setInputData(input)
                                    .build();

                            WorkManager.getInstance(this).enqueue(oneTimeWorkRequest);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Finishing and returning here stops the MainActivity launch below from
                    // running for notification actions.
                    finish();
                    return;
                }

                if (data != null ) {
                    url = data.toString();
                    if(url.endsWith("/")){
                        url = url.substring(0,url.length()-1);
                    }
                }

            }
        }catch (Exception e){
            e.printStackTrace();
            System.out.println(e);
        }
        try {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            if (url != null) {
                if (url.startsWith("pashu://")) {
                    // replaceAll rewrites every occurrence, not just the prefix. The pattern holds
                    // no regex metacharacters, so it matches as plain text.
                    url = url.replaceAll("pashu://", "https://");
                }
                System.out.println(url);
                intent.putExtra("url",url);
            }
            // Runs even when no URL was found, so a plain launch always starts MainActivity.
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            System.out.println(e);
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 102:
            {
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(last_call_url!=null && ! "".equals(last_call_url)) {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(last_call_url)));
                    }
                }else{
                    System.out.println("Call Permission Not Granted");
                }
            }
        }
        // Finishes for every request code and outcome, closing the activity that onCreate left
        // open with its early return.
        finish();
    }
}
