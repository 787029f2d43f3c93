/*
 * Drives FirstTimeEmergencyContactsActivity under Robolectric against the local Parse Server.
 * signUp registers a contact user and then the main user, and saveContacts optionally stores
 * contacts before the activity opens. Each test then checks the activity's adapter through list,
 * the server rows through ParseTestSupport.serverContacts, and the copies pinned in the local
 * datastore. Picking a contact goes through PhoneBookProvider, registered under the contacts
 * authority, so the URI returned from the pick resolves to a known name and number.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dorvenor.alarm.EmergencyContact;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseTestSupport;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 5: the first-time emergency contacts, against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeEmergencyContactsActivityTest {
    private ParseUser user;
    private String friendPhone;

    /**
     * The contact user is signed up first with a fresh number, so later contacts can match a
     * registered account. user keeps the second sign-up, which owns every contact that
     * saveContacts builds.
     */
    @Before
    public void signUp() throws Exception {
        ParseTestSupport.grantInstallPermissions();
        // Registers PhoneBookProvider for the contacts authority, so the URI handed back from the
        // pick is answered inside the test.
        Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
        friendPhone = ParseTestSupport.uniquePhone();
        ParseTestSupport.signUpUser("Friend", friendPhone);
        user = ParseTestSupport.signUpUser("Ana", "+34600111222");
    }

    /**
     * Reads its arguments as name, number pairs: ("A","1","B","2") gives two contacts. An odd
     * count throws ArrayIndexOutOfBoundsException at i + 1. All contacts are saved in one batch,
     * before any activity opens.
     */
    private List<EmergencyContact> saveContacts(String... namesAndPhones) throws ParseException {
        List<EmergencyContact> contacts = new ArrayList<>();
        for (int i = 0; i < namesAndPhones.length; i += 2) {
            contacts.add(ParseTestSupport.emergencyContact(user, namesAndPhones[i], namesAndPhones[i + 1]));
        }
        ParseObject.saveAll(contacts);
        return contacts;
    }

    private static RecyclerView.Adapter list(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.contacts_recycler_view)).getAdapter();
    }

    @Test
    public void pickedContactIsSavedPinnedAndVerified() throws Exception {
        FirstTimeEmergencyContactsActivity activity =
                Robolectric.buildActivity(FirstTimeEmergencyContactsActivity.class).setup().get();

        activity.findViewById(R.id.add_contact_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned number has a space after its sixth character, so the test expects the
        // activity to match it to the signed-up number despite the different formatting.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(PhoneBookProvider.row("Friend", friendPhone.substring(0, 6) + " " + friendPhone.substring(6))));

        assertEquals(1, list(activity).getItemCount());
        // Waits until the server row for the picked number is active before checking the copy
        // pinned in the local datastore.
        ParseTestSupport.awaitMain(() -> ParseTestSupport.serverContacts(friendPhone).contains("\"active\":true"));
        List<EmergencyContact> pinned = EmergencyContact.getQuery().fromLocalDatastore().find();
        assertEquals("Friend", pinned.get(0).getName());
        assertTrue(pinned.get(0).isActive());

        shadowOf(activity).clickMenuItem(R.id.action_ok);
        assertEquals(Main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadDropsIncompleteContactsAndVerifiesTheRest() throws Exception {
        String incomplete = ParseTestSupport.uniquePhone(), stranger = ParseTestSupport.uniquePhone();
        // Saves three contacts: one with an empty name, one matching a registered user and one
        // matching none. The test expects the empty-named contact dropped from the list and
        // deleted from the server (empty results), the registered one activated and the other left
        // inactive.
        saveContacts("Friend", friendPhone, "", incomplete, "Stranger", stranger);

        Activity activity = Robolectric.buildActivity(FirstTimeEmergencyContactsActivity.class).setup().get();

        ParseTestSupport.awaitMain(() -> list(activity).getItemCount() == 2);
        ParseTestSupport.awaitMain(() -> ParseTestSupport.serverContacts(incomplete).equals("{\"results\":[]}")
                        && ParseTestSupport.serverContacts(friendPhone).contains("\"active\":true"));
        assertFalse(ParseTestSupport.serverContacts(stranger).contains("\"active\":true"));
    }

    @Test
    public void eleventhContactIsRefused() throws Exception {
        List<String> tenContacts = new ArrayList<>();
        // Ten pairs whose numbers differ only in the last digit, +34600000000 to +34600000009,
        // fill the list to ten.
        for (int i = 0; i < 10; i++) {
            tenContacts.add("Contact " + i);
            tenContacts.add("+3460000000" + i);
        }
        saveContacts(tenContacts.toArray(new String[0]));
        Activity activity = Robolectric.buildActivity(FirstTimeEmergencyContactsActivity.class).setup().get();
        ParseTestSupport.awaitMain(() -> list(activity).getItemCount() == 10);

        // With ten contacts loaded, pressing add must show the refusal dialog and start no pick
        // activity.
        activity.findViewById(R.id.add_contact_button).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.onlyThreeContactsBody), shadowOf(dialog).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
