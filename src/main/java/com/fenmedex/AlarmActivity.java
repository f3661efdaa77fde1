/*
 * Shows a reminder dialog when started directly or by this package. It reads the url, message and
 * hashcode extras and plays the default alarm tone. OK cancels the matching notification and
 * closes. View Details also opens MainActivity with the url. A 20-second timer closes it without
 * cancelling anything. The hashcode ties the dialog to the notification AlarmReceiver posts under
 * the same id.
 */
package com.fenmedex;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

public class AlarmActivity extends AppCompatActivity {
    /**
     * Url extra from the launching intent; it is copied into durl before the dialog buttons use
     * it.
     */
    public String turl=null;
    /**
     * Replaced by the message extra whenever an intent is present, so it becomes null if that
     * extra is missing and the dialog then shows no text.
     */
    private String message="You had a reminder from herdbook.example";
    private String hash=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayAlert();
    }
    private void displayAlert(){
        try{
            // getCallingActivity is non-null only when the activity was started for a result; then
            // the caller must be this package, otherwise no dialog is shown and the activity is
            // left open.
            if(getCallingActivity()==null || getCallingActivity().getPackageName().equals("com.fenmedex")) {
                Intent intent = getIntent();
                if (intent != null) {
                    turl = intent.getStringExtra("url");
                    message=intent.getStringExtra("message");
                    hash=intent.getStringExtra("hashcode");
                }
                String durl = turl;
                // Falls back to the notification tone when no default alarm URI is returned.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (notification == null) {
                    notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                 Ringtone ringtone = RingtoneManager.getRingtone(AlarmActivity.this, notification);
                ringtone.play();
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setTitle("Herdbook Reminder");
                alertbox.setMessage(message);
                alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // do something when the button is clicked
                    public void onClick(DialogInterface dialog, int which) {
                        ringtone.stop();
                        dialog.cancel();
                        cancelNotification(hash);
                        finish();
                    }
                });
                alertbox.setNegativeButton("View Details", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ringtone.stop();
                        dialog.cancel();
                        Intent mainIntent = new Intent(AlarmActivity.this, MainActivity.class);
                        if (durl != null) {
                            System.out.println(durl);
                            mainIntent.putExtra("url", durl);
                        }
                        startActivity(mainIntent);
                        cancelNotification(hash);
                        finish();
                    }
                });
                AlertDialog alert = alertbox.create();
                // Back presses and outside taps are ignored, so the dialog ends only through a
                // button or the timer below.
                alert.setCanceledOnTouchOutside(false);
                alert.setCancelable(false);
                alert.show();
                // After 20000 ms (20 s) the tone stops and the activity closes even if no button
                // was pressed; this path leaves the notification in place.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ringtone.stop();
                        alert.dismiss();
                        finish();
                    }
                }, 20000);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            System.out.println(e);
        }
    }
    /**
     * Cancels the notification whose id is hashcode parsed as an int; a null hashcode does
     * nothing, and a non-numeric one throws NumberFormatException, which is caught and printed.
     */
    public void cancelNotification(String hashcode){
        if(hashcode!=null) {
            try {
                NotificationManagerCompat notificationManager=NotificationManagerCompat.from(this);
                notificationManager.cancel(Integer.parseInt(hashcode));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
