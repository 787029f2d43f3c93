/*
 * Robolectric tests of the automatic start chain. A boot broadcast clears the hour-off flag and
 * queues AutomaticOnService, which registers activity recognition. A confident in-vehicle result
 * queues SubwayService, which watches GPS speed and either starts CrashDetectionService or times
 * out and queues AutomaticOnService again. ride() must run before fix(), so the service is
 * listening when fixes arrive. Host.startedService takes the next queued start, so each assertion
 * sees what the step before it queued.
 */
package com.dorvenor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dorvenor.app.Host;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.parse.ParseTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Job 16: automatic start, from boot or the hour off to a vehicle ride that starts crash detection. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DorvenorPrefsFile", 0);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void grant() {
        // Grants the install-time permissions first, then the runtime ones the services check, and
        // enables GPS so SubwayService has a provider to listen to.
        ParseTestSupport.grantInstallPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The extra of the AutomaticOnService start among the started services, or null if none. */
    private static Boolean automaticOn() throws Exception {
        Intent start = Host.startedService(AutomaticOnService.class);
        // Returns null when no AutomaticOnService start is queued; otherwise it returns the extra,
        // and a start without the extra reads as false.
        return start == null ? null : start.getBooleanExtra("com.dorvenor.app.AUTOMATIC_ON_EXTRA", false);
    }

    /** Activity recognition, as the device would report it to the registered PendingIntent. */
    private static void detect(int confidence) throws Exception {
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(DetectedActivity.IN_VEHICLE, confidence)));
        // Sends the result through the PendingIntent the app registered, so detect() only works
        // after AutomaticOnService has registered one.
        ActivityRecognition.ActivityRecognitionApi.getRegisteredIntent().send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
    }

    /** A fix a second after the previous one, as the request's interval asks. */
    private void fix(float speed) {
        // Moves the shadow clock one second and stamps the fix with the new elapsed time, so the
        // service sees consecutive fixes one second apart. Idling the main looper delivers the
        // fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(speed);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    private ServiceController<SubwayService> ride() throws Exception {
        ServiceController<SubwayService> subway = Robolectric.buildService(SubwayService.class).create().startCommand(0, 1);
        // The ride must queue an AutomaticOnService start whose extra is false; no start at all
        // would fail here when the null Boolean is unboxed.
        assertFalse(automaticOn());
        // Delivers a GNSS status with one GPS satellite marked as used in the fix, then idles the
        // looper so the service receives it before any location arrives.
        shadowOf(locations).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 45, 90, true, true, true, false, 0, false, 0).build());
        ShadowLooper.idleMainLooper();
        return subway;
    }

    @Test
    public void bootArmsActivityRecognitionAndAVehicleRideStartsCrashDetection() throws Exception {
        // Sets TimeoffMode to true so the test can check that the boot clears it.
        prefs.edit().putBoolean("TimeoffMode", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("TimeoffMode", true));
        Host.runServices(AutomaticOnService.class);
        ShadowLooper.idleMainLooper();
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.getRegisteredIntent());

        // Confidence 70 starts no SubwayService and 80 does, so the cut-off lies above 70 and at
        // or below 80.
        detect(70);
        assertFalse(Host.runServices(ActivityRecognitionService.class).toString().contains("SubwayService"));
        detect(80);
        assertTrue(Host.runServices(ActivityRecognitionService.class).toString().contains("SubwayService"));

        ServiceController<SubwayService> subway = ride();
        // Speeds are in m/s. After 10, 2 and 10, crash detection has not started. The next fix at
        // 10 starts it, sets buttonDriving and stops SubwayService.
        fix(10);
        fix(2);
        fix(10);
        assertNull(Host.startedService(CrashDetectionService.class));
        fix(10);
        assertTrue(Host.runServices(CrashDetectionService.class).toString().contains("CrashDetectionService"));
        assertTrue(prefs.getBoolean("buttonDriving", false));
        assertTrue(shadowOf(subway.get()).isStoppedBySelf());
    }

    @Test
    public void bootLeavesAutomaticStartOffWhenTheUserTurnedItOff() throws Exception {
        // Setting the user's automaticOn preference to false makes the boot queue no
        // AutomaticOnService start at all.
        prefs.edit().putBoolean("automaticOn", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(automaticOn());
    }

    @Test
    public void aRideThatStaysSlowTimesOutAndReArms() throws Exception {
        ServiceController<SubwayService> subway = ride();
        // Reflection moves the private startTime back by 30001 ms of wall-clock time, one past 30
        // s, so the next slow fix finds the ride expired.
        java.lang.reflect.Field started = SubwayService.class.getDeclaredField("startTime");
        started.setAccessible(true);
        started.setLong(subway.get(), System.currentTimeMillis() - 30001);
        fix(2);

        // The timeout queues AutomaticOnService with the extra true, which re-arms detection, and
        // it ends the ride.
        assertTrue(automaticOn());
        assertTrue(shadowOf(subway.get()).isStoppedBySelf());
    }

    @Test
    public void aRideWithNoFixTimesOutToo() throws Exception {
        ServiceController<SubwayService> subway = ride();
        // With no fix at all, running the main looper for 30 s lets the service's own timeout
        // fire.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        assertTrue(automaticOn());
        assertTrue(shadowOf(subway.get()).isStoppedBySelf());
    }

    @Test
    public void withoutPermissionsARideOnlyNotifies() throws Exception {
        // Denies the location permission that grant() gave, so SubwayService only posts
        // notification 1234563 on create and queues nothing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(SubwayService.class).create();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1234563));
        assertNull(automaticOn());
    }

    @Test
    public void theHourOffEndsByReArmingOnce() throws Exception {
        prefs.edit().putBoolean("TimeoffMode", true).commit();
        // Counts the live "Dorvenor off" threads before starting, so threads left over from
        // earlier tests don't skew the check.
        int threads = offThreads();
        // Two start commands must still leave only one new timer thread.
        ServiceController<DorvenorOffTime> off = Robolectric.buildService(DorvenorOffTime.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        assertEquals(threads + 1, offThreads());
        // At 59 minutes the flag must still be set; the real sleep gives the off thread time to
        // read the advanced clock.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        Thread.sleep(200);
        assertTrue(prefs.getBoolean("TimeoffMode", false));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Once the full hour has passed, the service stops itself; destroy() is then called by
        // hand.
        ParseTestSupport.awaitMain(() -> shadowOf(off.get()).isStoppedBySelf());
        off.destroy(); // as Android does once the service stops itself
        // Exactly one re-arming start is queued: the first read finds it with the extra true, and
        // the second finds none.
        assertTrue(automaticOn());
        assertNull(automaticOn());
        assertFalse(prefs.getBoolean("TimeoffMode", true));
    }

    private static int offThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Counts by thread name and liveness, so a thread from an earlier test that has
            // finished is not counted.
            count += thread.getName().equals("Dorvenor off") && thread.isAlive() ? 1 : 0;
        }
        return count;
    }
}
