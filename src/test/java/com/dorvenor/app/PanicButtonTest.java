/*
 * Exercises the panic flow on Main end to end. Setup signs up a user, adds a contact with a
 * registered device, writes the sender's preferences, and plants a GPS fix and a geocoder answer.
 * The main test presses panic, drives the emergency dialog and runs the started services through
 * Host. It then checks the push the server recorded, the saved EmergencyButton, the sent SMS and
 * the recorder intent. lastPushTo reads the server's record of sent pushes, and
 * noSmsWithoutThePermission calls MessageSender directly.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.dorvenor.alarm.MessageSender;
import com.dorvenor.services.AudioRecorderService;
import com.dorvenor.services.GeocoderService;
import com.dorvenor.services.SendPushService;
import com.dorvenor.services.SendSmsService;
import com.parse.ParseTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 8: the panic button on Main, against the local Parse Server and its push stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class PanicButtonTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String friendPhone;
    private String friendDevice;

    @Before
    public void signUpWithAContact() throws Exception {
        ParseTestSupport.grantInstallPermissions();
        // Grants calls, SMS and fine location, so the flow is not stopped by a missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ParseTestSupport.signUpUser("Ana", "+34600111222");
        friendPhone = ParseTestSupport.uniquePhone();
        // friendDevice is the installation id that lastPushTo later searches for.
        friendDevice = ParseTestSupport.contactWithDevice("Friend", friendPhone);
        // These preferences supply the sender's name and number in the push. Turning audio
        // recording on makes the flow expected to start AudioRecorderService.
        app.getSharedPreferences("DorvenorPrefsFile", 0).edit().putString("firstName", "Ana")
                .putString("celNumber", "+34600111222").putBoolean("settingsAudioRecording", true).commit();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        TestGeocoder.answer("Calle Mayor 1", "28013 Madrid", "Madrid", "Spain");
    }

    @Test
    public void panicOptionAlertsTheContactsAndOpensTheEmergencyScreen() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        main.findViewById(R.id.button_panic).performClick();
        // Commits the dialog fragment at once, so it has a view to search.
        main.getSupportFragmentManager().executePendingTransactions();
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("emergency")).getView();
        // The address layout is expected to become visible only after GeocoderService has run and
        // answered.
        Host.runServices(GeocoderService.class);
        ParseTestSupport.awaitMain(() -> dialog.findViewById(R.id.layout_address).getVisibility() == View.VISIBLE);
        assertEquals("Calle Mayor 1", ((TextView) dialog.findViewById(R.id.textview_address_1)).getText().toString());
        assertEquals("28013 Madrid", ((TextView) dialog.findViewById(R.id.textview_address_2)).getText().toString());

        dialog.findViewById(R.id.layout_button_hospital).performClick();

        Intent emergencyScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(EmergencyStateActivity.class.getName(), emergencyScreen.getComponent().getClassName());
        assertEquals("hospital", emergencyScreen.getStringExtra("type"));

        List<Intent> started = new ArrayList<>();
        // Each turn drains the queue, runs the push and SMS services and keeps every started
        // intent, including ones not run, such as AudioRecorderService. The turns repeat until the
        // server has recorded a push to the contact's device.
        ParseTestSupport.awaitMain(() -> {
            started.addAll(Host.runServices(SendPushService.class, SendSmsService.class));
            return ParseTestSupport.sentPushes().contains(friendDevice);
        });
        JSONObject push = lastPushTo(friendDevice);
        assertEquals("hospital", push.getString("emergency_type"));
        assertEquals("Ana", push.getString("name"));
        assertEquals("+34600111222", push.getString("phone"));
        // The 1e-9 tolerance allows only floating-point noise in the latitude's round trip.
        assertEquals(40.4168, push.getDouble("latitude"), 1e-9);
        assertEquals("PushCrashDetected", push.getString("category"));
        // The push's panicID is the id of the EmergencyButton object on the server, which must
        // record the hospital type.
        String panicId = push.getString("panicID");
        assertTrue(ParseTestSupport.fetchFromServer("/parse/classes/EmergencyButton/" + panicId).contains("\"type\":\"hospital\""));

        SmsManager sms = SmsManager.getDefault();
        assertEquals(friendPhone, shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        // The SMS must end with a map link built from the fix's coordinates, 40.4168 and -3.7038.
        assertTrue(shadowOf(sms).getLastSentTextMessageParams().getText().endsWith("maps.google.com/maps?q=40.4168,-3.7038"));

        // Keeps the last AudioRecorderService intent, which must carry the same panic id and the
        // EmergencyButton class name.
        Intent recording = null;
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(AudioRecorderService.class.getName())) {
                recording = intent;
            }
        }
        assertEquals(panicId, recording.getStringExtra("objectId"));
        assertEquals("EmergencyButton", recording.getStringExtra("type"));
    }

    @Test
    public void noSmsWithoutThePermission() throws Exception {
        // Denies only SEND_SMS, overriding the grant from setup.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        MessageSender.sendSmsToContacts(app, "help");

        assertEquals(app.getString(R.string.sms_no_permissions_toast), ShadowToast.getTextOfLatestToast());
        // Drains every started service without running any; none may target SendSmsService.
        for (Intent started : Host.runServices()) {
            assertNotEquals(new ComponentName(app, SendSmsService.class), started.getComponent());
        }
    }

    /** The data of the newest push that the push stand-in sent to that device. */
    static JSONObject lastPushTo(String installationId) throws Exception {
        JSONArray pushes = new JSONArray(ParseTestSupport.sentPushes());
        // Scans from the end of the array, so the last matching entry wins. The installations
        // array is matched as text, so any entry whose list mentions the id counts.
        for (int i = pushes.length() - 1; i >= 0; i--) {
            if (pushes.getJSONObject(i).getJSONArray("installations").toString().contains(installationId)) {
                return pushes.getJSONObject(i).getJSONObject("data");
            }
        }
        throw new AssertionError("no push to " + installationId);
    }
}
