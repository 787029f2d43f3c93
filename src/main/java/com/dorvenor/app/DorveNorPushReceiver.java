/*
 * Handles Parse push broadcasts by parsing the JSON payload and branching on its emergency_type
 * field. Payloads without that field go to Parse's default handling, "iamok" produces an all-clear
 * alert, and any other value produces an emergency alert that opens a map. Both custom alerts
 * first set the notification stream to maximum volume. Each then posts notification id 1, so a
 * newer alert replaces the older one. Each also pins an EmergencyNotification under the
 * ALL_NOTIFICATIONS label and sets the newNotification flag in DorvenorPrefsFile.
 */
package com.dorvenor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.SaveCallback;
import com.dorvenor.alarm.EmergencyNotification;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DorveNorPushReceiver extends ParsePushBroadcastReceiver {

    /**
     * Log tag for every message in this receiver.
     */
    private final String className = getClass().getSimpleName();

    private void showCallAlert(JSONObject json, Context context){
        try{

            // getString throws JSONException when a key is missing, which is caught at the end, so
            // a payload lacking any of these three keys posts and stores nothing.
            String firstName = json.getString("name");
            String celNum = json.getString("phone");
            String emergencyType = json.getString("emergency_type");
            // Receipt time on this device; it is used both as the notification time and in the
            // stored record.
            long timestamp = System.currentTimeMillis();

            // ACTION_CALL places the call directly rather than opening the dialer.
            Intent call = new Intent("android.intent.action.CALL");
            // Adds a leading plus when absent: "15551234567" becomes "+15551234567", while
            // "+44..." is left unchanged.
            if (!celNum.substring(0,1).equals("+")){
                celNum = "+" + celNum;
            }
            call.setData(Uri.parse("tel:" + celNum));
            // The call is launched from a notification, outside any activity task, so it needs a
            // new task.
            call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent newNotification = new Intent(context,NotificationList.class);

            // The request codes 1 and 0 keep the two PendingIntents distinct; FLAG_UPDATE_CURRENT
            // makes an existing one with the same code take this push's intent data.
            PendingIntent devolvePIntent = PendingIntent.getActivity(context, 1, newNotification, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent callPIntent = PendingIntent.getActivity(context, 0, call, PendingIntent.FLAG_UPDATE_CURRENT);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Flags 0 means the volume changes without showing UI, and the old level is not
            // restored afterwards.
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/game_alert");

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.dorvenor_on_notification_title))
                    .setContentText(context.getString(R.string.iamok) + ", " + firstName)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setTicker(firstName + context.getText(R.string.dorvenor_on_notification_title))
                    .setContentIntent(devolvePIntent)
                    .setWhen(timestamp)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .addAction(android.R.drawable.stat_sys_speakerphone, context.getText(R.string.call), callPIntent)
                    .setSound(alarmSound);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id as the emergency alert, so whichever arrives last replaces the
            // other in the shade.
            mNotificationManager.notify(1, mBuilder.build());

            Locale currentLocale = context.getResources().getConfiguration().locale;
            // This payload has no location or panic id, so the stored record gets "0" coordinates
            // and an empty panic id.
            EmergencyNotification notification = new EmergencyNotification(firstName, emergencyType, timestamp, "0", "0", celNum, currentLocale, "");

            // Saves only to the local datastore under this label; a failure is logged and not
            // retried.
            notification.pinInBackground("ALL_NOTIFICATIONS", new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.d(className, e.getMessage());
                    }
                }
            });
            SharedPreferences preferences = context.getSharedPreferences("DorvenorPrefsFile", 0);
            // Other screens can read this flag to learn that a new alert arrived; apply writes
            // asynchronously.
            preferences.edit().putBoolean("newNotification",true).apply();

        } catch (JSONException e) {
            Log.e(className,e.getMessage());
        }
    }

    private void showEmergencyAlert(JSONObject json, Context context){
            try{

                // All six keys are required; if any is missing, the JSONException skips the whole
                // alert.
                String firstName = json.getString("name");
                String celNum = json.getString("phone");
                String latitude = json.getString("latitude");
                String longitude = json.getString("longitude");
                String emergencyType = json.getString("emergency_type");
                String panicID = json.getString("panicID");

                long timestamp = System.currentTimeMillis();

                Intent call = new Intent("android.intent.action.CALL");
                Date date = new Date(timestamp);
                // Short date and time in the device's default locale, passed to the map screen as
                // display text.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
                Intent emergencyMapIntent = new Intent(context,EmergencyMap.class);
                emergencyMapIntent.putExtra("NAME",firstName);
                emergencyMapIntent.putExtra("PHONE",celNum);
                emergencyMapIntent.putExtra("EMTYPE",emergencyType);
                emergencyMapIntent.putExtra("TIME",df.format(date));
                emergencyMapIntent.putExtra("PANICID",panicID);
                // A non-numeric coordinate throws NumberFormatException, which the multi-catch
                // below also handles.
                Double coordinateLatitude = Double.parseDouble(latitude);
                Double coordinateLongitude = Double.parseDouble(longitude);
                emergencyMapIntent.putExtra("LAT",coordinateLatitude);
                emergencyMapIntent.putExtra("LONG",coordinateLongitude);
                // Runs after PHONE was put into the map intent, so the map screen gets the number
                // as received, while the call and the stored record get the plus-prefixed form.
                if (!celNum.substring(0,1).equals("+")){
                    celNum = "+" + celNum;
                }
                call.setData(Uri.parse("tel:" + celNum));
                call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // This PendingIntent serves both as the tap action and as the map button, so both
                // open EmergencyMap with the same extras.
                PendingIntent devolvePIntent = PendingIntent.getActivity(context, 1, emergencyMapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent callPIntent = PendingIntent.getActivity(context, 0, call, PendingIntent.FLAG_UPDATE_CURRENT);
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                // Uses a different raw sound from the all-clear alert's game_alert.
                Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/alarm");

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(firstName + " " + context.getText(R.string.emergency_message_button))
                        .setContentText(firstName)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setTicker(firstName + context.getText(R.string.emergency_message_button))
                        .setContentIntent(devolvePIntent)
                        .setWhen(timestamp)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .addAction(R.drawable.ic_map, context.getText(R.string.seeInMap), devolvePIntent)
                        .addAction(android.R.drawable.stat_sys_speakerphone, context.getText(R.string.call), callPIntent)
                        .setSound(alarmSound)
                        .setVibrate(new long[]{1000,1000, 1000,1000, 1000,1000, 1000,1000, 1000,})
                        .setStyle(new NotificationCompat.InboxStyle());

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(1, mBuilder.build());

                Locale currentLocale = context.getResources().getConfiguration().locale;
                // Unlike the all-clear alert, this record keeps the coordinate strings as received
                // and the panic id.
                EmergencyNotification notification = new EmergencyNotification(firstName, emergencyType, timestamp, latitude, longitude, celNum, currentLocale, panicID);

                notification.pinInBackground("ALL_NOTIFICATIONS", new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Log.d(className, e.getMessage());
                        }
                    }
                });
                SharedPreferences preferences = context.getSharedPreferences("DorvenorPrefsFile", 0);
                preferences.edit().putBoolean("newNotification",true).apply();

            } catch (JSONException | NumberFormatException e) {
                Log.e(className,e.getMessage());
            }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // Parse delivers the push payload as a JSON string in this extra; without it there is
        // nothing to route.
        String pushData = intent.getStringExtra("com.parse.Data");
        if (pushData == null) {
            Log.e(className,"Error: received push with no data.");
            return;
        }

        JSONObject pushDataJsonObject = null;
        try {
            pushDataJsonObject = new JSONObject(pushData);
            // Plain pushes go to the default handler; any other type is treated as an emergency
            switch (pushDataJsonObject.optString("emergency_type","notAnEmergency")) {
                case "notAnEmergency":
                    super.onPushReceive(context, intent);
                    break;
                case "iamok":
                    showCallAlert(pushDataJsonObject,context);
                    break;
                default:
                    showEmergencyAlert(pushDataJsonObject, context);
                    break;
            }
        } catch (JSONException e) {
            // Malformed JSON is only printed; no notification is shown and Parse's default
            // handling is skipped.
            e.printStackTrace();
        }
    }
}
