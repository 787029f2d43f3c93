package com.dorvenor.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SendCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push delivery service
 */
public class SendPushService extends IntentService {

    private final String tag = this.getClass().getSimpleName();

    /**
     * It sets the service
     */
    public SendPushService() {
        super("SendPushService");
    }

    /**
     * It removes all characters but numbers
     */
    private String digitsOnly(String number) {
        // Keeps only the digits 0-9, so "+(12) 345-67" becomes "1234567". The "phone" stored on
        // installations must be in the same form to match.
        return number.replaceAll("[^\\d]", "");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String number = intent.getStringExtra("com.dorvenor.app.PUSH_NUMBER");
        String jsonData = intent.getStringExtra("com.dorvenor.app.PUSH_JSON_DATA");

        // Both extras are required. A missing one ends the request without sending.
        if (number == null || jsonData == null) {
            Log.e(tag, "Could not send Push. Missing data.");
            return;
        }

        JSONObject jsonObject;

        // The json is deserialized.
        try {
            // Invalid JSON ends the request without sending a push.
            jsonObject = new JSONObject(jsonData);
        } catch (JSONException e) {
            Log.e(tag, e.getMessage());
            return;
        }

        // Elements are being added to the query. The push will only reach the
        // installations that meet these parameters.
        ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();

        // Push will only reach the installation that has that phone number.
        query.whereEqualTo("phone", digitsOnly(number));

        // The push is created and sent to its destination.
        ParsePush push = new ParsePush();
        // The query limits delivery to installations whose phone equals the digits-only number. No
        // match means nobody receives it.
        push.setQuery(query);
        push.setData(jsonObject);
        // Sent asynchronously. A failure is only logged, with no retry.
        push.sendInBackground(new SendCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.e(tag, e.getMessage());
                }
            }
        });
    }
}
