/*
 * Robolectric tests of CrashDetectionService against the local Parse Server. Before each test, a
 * fresh user is signed up with one emergency contact whose device is registered. The tests feed
 * GPS fixes and accelerometer samples through the shadows. They then check the notifications, the
 * SMS, the pushes and the rows saved on the server. collide() puts the inputs in the order the
 * service needs: fixes at speed, a burst of spikes, a final fix whose speed tells a crash from a
 * false alarm, then five seconds of looper time. Server rows are filtered by the user's e-mail, so
 * each test sees only its own data.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.widget.Button;

import com.dorvenor.app.Host;
import com.dorvenor.app.Main;
import com.dorvenor.app.R;
import com.parse.ParseTestSupport;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 10: crash detection on a drive, against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class CrashDetectionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private SharedPreferences prefs;
    private String mail;
    private String friendDevice;
    /**
     * The current latitude, moved north by drive(); the longitude stays at -3.7.
     */
    private double latitude = 40.4;

    @Before
    public void signUpWithAContact() throws Exception {
        ParseTestSupport.grantInstallPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        // The e-mail is unique to this run; it is stored as "mail" in the preferences, and
        // serverObjects filters by it.
        mail = ParseTestSupport.signUpUser("Ana", "+34600111222").getEmail();
        // The contact's installation objectId; the push assertions look for it in the sent pushes.
        friendDevice = ParseTestSupport.contactWithDevice("Friend", ParseTestSupport.uniquePhone());
        prefs = app.getSharedPreferences("DorvenorPrefsFile", 0);
        prefs.edit().putString("firstName", "Ana").putString("mail", mail).commit();
        // Registers an accelerometer with the shadow sensor manager; without it impact() would
        // send its samples to no listener.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private ServiceController<CrashDetectionService> startMonitoring() {
        return Robolectric.buildService(CrashDetectionService.class).create().startCommand(0, 1);
    }

    /** A fix `metres` further north, driving at that speed; fixes come a tenth of a second apart. */
    private void drive(double kmh, double metres) throws Exception {
        // Takes one degree of latitude as 111195 m, so 30 m moves the latitude by about 0.00027
        // degrees.
        latitude += metres / 111195;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(-3.7);
        // Converts km/h to m/s: 50 km/h becomes about 13.9 m/s.
        fix.setSpeed((float) (kmh / 3.6));
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // The real 100 ms pause puts consecutive fixes a tenth of a second apart in wall-clock
        // time.
        Thread.sleep(100);
    }

    /** Accelerometer samples with every axis past the threshold, as in an impact. */
    private void impact(int samples) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < samples; i++) {
            // The timestamp is the sample's index, so the samples arrive in increasing time order.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{30, 30, 30}).setTimestamp(i).build());
        }
    }

    /**
     * Drives at kmh, hits something, ends at endKmh, and lets the 5 s analysis run. The samples
     * after the first 21 come during the analysis and fill the window again.
     */
    private void collide(double kmh, double endKmh) throws Exception {
        // Five fixes, 30 m apart at kmh, build the speed history before the impact.
        for (int i = 0; i < 5; i++) {
            drive(kmh, 30);
        }
        impact(42);
        // The last fix, 5 m further on at endKmh, is the speed after the impact: 0 is a stop, 50
        // is no stop.
        drive(endKmh, 5);
        // Advances the main looper 5 s so the delayed analysis runs.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    private String serverObjects(String className) throws Exception {
        // The where clause is JSON that matches userName to the test user's mail, URL-encoded as
        // UTF-8.
        return ParseTestSupport.fetchFromServer("/parse/classes/" + className + "?where="
                + URLEncoder.encode("{\"userName\":\"" + mail + "\"}", "UTF-8"));
    }

    @Test
    public void driveButtonStartsMonitoringAndACrashAlertsTheContacts() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The tap only queues the service start; buttonDriving stays false until the queued intent
        // is run.
        main.findViewById(R.id.button_drive).performClick();
        assertFalse(prefs.getBoolean("buttonDriving", false));
        Intent start = Host.startedService(CrashDetectionService.class);
        // Runs the queued intent by hand through a ServiceController. After that, buttonDriving is
        // set, the button reads stop-driving and the monitoring notification shows.
        Robolectric.buildService(CrashDetectionService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("buttonDriving", false));
        assertEquals(main.getString(R.string.main_stop_driving), ((Button) main.findViewById(R.id.button_drive)).getText());
        assertNotNull(shadowOf(notifications).getNotification(1234562));

        // Driving at 50 km/h and ending at 0 counts as a crash.
        collide(50, 0);

        Notification crash = shadowOf(notifications).getNotification(1234560);
        // Tapping the crash notification carries iamok false, while its first action carries iamok
        // true.
        assertFalse(shadowOf(crash.contentIntent).getSavedIntent().getBooleanExtra("iamok", true));
        assertTrue(shadowOf(crash.actions[0].actionIntent).getSavedIntent().getBooleanExtra("iamok", false));
        // Running the send services queues AutomaticCallService and sends an SMS that begins with
        // the user's name and a maps link.
        List<Intent> started = Host.runServices(SendPushService.class, SendSmsService.class);
        assertTrue(started.toString().contains(AutomaticCallService.class.getName()));
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()
                .startsWith("DorveNor: Ana& has had an accident at maps.google.com/maps?q="));
        // Pushes go out on Parse background threads, so the test waits on the main looper until
        // the contact's installation id appears among them.
        ParseTestSupport.awaitMain(() -> ParseTestSupport.sentPushes().contains(friendDevice));
        assertTrue(ParseTestSupport.sentPushes().contains("\"emergency_type\":\"crash\""));
        // A crash at 50 km/h before the stop is saved as a CarCrash row of type 1.
        ParseTestSupport.awaitMain(() -> serverObjects("CarCrash").contains("\"type\":1"));
    }

    @Test
    public void theSpeedBeforeTheStopGivesTheKindOfCrash() throws Exception {
        // Each pair holds the speed before the stop and the expected type: 80 km/h gives type 2
        // and 25 km/h gives type 3.
        double[][] cases = {{80, 2}, {25, 3}};
        for (double[] c : cases) {
            // Each round starts a new service and waits for its own type; all rows build up under
            // the same user.
            startMonitoring();
            collide(c[0], 0);
            ParseTestSupport.awaitMain(() -> serverObjects("CarCrash").contains("\"type\":" + (int) c[1]));
        }
    }

    @Test
    public void anImpactWithoutAStopIsAFalseAlarm() throws Exception {
        startMonitoring();
        // The speed stays at 50 after the impact, so no crash notification is posted. A
        // FalseAlarmSaturaciones row with saturaciones "60" is saved instead.
        collide(50, 50);

        assertNull(shadowOf(notifications).getNotification(1234560));
        ParseTestSupport.awaitMain(() -> serverObjects("FalseAlarmSaturaciones").contains("\"saturaciones\":\"60\""));
        Thread.sleep(500);
        // Splitting the query result on "saturaciones" gives 2 parts only when one row holds the
        // key, so the false alarm must be saved exactly once.
        assertEquals(2, serverObjects("FalseAlarmSaturaciones").split("saturaciones").length);
    }

    @Test
    public void monitoringStartsWithEveryLocationProviderOff() {
        // Even with every provider disabled, the service must still post its monitoring
        // notification.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        startMonitoring();
        assertNotNull(shadowOf(notifications).getNotification(1234562));
    }

    @Test
    public void turningOffSavesTheTripAndShowsItsDistance() throws Exception {
        ServiceController<CrashDetectionService> monitoring = startMonitoring();
        // Three fixes with the last two 400 m apart make an 800 m trip, shown as 0.8 kms and saved
        // as more than 790.
        drive(50, 0);
        drive(50, 400);
        drive(50, 400);

        // The turn-off broadcast must clear buttonDriving, remove the monitoring notification and
        // make the service stop itself; destroy() is then called by hand.
        app.sendBroadcast(new Intent("com.dorvenor.app.turnOffDorvenor"));
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("buttonDriving", true));
        assertNull(shadowOf(notifications).getNotification(1234562));
        assertTrue(shadowOf(monitoring.get()).isStoppedBySelf());
        monitoring.destroy();

        ParseTestSupport.awaitMain(() -> shadowOf(notifications).getNotification(1234561) != null);
        Notification summary = shadowOf(notifications).getNotification(1234561);
        assertEquals("You travelled 0.8 kms.", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The trip row is found by the session uuid the app keeps in the preferences.
        String uuid = prefs.getString("uuid", "");
        ParseTestSupport.awaitMain(() -> ParseTestSupport.fetchFromServer("/parse/classes/TripAnalytics?where="
                        + URLEncoder.encode("{\"sessionUUID\":\"" + uuid + "\"}", "UTF-8")).contains("jsonData"));
        ParseUser user = ParseUser.getCurrentUser();
        // fetch() reloads the user, so tripsCount and travelDistance are the values the server
        // holds.
        ParseTestSupport.awaitMain(() -> user.fetch().getInt("tripsCount") == 1 && user.getDouble("travelDistance") > 790);
    }

    @Test
    public void turningOffForAnHourStartsTheTimeOff() throws Exception {
        startMonitoring();
        app.sendBroadcast(new Intent("com.dorvenor.app.turnOffDorvenorTime"));
        ShadowLooper.idleMainLooper();

        assertTrue(prefs.getBoolean("TimeoffMode", false));
        assertNotNull(Host.startedService(DorvenorOffTime.class));
    }

    @Test
    public void withoutPermissionsItOnlyNotifies() throws Exception {
        // Denies the location permission that the @Before step granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.button_drive).performClick();
        ServiceController<CrashDetectionService> monitoring = Robolectric.buildService(CrashDetectionService.class,
                Host.startedService(CrashDetectionService.class)).create().startCommand(0, 1);

        // Without the permission, only notification 1234563 appears, the monitoring one is absent,
        // and the service stops itself.
        assertNotNull(shadowOf(notifications).getNotification(1234563));
        assertNull(shadowOf(notifications).getNotification(1234562));
        assertTrue(shadowOf(monitoring.get()).isStoppedBySelf());
        // Once granted, the next tap starts monitoring again.
        main.findViewById(R.id.button_drive).performClick();
        assertNotNull(Host.startedService(CrashDetectionService.class));
    }

    @Test
    public void spikesAreAxesAtOrPastTheThreshold() {
        CrashDetectionService service = new CrashDetectionService();
        // The field is set on a plain instance that Robolectric never created. countSpikes then
        // counts 19.6f, -19.6f and 25 but not 19.5, giving 3, so a value of either sign at or past
        // the threshold counts.
        service.threshold = 19.6f;
        // Sensor values are floats, so a sample exactly at the threshold is 19.6f.
        assertEquals(3, service.countSpikes(new double[]{19.6f, 0}, new double[]{-19.6f, 19.5}, new double[]{0, 25}));
        // Starting from 3, these arguments lower the count by one; with -20 in the last place the
        // count rises by one instead.
        assertEquals(2, service.adjustSpikeCount(3, 19.6f, 0, 0, 0, -19.5, 0));
        assertEquals(4, service.adjustSpikeCount(3, 0, 0, 0, 0, 0, -20));
    }

    @Test
    public void deviceModelNamesTheMakerOnce() {
        CrashDetectionService service = new CrashDetectionService();
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("moto g");
        // The maker's first letter is capitalised, and when the model already begins with the
        // maker's name it is not repeated: "samsung SM-G960F" gives "Samsung SM-G960F".
        assertEquals("Motorola moto g", service.getDeviceModel());
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("samsung SM-G960F");
        assertEquals("Samsung SM-G960F", service.getDeviceModel());
    }
}
