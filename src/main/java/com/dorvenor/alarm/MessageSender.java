/*
 * Fans alerts out to the current user's emergency contacts. getContactNumbers reads their phones
 * from the Parse local datastore, and each send method starts one service per number:
 * SendPushService for JSON push payloads or SendSmsService for plain text. The sender's first name
 * and phone come from the "DorvenorPrefsFile" preferences.
 */
package com.dorvenor.alarm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.dorvenor.app.R;
import com.dorvenor.services.SendPushService;
import com.dorvenor.services.SendSmsService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSender {

    /**
     * Builds one "iamok" payload and hands the same JSON string to every contact, so with no
     * contacts or a failed lookup no service is started. Missing preferences fall back to empty
     * strings, which leaves the alert text ending in ", " alone.
     */
    public static void sendImOk(Context context) {
        String[] numbers = getContactNumbers();

        SharedPreferences pref = context.getSharedPreferences("DorvenorPrefsFile", 0);
        String firstName = pref.getString("firstName", "");
        String phone = pref.getString("celNumber", "");
        String message = context.getString(R.string.imFine) + ", " + firstName;

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("name", firstName);
            jsonData.put("phone", phone);
            jsonData.put("emergency_type", "iamok");
            jsonData.put("time", String.valueOf(System.currentTimeMillis()));
            jsonData.put("content-available", 1);

            jsonData.put("alert", message);
            jsonData.put("category", "NotificationIamOK");
            jsonData.put("sound", "game_alert.mp3");
        } catch (JSONException json) {
            Log.e("MessageUtils", json.getMessage());
            // A JSON error returns before any service is started, so no contact gets a partial
            // payload.
            return;
        }

        for (String number : numbers) {
            Intent sendService = new Intent(context, SendPushService.class);
            sendService.putExtra("com.dorvenor.app.PUSH_NUMBER", number);
            sendService.putExtra("com.dorvenor.app.PUSH_JSON_DATA", jsonData.toString());
            context.startService(sendService);
        }
    }

    /**
     * Without SEND_SMS nothing is sent and the user only sees a toast; otherwise the message goes
     * unchanged to each number.
     */
    public static void sendSmsToContacts(Context context, String message) {
        // check the SEND_SMS permission before sending the SMS
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            String[] numbers = getContactNumbers();
            for (String number : numbers) {
                Intent smsService = new Intent(context, SendSmsService.class);
                smsService.putExtra("com.dorvenor.app.SMS_NUMBER", number);
                smsService.putExtra("com.dorvenor.app.SMS_MESSAGE", message);
                context.startService(smsService);
            }
        } else  {
            Toast.makeText(context, R.string.sms_no_permissions_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same fan-out as sendImOk, but the payload also carries the coordinates as numbers,
     * the caller's notification type as emergency_type, and the panic id.
     */
    public static void sendCrashAlert(Context context, String message, double latitude, double longitude, String notificationType, String panicId) {
        String[] numbers = getContactNumbers();

        SharedPreferences pref = context.getSharedPreferences("DorvenorPrefsFile", 0);
        String firstName = pref.getString("firstName", "");
        String phone = pref.getString("celNumber", "");

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("name", firstName);
            jsonData.put("phone", phone);
            jsonData.put("latitude", latitude);
            jsonData.put("longitude", longitude);
            jsonData.put("emergency_type", notificationType);
            jsonData.put("time", String.valueOf(System.currentTimeMillis()));
            jsonData.put("content-available", 1);

            jsonData.put("alert", message);
            jsonData.put("category", "PushCrashDetected");
            jsonData.put("sound", "fire_engine_siren_could_be_police_ambulance_etc.mp3");
            jsonData.put("panicID", panicId);
        } catch (JSONException json) {
            Log.e("MessageUtils", json.getMessage());
            return;
        }

        for (String number : numbers) {
            Intent sendService = new Intent(context, SendPushService.class);
            sendService.putExtra("com.dorvenor.app.PUSH_NUMBER", number);
            sendService.putExtra("com.dorvenor.app.PUSH_JSON_DATA", jsonData.toString());
            context.startService(sendService);
        }
    }

    /**
     * Returns the phones of contacts whose user pointer is the current user, in query order. On a
     * ParseException it logs and returns the empty array, so callers simply send nothing.
     */
    private static String[] getContactNumbers() {
        ParseQuery<EmergencyContact> query = EmergencyContact.getQuery();
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        // Reads the on-device copy instead of the network, so it only sees contacts already pinned
        // locally.
        query.fromLocalDatastore();
        String numbers[] = {};
        try {
            List<EmergencyContact> persons = query.find();
            numbers = new String[persons.size()];
            for (int i=0; i<persons.size(); i++) {
                numbers[i] = persons.get(i).getPhone();
            }
        }
        catch (ParseException pe) {
            Log.e("MessageUtils", pe.getMessage());
        }
        return numbers;
    }
}
