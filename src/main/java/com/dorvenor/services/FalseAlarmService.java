package com.dorvenor.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dorvenor.alarm.MessageSender;
import com.dorvenor.app.R;

/**
 * Service that resolves a false alarm
 */
public class FalseAlarmService extends IntentService {

    /**
     * Sets and configure service
     */
    public FalseAlarmService() {
        super("FalseAlarmService");
    }

    /**
     * Sends the "I'm fine" message to the contacts
     */
    private void showSafeNotification() {
        // With no stored first name, the message ends with ", ".
        String firstName = getSharedPreferences("DorvenorPrefsFile", 0).getString("firstName", "");

        String msg = "DorveNor: " + getString(R.string.imFine)
                + ", " + firstName;

        MessageSender.sendSmsToContacts(getBaseContext(), msg);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * onStartCommand is overridden without calling super, so intents never reach this method and
     * the work runs in onStartCommand instead.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the notification with id 1234560 is removed before the messages are sent.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        //It cancels the notification
        notificationManager.cancel(1234560);

        showSafeNotification();

        // It notifies that the user is fine
        MessageSender.sendImOk(getBaseContext());

        stopSelf();

        return Service.START_STICKY;
    }
}
