/*
 * Runs a timed off period of one hour. Each start schedules, or reschedules, a stop on a private
 * handler thread. When the service is destroyed for any reason, it clears the TimeoffMode
 * preference, ends that thread and, unless the automaticOn preference is false, starts
 * AutomaticOnService with its extra set to true.
 */
package com.dorvenor.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

public class DorvenorOffTime extends IntentService {

    private Looper looper;
    private Handler handler;

    public DorvenorOffTime() {
        super("DorveNorOffTime");
    }

    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    public void sendAutomaticOnEnabled() {
        Intent intent = new Intent(getApplicationContext(), AutomaticOnService.class);
        intent.putExtra("com.dorvenor.app.AUTOMATIC_ON_EXTRA", true);
        startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public void onDestroy() {
        SharedPreferences sharedPrefs = getSharedPreferences("DorvenorPrefsFile", 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("TimeoffMode", false);
        // commit writes synchronously, so TimeoffMode is already false before AutomaticOnService
        // is started below.
        editor.commit();

        if (handler != null) {
            handler.removeCallbacks(stopRunnable);
            // The pending stop is removed before the looper quits; quitting ends the HandlerThread
            // created in onStartCommand.
            handler.getLooper().quit();
        }

        // Defaults to true, so a missing automaticOn entry still restarts AutomaticOnService.
        boolean autoStartEnabled = sharedPrefs.getBoolean("automaticOn", true);
        if (autoStartEnabled) {
            sendAutomaticOnEnabled();
        }

        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later start keeps the one thread and counts the hour again from now.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("Dorvenor off");
            thread.start();

            looper = thread.getLooper();
            handler = new Handler(looper);
        }

        // 3600000 ms is one hour; when it elapses, stopRunnable stops the service, and the system
        // then runs the teardown in onDestroy.
        handler.removeCallbacks(stopRunnable);
        handler.postDelayed(stopRunnable, 3600000);
        return START_STICKY;
    }

}
