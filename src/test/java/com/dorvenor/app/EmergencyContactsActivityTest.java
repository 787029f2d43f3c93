/*
 * Drives the emergency contacts screen against the server. The first tab lists the user's own
 * contacts: it syncs them from the server once, reads the local store afterwards, and offers
 * invite, delete and add-from-phonebook actions. The second tab lists the users who have the
 * current user as a contact. Setup signs up a user with a fresh phone number and registers a stub
 * contacts provider. The helpers fetch recycler views, and text views inside rows, by id.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvenor.alarm.EmergencyContact;
import com.parse.ParseObject;
import com.parse.ParseTestSupport;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 6 and 7: the two tabs of the emergency contacts screen, against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyContactsActivityTest {
    private ParseUser user;
    private String myPhone;

    @Before
    public void signUp() throws Exception {
        ParseTestSupport.grantInstallPermissions();
        // Registers the test provider under the contacts authority, so the picked-contact URI in
        // the add test resolves against it.
        Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
        // A fresh number per test keeps server rows from other tests out of phone-based lookups
        // such as the who-has-me query.
        myPhone = ParseTestSupport.uniquePhone();
        user = ParseTestSupport.signUpUser("Ana", myPhone);
    }

    private static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /**
     * Throws NullPointerException if the row at that position has no view holder, for instance
     * when it is not laid out.
     */
    private static TextView row(RecyclerView list, int position, int id) {
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void myContactsSyncFirstThenLoadLocallyAndDeleteAndInvite() throws Exception {
        String friend = ParseTestSupport.uniquePhone(), stranger = ParseTestSupport.uniquePhone();
        ParseObject.saveAll(Arrays.asList(ParseTestSupport.emergencyContact(user, "Friend", friend), ParseTestSupport.emergencyContact(user, "Stranger", stranger)));

        Activity first = Robolectric.buildActivity(EmergencyContactsActivity.class).setup().get();
        // The first open fetches both saved contacts from the server and then clears
        // recentlyUpdated. The read defaults to true, so a missing key also fails the assertion.
        ParseTestSupport.awaitMain(() -> list(first, R.id.contacts_recycler_view).getAdapter().getItemCount() == 2);
        assertFalse(first.getSharedPreferences("DorvenorPrefsFile", 0).getBoolean("recentlyUpdated", true));

        // A contact added on the server meanwhile is not listed: the next view reads the local store.
        ParseTestSupport.emergencyContact(user, "Added elsewhere", ParseTestSupport.uniquePhone()).save();
        Activity later = Robolectric.buildActivity(EmergencyContactsActivity.class).setup().get();
        RecyclerView contacts = list(later, R.id.contacts_recycler_view);
        // Still two rows, which shows that this second open read the local copy rather than the
        // server.
        ParseTestSupport.awaitMain(() -> contacts.getAdapter().getItemCount() == 2);

        // Row order is not fixed, so the stranger's row is found by its number: if row 0 shows
        // that number the index is 0, otherwise 1.
        int strangerRow = row(contacts, 0, R.id.contact_number).getText().toString().equals(stranger) ? 0 : 1;
        View invite = contacts.findViewHolderForAdapterPosition(strangerRow).itemView.findViewById(R.id.invite_button);
        // The invite button is visible for this number, which belongs to no signed-up user.
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("sms", sms.getData().getScheme());
        assertEquals(stranger, sms.getData().getSchemeSpecificPart());
        // Invite opens an sms: URI addressed to the number, with the app's invite string as the
        // message body.
        assertEquals(later.getString(R.string.get_dorvenor_sms), sms.getStringExtra("sms_body"));

        contacts.findViewHolderForAdapterPosition(strangerRow).itemView.findViewById(R.id.delete_button).performClick();
        // Deleting drops the row at once and keeps the friend in the local store. It later removes
        // the stranger from the server, where a lookup without an objectId means the row is gone.
        assertEquals(1, contacts.getAdapter().getItemCount());
        assertEquals(1, EmergencyContact.getQuery().fromLocalDatastore().whereEqualTo("phone", friend).count());
        ParseTestSupport.awaitMain(() -> !ParseTestSupport.serverContacts(stranger).contains("objectId"));
    }

    @Test
    public void pickedNumbersKeepOnlyDigitsAndPlus() {
        // normalizePhone keeps digits and a plus sign, and stripNonDigits keeps digits only. The
        // literal text null contains no digits, so it yields an empty string.
        assertEquals("+15550109999", new MyEmergencyContactsFragment().normalizePhone("+1 (555) 010-9999"));
        assertEquals("", new FirstTimeEmergencyContactsActivity().stripNonDigits("null"));
    }

    @Test
    public void addAsksForContactsPermissionThenPicksAndSaves() throws Exception {
        Activity activity = Robolectric.buildActivity(EmergencyContactsActivity.class).setup().get();

        activity.findViewById(R.id.add_contact_button).performClick();
        // The first tap only asks for READ_CONTACTS. Once that is granted, the same tap starts the
        // picker.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(R.id.add_contact_button).performClick();

        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        String friend = ParseTestSupport.uniquePhone();
        // Returns a picked row from the test provider. The activity reads the number from it,
        // lists one contact and saves that contact to the server.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneBookProvider.row("Friend", friend)));

        assertEquals(1, list(activity, R.id.contacts_recycler_view).getAdapter().getItemCount());
        ParseTestSupport.awaitMain(() -> ParseTestSupport.serverContacts(friend).contains("objectId"));
    }

    @Test
    public void whoHasMeListsTheUsersWithMyPhone() throws Exception {
        // Builds the reverse link as another user who lists this user's phone, then logs back in
        // with the password used at sign-up.
        ParseUser.logOut();
        ParseUser other = ParseTestSupport.signUpUser("Luis", ParseTestSupport.uniquePhone());
        ParseTestSupport.emergencyContact(other, "Ana", myPhone).save();
        ParseUser.logOut();
        ParseUser.logIn(user.getUsername(), "secret");

        Activity activity = Robolectric.buildActivity(EmergencyContactsActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView whoHasMe = list(activity, R.id.contacts_me_recycler_view);
        ParseTestSupport.awaitMain(() -> whoHasMe.getAdapter().getItemCount() == 1);
        // The row shows the other user's full name and their own phone, not the number they saved
        // for this user.
        assertEquals("Luis Test", row(whoHasMe, 0, R.id.contact_name).getText().toString());
        assertEquals(other.getString("phone"), row(whoHasMe, 0, R.id.contact_number).getText().toString());
    }

    @Test
    public void whoHasMeOfflineShowsTheToast() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen treat the device as offline, so it shows the
        // toast and leaves the who-has-me list empty.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity activity = Robolectric.buildActivity(EmergencyContactsActivity.class).setup().get();

        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(activity, R.id.contacts_me_recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void tabsAreMyContactsThenWhoHasMe() {
        Activity activity = Robolectric.buildActivity(EmergencyContactsActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);

        // The tab layout's first child is the strip that holds one view per tab, in pager order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(activity.getString(R.string.tab_my_contact), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.tab_me_contact), ((TextView) tabs.getChildAt(1)).getText().toString());
        // Titles on the red bars are light.
        ArrayList<View> titles = new ArrayList<>();
        // Collects the toolbar title and adds the first tab. A luminance above 0.5 means a light
        // color. The size check proves the toolbar title was actually found, so the loop did not
        // pass on a single view.
        activity.findViewById(R.id.toolbar).findViewsWithText(titles, activity.getString(R.string.contacts), View.FIND_VIEWS_WITH_TEXT);
        titles.add(tabs.getChildAt(0));
        for (View title : titles) {
            assertTrue(ColorUtils.calculateLuminance(((TextView) title).getCurrentTextColor()) > 0.5);
        }
        assertEquals(2, titles.size());
        // Tapping the second tab moves the pager to page 1.
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
    }
}
