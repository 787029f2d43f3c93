/*
 * Opens the emergency screen for a given type, as a signed-up user with one contact who has a
 * registered device. It checks the call dialog, the microphone status panel fed by broadcasts, and
 * the exit path. The call dialog lists a country service number first when the type has one,
 * followed by the contacts. Confirming exit cancels the alert notification and, once the queued
 * services run, sends an SMS and a push saying the user is fine.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorvenor.services.FalseAlarmService;
import com.dorvenor.services.SendPushService;
import com.dorvenor.services.SendSmsService;
import com.parse.ParseTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the emergency screen and the false alarm, against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyStateActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Device identifier returned when the contact was created. It is matched later against the
     * pushes the server sent.
     */
    private String friendDevice;

    @Before
    public void signUpWithAContact() throws Exception {
        ParseTestSupport.grantInstallPermissions();
        ParseTestSupport.signUpUser("Ana", "+34600111222");
        friendDevice = ParseTestSupport.contactWithDevice("Friend", ParseTestSupport.uniquePhone());
        // The name and number stored here feed the SMS text and the push's phone field.
        app.getSharedPreferences("DorvenorPrefsFile", 0).edit().putString("firstName", "Ana")
                .putString("celNumber", "+34600111222").commit();
        // Pins the network country so that the service numbers shown in the dialog are fixed.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("es");
    }

    private EmergencyStateActivity open(String type) {
        EmergencyStateActivity activity = Robolectric.buildActivity(EmergencyStateActivity.class,
                new Intent(app, EmergencyStateActivity.class).putExtra("type", type)).setup().get();
        // Runs the work the activity posted during setup before the tests inspect it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private ListAdapter openCallDialog(EmergencyStateActivity activity) throws Exception {
        // Waiting for the no-contacts text to become invisible ensures the contact list is loaded
        // before the call button builds the dialog.
        ParseTestSupport.awaitMain(() -> activity.findViewById(R.id.emergency_state_no_contacts_text).getVisibility() == View.INVISIBLE);
        activity.findViewById(R.id.call_button).performClick();
        return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
    }

    private static String rowName(ListAdapter adapter, int position) {
        // Inflates a fresh row with no parent and reads its name view.
        return ((TextView) adapter.getView(position, null, null).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void callDialogListsTheContactsAndTheCountrysServiceNumber() throws Exception {
        EmergencyStateActivity activity = open("hospital");
        ListAdapter contacts = openCallDialog(activity);

        // hospital has a service row, so there are two rows: the service first, then the contact.
        assertEquals(2, contacts.getCount());
        assertEquals(activity.getString(R.string.emergency_state_contact_hospital), rowName(contacts, 0));
        assertEquals("Friend", rowName(contacts, 1));

        // Without the call permission the tap only tells so.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(activity.getString(R.string.emergency_state_no_call_toast), ShadowToast.getTextOfLatestToast());
        // Without CALL_PHONE, a tap only shows the toast and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The dialog is reopened after granting the permission; its first row now places a direct
        // call to the service number.
        openCallDialog(activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:061", call.getDataString());
    }

    @Test
    public void aCrashListsTheCountrysCrashNumberUnderItsNumber() throws Exception {
        ListAdapter contacts = openCallDialog(open("crash"));

        assertEquals(2, contacts.getCount());
        // For crash, the first row shows the number itself rather than a label.
        assertEquals("112", rowName(contacts, 0));
    }

    @Test
    public void defaultTypeListsNoServiceNumber() throws Exception {
        ListAdapter contacts = openCallDialog(open("default"));

        // default has no service number, so only the contact remains.
        assertEquals(1, contacts.getCount());
        assertEquals("Friend", rowName(contacts, 0));
    }

    @Test
    public void micPanelFollowsTheRecorder() {
        EmergencyStateActivity activity = open("default");
        View panel = activity.findViewById(R.id.mic_layout);
        TextView text = activity.findViewById(R.id.microphone_text);
        // Each code is paired with the text it should show: 2 is recording, 1 is saving, 0 is
        // sound saved and -1 is an error while saving. All four keep the panel visible.
        int[] codes = {2, 1, 0, -1};
        int[] texts = {R.string.emergency_state_recording, R.string.emergency_state_saving,
                R.string.emergency_state_sound_ok, R.string.emergency_state_error_saving};
        for (int i = 0; i < codes.length; i++) {
            app.sendBroadcast(new Intent("PROCESS_RESPONSE").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("AudioRecorderResponse", codes[i]));
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(activity.getString(texts[i]), text.getText().toString());
        }
        // A code outside that set hides the panel.
        app.sendBroadcast(new Intent("PROCESS_RESPONSE").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("AudioRecorderResponse", 7));
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void imOkCancelsTheCrashAlertTellsTheContactsAndReturnsToMain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under this id so that the test can see it cancelled.
        notifications.notify(1234560, new Notification());
        EmergencyStateActivity activity = open("crash");

        // Back does not leave at once; it first asks for confirmation.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.emergency_state_exit_dialog_message), shadowOf(exit).getMessage());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // Main is started with CLEAR_TOP, so any activities above an existing Main are cleared.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Exiting queues three services, which are run here so their effects can be checked.
        Host.runServices(FalseAlarmService.class, SendPushService.class, SendSmsService.class);

        assertNull(shadowOf(notifications).getNotification(1234560));
        // The SMS and the push both carry the name stored in preferences. The push also carries
        // the iamok type, its category and the phone number from preferences.
        assertEquals("DorveNor: I'm fine, Ana",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        ParseTestSupport.awaitMain(() -> ParseTestSupport.sentPushes().contains(friendDevice));
        JSONObject push = PanicButtonTest.lastPushTo(friendDevice);
        assertEquals("iamok", push.getString("emergency_type"));
        assertEquals("NotificationIamOK", push.getString("category"));
        assertEquals("I'm fine, Ana", push.getString("alert"));
        assertEquals("+34600111222", push.getString("phone"));
    }
}
