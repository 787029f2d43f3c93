/*
 * Sends one text message per handled intent, taking the destination number and the text from
 * intent extras and skipping the send when either is missing.
 */
package com.dorvenor.services;

import android.app.IntentService;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

/**
 * SMS delivery service
 */
public class SendSmsService extends IntentService {

    private final String tag = this.getClass().getSimpleName();

    /**
     * It sets the service
     */
    public SendSmsService() {
        super("SendSmsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String number = intent.getStringExtra("com.dorvenor.app.SMS_NUMBER");
        String message = intent.getStringExtra("com.dorvenor.app.SMS_MESSAGE");
        Log.d(tag, "number: "+number+" message: "+message);
        // Both extras are required; a request missing either is logged and dropped, so
        // sendTextMessage is not reached with a null number or text.
        if (number == null || message == null) {
            Log.e(tag, "Could not send SMS. Missing data.");
            return;
        }

        // It sends the SMS
        SmsManager.getDefault().sendTextMessage(number, null, message,
                null, null);
    }
}
