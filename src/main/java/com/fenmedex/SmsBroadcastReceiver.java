/*
 * Receives SMS Retriever broadcasts and turns them into listener callbacks. On success it takes
 * the first four-digit run out of the message text and passes it to the listener set through init,
 * or passes null when there is none. On timeout it calls onOTPTimeOut.
 */
package com.fenmedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsBroadcastReceiver  extends BroadcastReceiver {

    /**
     * Stays null until init is called, so broadcasts that arrive earlier are read but produce no
     * callback.
     */
    private OTPReceiveListener otpReceiveListener;

    public void init(OTPReceiveListener otpReceiveListener) {
        this.otpReceiveListener = otpReceiveListener;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("sms received");
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if(extras!=null){
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if(status!=null){
                    // Status codes other than SUCCESS and TIMEOUT are ignored, with no callback.
                    switch(status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:

                            // Get SMS message contents
                            String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                            System.out.println(message);

                            // A null message gives no callback at all, unlike a message that has
                            // no digits, which gives onOTPReceived(null).
                            if(message!=null){
                                // Extract the one-time code from the message and pass it to the listener.

                                if(otpReceiveListener !=null) {
                                    // Matches the first four consecutive digits anywhere in the
                                    // text: "Code 123456" yields "1234", while "PIN 12 34" finds
                                    // no match.
                                    Pattern p = Pattern.compile("(\\d{4})");
                                    Matcher m = p.matcher(message);
                                    if (m.find())
                                    {
                                        String otp = m.group(0);
                                        otpReceiveListener.onOTPReceived(otp);
                                    }else{
                                        otpReceiveListener.onOTPReceived(null);
                                    }
                                }
                            }
                            break;
                        case CommonStatusCodes.TIMEOUT:
                            // Waiting for SMS timed out
                            if(otpReceiveListener != null) {
                                otpReceiveListener.onOTPTimeOut();
                            }
                            break;
                    }
                }
            }
        }
    }

    interface OTPReceiveListener {
        void onOTPReceived(String otp);
        void onOTPTimeOut();
    }
}
