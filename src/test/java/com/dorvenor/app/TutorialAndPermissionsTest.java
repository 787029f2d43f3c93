/*
 * Drives the tutorial pager and the permissions screen. The tutorial is built either with the
 * dispatchSignup extra, when it goes on to the permissions screen, or without it, when finishing
 * closes it; the page dots are told apart by the drawable each background was created from. The
 * permissions screen is checked for the exact permissions it requests, for moving on to the first
 * emergency contacts once all are granted, and for opening Main when reached from the
 * missing-permission notification with every permission held.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorvenor.alarm.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 3 and 4: the tutorial and the permissions screen. */
@RunWith(RobolectricTestRunner.class)
public class TutorialAndPermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listed in the order the screen requests them, since assertArrayEquals also compares order;
     * the five entries match the five grant results passed later.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};

    /**
     * Builds the tutorial through setup; only a start from signup carries dispatchSignup set to
     * true.
     */
    private static Activity tutorial(boolean fromSignup) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerTutorialActivity.class);
        return Robolectric.buildActivity(ViewPagerTutorialActivity.class, fromSignup ? intent.putExtra("dispatchSignup", true) : intent)
                .setup().get();
    }

    /**
     * Resource id the view's background drawable was inflated from, which tells a selected dot
     * from an unselected one.
     */
    private static int dot(Activity tutorial, int id) {
        return shadowOf(tutorial.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Shows the last page and taps its button. */
    private static void finishOnLastPage(Activity tutorial) {
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        // Index 3 is the last of the four pages.
        pager.setCurrentItem(3);
        // Runs the queued page change, so the pager has its pages in place before the buttons are
        // read.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager also keeps neighbouring pages as children, so each must contain a finish
            // button (findViewById would return null otherwise), and only the visible one is
            // tapped.
            View button = pager.getChildAt(i).findViewById(R.id.button_finish_tutorial);
            if (button.getVisibility() == View.VISIBLE) {
                button.performClick();
            }
        }
    }

    @Test
    public void tutorialFromSignupGoesOnToThePermissions() {
        Activity tutorial = tutorial(true);
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Before any paging the first dot is selected; after moving to index 2 the third one is.
        assertEquals(R.drawable.tutorial_circle_selected, dot(tutorial, R.id.btn1));
        pager.setCurrentItem(2);
        assertEquals(R.drawable.tutorial_not_selected, dot(tutorial, R.id.btn1));
        assertEquals(R.drawable.tutorial_circle_selected, dot(tutorial, R.id.btn3));

        // getNextStartedActivity consumes each start, so the skip's intent is read here and the
        // finish below is checked on its own.
        tutorial.findViewById(R.id.button_skip_tutorial).performClick();
        Intent skipped = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), skipped.getComponent().getClassName());
        assertTrue(skipped.getBooleanExtra("fromTutorial", false));

        finishOnLastPage(tutorial);
        assertEquals(PermissionsActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tutorialFromTheDrawerJustCloses() {
        Activity tutorial = tutorial(false);
        finishOnLastPage(tutorial);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void permissionsAreAskedForThenTheFirstContactsOpen() {
        Activity permissions = Robolectric.buildActivity(PermissionsActivity.class,
                new Intent(app, PermissionsActivity.class).putExtra("fromTutorial", true)).setup().get();
        permissions.findViewById(R.id.button_grant_permissions).performClick();
        // One tap requests all five permissions at once.
        assertArrayEquals(PERMISSIONS, shadowOf(permissions).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Request code 1 with new int[5], five zeros, each equal to PERMISSION_GRANTED; the grant
        // just above keeps later permission checks in line with these results.
        permissions.onRequestPermissionsResult(1, PERMISSIONS, new int[5]);
        assertEquals(FirstTimeEmergencyContactsActivity.class.getName(),
                shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void theNoPermissionNotificationOpensThemAndOnceGrantedMainFollows() {
        // The notification is posted under id 1234563, and its content intent is read back from
        // the PendingIntent.
        PermissionUtils.showPermissionsNotification(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(notifications).getNotification(1234563).contentIntent).getSavedIntent();
        assertEquals(PermissionsActivity.class.getName(), open.getComponent().getClassName());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Started from the notification's intent, without fromTutorial, and with every permission
        // held, the screen moves on to Main during setup.
        Activity permissions = Robolectric.buildActivity(PermissionsActivity.class, open).setup().get();
        assertEquals(Main.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
    }
}
