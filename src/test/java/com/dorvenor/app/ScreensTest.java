package com.dorvenor.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.dorvenor.app.login.LoginActivity;
import com.parse.ParseTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Every activity of the manifest opens with the extras its code reads, so a missing view or
 * resource fails the build.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void signIn() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        ParseTestSupport.becomeLocalUser("ana@example.com", "Ana", "Ruiz", "+34600111222");
        RuntimeEnvironment.getApplication().getSharedPreferences("DorvenorPrefsFile", 0).edit()
                .putString("firstName", "Ana").putString("lastName", "Ruiz").putString("mail", "ana@example.com")
                .commit();
    }

    private View open(Class<? extends Activity> screen, Intent intent, int viewId) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View view = activity.findViewById(viewId);
        assertNotNull(screen.getSimpleName() + " lacks its view", view);
        return view;
    }

    @Test
    public void everyScreenOpens() {
        open(LoginActivity.class, new Intent(), R.id.button_submit);
        open(FlagsPhoneActivity.class, new Intent(), R.id.listView);
        open(ViewPagerTutorialActivity.class, new Intent().putExtra("dispatchSignup", true), R.id.viewPager);
        open(PermissionsActivity.class, new Intent().putExtra("fromTutorial", true), R.id.button_grant_permissions);
        open(FirstTimeEmergencyContactsActivity.class, new Intent(), R.id.add_contact_button);
        open(Main.class, new Intent(), R.id.button_drive);
        open(EmergencyContactsActivity.class, new Intent(), R.id.add_contact_button);
        open(EmergencyStateActivity.class, new Intent().putExtra("type", "hospital"), R.id.call_button);
        open(EmergencyMap.class, new Intent().putExtra("NAME", "Luis").putExtra("PHONE", "34600333444")
                .putExtra("EMTYPE", "fire").putExtra("TIME", "12/15/26 6:00 PM").putExtra("LAT", 40.4)
                .putExtra("LONG", -3.7).putExtra("PANICID", "abc123"), R.id.sound_controls);
        open(NearbyHospitalsActivity.class, new Intent(), R.id.hospital_recycler_view);
        open(TripListActivity.class, new Intent(), R.id.trip_recycler_view);
        open(TripDetailsActivity.class, new Intent().putExtra("tripId", "trip1"), R.id.distance_textview);
        assertTrue(open(NotificationList.class, new Intent(), R.id.no_notifications).isShown());
    }
}
