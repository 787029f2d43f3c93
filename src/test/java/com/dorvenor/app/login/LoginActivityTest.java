/*
 * Exercises the login screen against a local Parse Server. One test switches to sign-up mode,
 * fills the form, picks Spain in the country-code screen and passes that screen's result back to
 * the login activity, then checks the saved user and that an installation with the phone reaches
 * the server. Another signs up a user, logs out and logs in through the form; a third leaves the
 * password empty. Both successful paths end in awaitDispatch.
 */
package com.dorvenor.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvenor.app.DorveNorDispatch;
import com.dorvenor.app.FlagsPhoneActivity;
import com.dorvenor.app.R;
import com.dorvenor.app.adapter.CountryListAdapter;
import com.parse.ParseInstallation;
import com.parse.ParseTestSupport;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Arrays;

/** Job 2: sign up and log in against the local Parse Server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    @Before
    public void openLogin() {
        // A new activity for every test, so field contents and started intents never carry over.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
    }

    /**
     * Waits for the first started activity, expects the dispatch screen, and requires isJustLogin
     * stored as false; the default of true makes a missing value fail.
     */
    private void awaitDispatch() throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the lambda keeps it in next
        // for the assertion below.
        ParseTestSupport.awaitMain(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(DorveNorDispatch.class.getName(), next[0].getComponent().getClassName());
        assertFalse(login.getSharedPreferences("DorvenorPrefsFile", 0).getBoolean("isJustLogin", true));
    }

    @Test
    public void signUpWithPickedCountryCode() throws Exception {
        login.findViewById(R.id.button_switch_mode).performClick();
        type(R.id.first_name, "Ana");
        type(R.id.last_name, "Ruiz");
        type(R.id.email, "ana" + System.nanoTime() + "@example.com");
        type(R.id.password, "secret");
        // Spaces and the dash are expected to be dropped: with the picked code 34 the stored phone
        // becomes +34600111222.
        type(R.id.phone, "600 111-222");

        login.findViewById(R.id.button_country_code).performClick();
        Intent pick = shadowOf(login).getNextStartedActivity();
        FlagsPhoneActivity flags = Robolectric.buildActivity(FlagsPhoneActivity.class, pick).setup().get();
        ListView countries = flags.findViewById(R.id.listView);
        // An entry may have a space after the comma.
        TextView us = new CountryListAdapter(flags, new String[]{"1, US"}).getView(0, null, countries)
                .findViewById(R.id.txtViewCountryName);
        // The one-entry adapter above, with a space after the comma, must still resolve US to its
        // country name.
        assertEquals("United States", us.getText().toString());
        // Position of the Spain entry in the country list; clicking it sets the activity result
        // read back below.
        int spain = Arrays.asList(flags.getResources().getStringArray(R.array.CountryCodes)).indexOf("34,ES");
        countries.performItemClick(null, spain, spain);
        // Hands that result to the login activity as if the picker had returned, under the intent
        // the picker was started with.
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, shadowOf(flags).getResultIntent());

        login.findViewById(R.id.button_submit).performClick();
        awaitDispatch();

        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("+34600111222", user.getString("phone"));
        assertEquals("Ana", user.getString("first_name"));
        assertEquals("Ruiz", user.getString("last_name"));
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // The installation stores the phone without the plus sign; the where clause is JSON,
        // URL-encoded for the query string.
        String where = URLEncoder.encode("{\"installationId\":\"" + installationId + "\",\"phone\":\"34600111222\"}", "UTF-8");
        // The query is repeated until the server returns an object for this installation and
        // phone.
        ParseTestSupport.awaitMain(() -> ParseTestSupport.fetchFromServer("/parse/installations?where=" + where).contains("objectId"));
    }

    @Test
    public void existingUserLogsIn() throws Exception {
        // Created through the test helper; the form below types the password secret, which this
        // user must have.
        ParseUser user = ParseTestSupport.signUpUser("Luis", "+34600333444");
        String email = user.getEmail();
        // Logging out leaves no current user, so the form's log-in does all the work.
        ParseUser.logOut();

        type(R.id.email, email);
        type(R.id.password, "secret");
        login.findViewById(R.id.button_submit).performClick();
        awaitDispatch();

        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        // Logging in also writes the user's phone, without the plus, to this device's
        // installation.
        assertEquals("34600333444", ParseInstallation.getCurrentInstallation().getString("phone"));
    }

    @Test
    public void emptyFieldIsRefused() {
        type(R.id.email, "ana@example.com");
        // The password stays empty, so submitting only shows a toast.
        login.findViewById(R.id.button_submit).performClick();

        assertEquals(login.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
