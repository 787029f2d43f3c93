/*
 * Robolectric tests that start AutomaticCallService and check which number it dials, how it sets
 * the audio for each call state, and when it stops itself. Each test first sets the permission,
 * the preferences or the network country. It then starts the service and reads the started
 * activity intent, the AudioManager mode and the notifications back from the shadows. Call-state
 * changes go through the TelephonyManager shadow in the order a call takes them: off-hook, then
 * idle.
 */
package com.dorvenor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 17: the automatic call after a crash. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticCallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * Creates the service and delivers one start command with flags 0 and start id 1; the dial
     * intent is queued by the time this returns.
     */
    private ServiceController<AutomaticCallService> call() {
        return Robolectric.buildService(AutomaticCallService.class).create().startCommand(0, 1);
    }

    @Test
    public void callsTheCustomNumberWithTheSpeakerOnUntilTheCallEnds() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Writes the custom-number switch and the number into the preferences file the service
        // uses; commit() writes them synchronously, so they are in place before the service
        // starts.
        app.getSharedPreferences("DorvenorPrefsFile", 0).edit().putBoolean("settingsAutoCallCustom", true)
                .putString("settingsAutoCallNumber", "+34600999888").commit();
        ServiceController<AutomaticCallService> service = call();

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+34600999888", dial.getDataString());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Going off-hook must turn the speaker on and switch audio to in-call mode while the
        // service keeps running.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Returning to idle restores normal audio mode and is what makes the service stop itself.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void otherwiseCallsTheCountrysHospital() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With no custom number set, the network country "fr" picks the number, and the test
        // expects "tel:15".
        shadowOf(telephony).setNetworkCountryIso("fr");
        // One call per start: the system does not start the service again on its own.
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(AutomaticCallService.class).create().get()
                .onStartCommand(new Intent(), 0, 1));
        assertEquals("tel:15", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutThePermissionItOnlyNotifies() {
        // CALL_PHONE is not granted here, so the service posts notification 1234563 instead of
        // dialing and stops at once.
        shadowOf(telephony).setNetworkCountryIso("fr");
        ServiceController<AutomaticCallService> service = call();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1234563));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
