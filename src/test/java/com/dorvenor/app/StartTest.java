/*
 * Builds the dispatch activity through its whole Robolectric start-up with no Parse user signed
 * in, then checks that the first activity it starts is the login screen and that it finishes
 * itself.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvenor.app.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher routes a start with nobody signed in to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithNoUserOpensLogin() {
        DorveNorDispatch dispatch = Robolectric.buildActivity(DorveNorDispatch.class).setup().get();

        // getNextStartedActivity removes and returns the earliest recorded start; if nothing was
        // started it is null and the next line fails with a NullPointerException instead of an
        // assertion.
        Intent next = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dispatch.isFinishing());
    }
}
