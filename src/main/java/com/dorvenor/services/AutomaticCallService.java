/*
 * Places an outgoing phone call when started, turns on the speakerphone once the call goes
 * off-hook, and stops after the call ends. The number is either a custom number from preferences
 * or a per-country "hospital" entry read from the FonoPaises.json asset. onCreate prepares the
 * TelephonyManager and listener. placeCall registers the listener just before launching the dial
 * activity, so the flags callInitiated and callActive follow that one call: OFFHOOK switches audio
 * to in-call speaker mode, and the next IDLE restores normal mode, unregisters the listener and
 * stops the service. A missing CALL_PHONE permission or a JSONException ends the service without
 * dialing.
 */
package com.dorvenor.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorvenor.alarm.PermissionUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AutomaticCallService extends Service {

    private final String TAG = "AutomaticCallService";

    private CallStateListener phoneListener;
    private TelephonyManager telephonyManager;
    /**
     * callInitiated is true only from placing a call until its first OFFHOOK, and callActive from
     * that OFFHOOK until the next IDLE, so an IDLE reported before the call connects is ignored.
     */
    private boolean callInitiated;
    private boolean callActive;

    /**
     * Non-static so it can read and change the service's flags and call getSystemService and
     * stopSelf on the enclosing service.
     */
    public class CallStateListener extends PhoneStateListener {
        Context context;

        public CallStateListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (callActive) {
                        callActive = false;
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        audioManager.setMode(AudioManager.MODE_NORMAL);

                        // Unregistering before stopping keeps later call-state changes from
                        // reaching this listener once its call is over.
                        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

                        stopSelf();
                    }

                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (callInitiated) {
                        callInitiated = false;
                        callActive = true;

                        // Sleep for 500 Milliseconds
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        // Starts Speakerphone after answering
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        audioManager.setSpeakerphoneOn(true);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    public AutomaticCallService() {
        callInitiated = false;
        callActive = false;
    }

    /**
     * Calls the country's hospital phone number using the app's JSON file.
     */
    private void dialHospitalNumber() {
        try {
            // The lookup key is the upper-cased network country code: a network ISO of "fr"
            // becomes "FR", and the number read is phones["FR"]["hospital"]. A missing country or
            // field throws JSONException, which stops the service.
            JSONObject phones = new JSONObject(loadCountryPhoneJson());
            String countryCode = getCountryCode();
            JSONObject userCountry = phones.getJSONObject(countryCode);
            String hospitalNumber = userCountry.getString("hospital");
            placeCall(hospitalNumber);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            stopSelf();
        }
    }

    /**
     * Calls phoneNumber until callee hangups.
     *
     * @param phoneNumber A String number to call.
     */
    private void placeCall(String phoneNumber) {
        // ACTION_CALL dials directly and needs CALL_PHONE; without it the user gets a permissions
        // notification instead and the service stops.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.showPermissionsNotification(this);
            stopSelf();
        } else {
            // The listener is registered and callInitiated is set before the dial activity starts,
            // so the OFFHOOK of this call is seen and acted on.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

            callInitiated = true;
            Intent phone_intent = new Intent(Intent.ACTION_CALL);
            phone_intent.setData(Uri.parse("tel:" + phoneNumber));
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context.
            phone_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(phone_intent);
        }
    }

    /**
     * Loads every country's hospital phone number from our internal JSON file.
     *
     * @return JSON String to create a JSONObject
     */
    private String loadCountryPhoneJson() {
        String json = null;

        try {
            InputStream is = getAssets().open("FonoPaises.json");
            // The buffer is sized from available() and filled with a single read; on IOException
            // the method returns null.
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }


        return json;
    }

    private String getCountryCode() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Upper-cased to form the lookup key used in dialHospitalNumber.
        return manager.getNetworkCountryIso().toUpperCase();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        phoneListener = new CallStateListener(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", 0);
        String phoneNumber = prefs.getString("settingsAutoCallNumber", "");
        boolean isCustomPhoneEnabled = prefs.getBoolean("settingsAutoCallCustom", false);

        // The custom number is used only when both conditions hold: the switch on with an empty
        // number, or the switch off with a saved number, both fall back to the hospital lookup.
        if (isCustomPhoneEnabled && !phoneNumber.isEmpty()) {
            placeCall(phoneNumber);
        } else {
            dialHospitalNumber();
        }

        // The intent is never read, so every start places a call; the system does not restart the
        // service on its own and call again.
        return START_NOT_STICKY;
    }
}
