/*
 * Runs the dispatch activity as a freshly signed-up user and checks which screen it opens. The
 * first test forces the just-logged-in flag off and expects the tutorial plus saved profile
 * fields. The second expects the permissions screen until every required permission is granted,
 * and then the main screen. Both tests share the preferences file opened in setup, which the
 * dispatcher both reads and writes.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;

import com.parse.ParseTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1 for a signed-in user, against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class DispatchSignedInTest {
    private SharedPreferences prefs;

    @Before
    public void signUp() throws Exception {
        ParseTestSupport.signUpUser("Eva", "+34600555666");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DorvenorPrefsFile", 0);
    }

    /**
     * Creates, starts and resumes a new dispatch activity, then returns the intent it launched.
     * Each call is a separate start, so the second test can compare the result before and after
     * granting.
     */
    private Intent dispatch() {
        return shadowOf(Robolectric.buildActivity(DorveNorDispatch.class).setup().get()).getNextStartedActivity();
    }

    @Test
    public void firstStartAfterLoginSavesProfileAndOpensTutorial() {
        // Setting the flag to false selects the first-start path. The last assertion checks that
        // the dispatcher then flips it to true.
        prefs.edit().putBoolean("isJustLogin", false).commit();

        Intent next = dispatch();

        assertEquals(ViewPagerTutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("dispatchSignup", false));
        assertEquals("Eva", prefs.getString("firstName", null));
        assertEquals("+34600555666", prefs.getString("celNumber", null));
        assertTrue(prefs.getBoolean("signedUpInParse", false));
        assertTrue(prefs.getBoolean("isJustLogin", false));
    }

    @Test
    public void laterStartOpensPermissionsUntilGrantedThenMain() {
        assertEquals(PermissionsActivity.class.getName(), dispatch().getComponent().getClassName());

        // All five permissions must be granted. The first dispatch above ran with none of them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        assertEquals(Main.class.getName(), dispatch().getComponent().getClassName());
    }
}
