/*
 * Checks NearbyHospitalsActivity. openAt plants a GPS fix in the shadow LocationManager before
 * building the activity. The tests wait for the list or error label to fill, then lay the list out
 * and read its rows through row. The directions click is checked against a geo intent that a
 * registered resolve entry makes resolvable, and PlaceParser is checked directly on two search
 * answers.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvenor.alarm.PlaceParser;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the hospitals near the last fix, from the Maps web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NearbyHospitalsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The provider is enabled and the fix simulated before the activity is built, so the fix is
     * already the last known location when the activity asks for it.
     */
    private Activity openAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        return Robolectric.buildActivity(NearbyHospitalsActivity.class).setup().get();
    }

    /**
     * Works only after the list is laid out. findViewHolderForAdapterPosition returns null for a
     * position with no bound view, which makes this throw NullPointerException.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheHospitalsAroundNearestFirst() throws Exception {
        // With kphEnabled off, the test expects distances in miles, as in "1.7 mi.".
        app.getSharedPreferences("DorvenorPrefsFile", 0).edit().putBoolean("kphEnabled", false).commit();
        Activity activity = openAt(40.4168, -3.7038);
        RecyclerView list = activity.findViewById(R.id.hospital_recycler_view);
        ParseTestSupport.awaitMain(() -> list.getAdapter().getItemCount() == 4);
        // Measuring and laying the list out at 1000 by 2000 pixels binds view holders for all four
        // rows, so row can read them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        assertEquals("Hospital Gregorio Maranon", row(list, 0, R.id.hospital_name));
        assertEquals("1.7 mi.", row(list, 0, R.id.hospital_distance));
        for (int i = 1; i < 4; i++) {
            // Takes the number before the space, e.g. 1.7 from "1.7 mi.", and requires each row to
            // be no farther than the next.
            assertTrue(Double.parseDouble(row(list, i - 1, R.id.hospital_distance).split(" ")[0])
                    <= Double.parseDouble(row(list, i, R.id.hospital_distance).split(" ")[0]));
        }

        Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=40.4187,-3.6712(Hospital Gregorio Maranon)"));
        // Registers an app for exactly this geo URI so the intent resolves. The click must then
        // start an activity with this same data, built from the first hospital's coordinates and
        // name.
        ResolveInfo mapsApp = new ResolveInfo();
        mapsApp.activityInfo = new ActivityInfo();
        mapsApp.activityInfo.packageName = mapsApp.activityInfo.name = "maps";
        mapsApp.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(directions, mapsApp);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.directions_button).performClick();
        assertEquals(directions.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void showsWhyNoneAreListed() throws Exception {
        // With no simulated fix at all, the activity is expected to show the no-hospitals message.
        TextView noFix = Robolectric.buildActivity(NearbyHospitalsActivity.class).setup().get().findViewById(R.id.error_label);
        ParseTestSupport.awaitMain(() -> noFix.getText().length() > 0);
        assertEquals(app.getString(R.string.no_hospitals_around), noFix.getText().toString());

        // A fix at 0,0 is expected to give the same message.
        TextView error = openAt(0, 0).findViewById(R.id.error_label);
        ParseTestSupport.awaitMain(() -> error.getText().length() > 0);
        assertEquals(app.getString(R.string.no_hospitals_around), error.getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared last because the change stays for the rest of this test. Here the
        // no-internet message is checked at once, without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TextView offline = openAt(40.4168, -3.7038).findViewById(R.id.error_label);
        assertEquals(app.getString(R.string.no_internet), offline.getText().toString());
    }

    @Test
    public void placesAreReadFromTheSearchAnswer() {
        assertTrue(PlaceParser.parsePlaces("{\"results\":[]}").isEmpty());
        // One result without geometry makes the whole parse return null, rather than a shorter
        // list.
        assertNull(PlaceParser.parsePlaces("{\"results\":[{\"name\":\"A\",\"geometry\":{\"location\":{\"lat\":1,\"lng\":2}}},{\"name\":\"B\"}]}"));
    }
}
