/*
 * Runs the trip list and trip details screens against a real Parse Server. Each test signs up a
 * fresh user and saves TripAnalytics objects tagged with a session uuid, which it also writes to
 * the app's preferences before opening a screen. The main test follows saved trips into the list's
 * rows, through a row's click intent into the details screen, and on to its map's markers and
 * coloured polylines. Other tests cover leaving before loading ends, a route whose point lacks a
 * speed, and a device with no trips.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 11: the trips of this device and the route of one, against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    /**
     * nanoTime makes the session id differ between runs, so trips left on the shared server by
     * earlier runs do not match this one.
     */
    private final String uuid = "session-" + System.nanoTime();

    @Before
    public void signUp() throws Exception {
        ParseTestSupport.grantInstallPermissions();
        // Runs before every test, so each starts with install permissions granted and a newly
        // signed-up user.
        ParseTestSupport.signUpUser("Ana", "+34600111222");
    }

    /**
     * A bare trip: only the session id and the distance in metres, with no length and no route
     * file.
     */
    private static ParseObject trip(String uuid, double metres) {
        ParseObject trip = new ParseObject("TripAnalytics");
        trip.put("sessionUUID", uuid);
        trip.put("distance", metres);
        return trip;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheLast15TripsNewestFirstAndOneOpensItsRoute() throws Exception {
        List<ParseObject> older = new ArrayList<>();
        // Fifteen older trips of this device plus one of another device; with the newest saved
        // later this device has sixteen, and the list is expected to show fifteen, leaving out the
        // other device's trip and one of the older ones.
        for (int i = 0; i < 15; i++) {
            older.add(trip(uuid, 500));
        }
        older.add(trip("another-device", 500));
        // All older trips are saved before the newest one, so the newest is created after every
        // one of them.
        ParseObject.saveAll(older);
        // Speeds in m/s; the points zigzag so that simplifying keeps them all.
        String points = "{\"points\":[{\"lat\":40.40,\"lng\":-3.70,\"speed\":0},{\"lat\":40.41,\"lng\":-3.68,\"speed\":7},"
                + "{\"lat\":40.42,\"lng\":-3.70,\"speed\":20},{\"lat\":40.43,\"lng\":-3.68,\"speed\":40}]}";
        // Saved first, so the trip below refers to a file already on the server.
        ParseFile route = new ParseFile("trip.json", points.getBytes());
        route.save();
        ParseObject newest = trip(uuid, 1234);
        newest.put("length", 95);
        newest.put("jsonData", route);
        newest.save();
        // commit writes the uuid synchronously, so it is in place before the list activity is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("DorvenorPrefsFile", 0).edit().putString("uuid", uuid).commit();

        Activity list = Robolectric.buildActivity(TripListActivity.class).setup().get();
        RecyclerView trips = list.findViewById(R.id.trip_recycler_view);
        // Loading finishes later, so the test waits until the adapter holds fifteen rows.
        ParseTestSupport.awaitMain(() -> trips.getAdapter().getItemCount() == 15);
        // Without measure and layout no rows are bound, and findViewHolderForAdapterPosition would
        // return null.
        trips.measure(0, 0);
        trips.layout(0, 0, 1000, 2000);
        View first = trips.findViewHolderForAdapterPosition(0).itemView;
        // 1234 metres shows as 1.2km, and a length of 95 seconds shows as 00:01:35.
        assertEquals("1.2km", text(first, R.id.trip_distance));
        assertEquals("00:01:35", text(first, R.id.trip_length));
        // The second row is an older trip saved without a length, shown as a dash.
        assertEquals("-", text(trips.findViewHolderForAdapterPosition(1).itemView, R.id.trip_length));

        first.performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        // The click's intent names the trip by its objectId in the tripId extra; the details
        // screen is built from that same intent.
        assertEquals(newest.getObjectId(), details.getStringExtra("tripId"));
        Activity trip = Robolectric.buildActivity(TripDetailsActivity.class, details).setup().get();
        // Waits until the max speed field has text, then reads all four fields.
        ParseTestSupport.awaitMain(() -> text(trip.getWindow().getDecorView(), R.id.max_speed_textview).length() > 0);
        assertEquals("1.2km", text(trip.getWindow().getDecorView(), R.id.distance_textview));
        assertEquals("00:01:35", text(trip.getWindow().getDecorView(), R.id.length_textview));
        // Speeds are multiplied by 3.6: the maximum 20 m/s gives 72.0km/h, and the average of 0, 7
        // and 20 is 9 m/s, giving 32.4km/h, so the last point's 40 m/s counts in neither.
        assertEquals("72.0km/h", text(trip.getWindow().getDecorView(), R.id.max_speed_textview));
        assertEquals("32.4km/h", text(trip.getWindow().getDecorView(), R.id.avg_speed_textview));

        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) trip.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ParseTestSupport.awaitMain(() -> map[0] != null);
        // The first marker, at the start, is azure; the second sits at the last point's latitude.
        assertEquals(BitmapDescriptorFactory.HUE_AZURE, map[0].markers.get(0).icon.hue, 0);
        assertEquals(40.43, map[0].markers.get(1).position.latitude, 1e-9);
        // The route reaches the last point; each segment is coloured by its starting speed.
        assertEquals(3, map[0].polylines.size());
        // Colours for the starting speeds 0, 7 and 20 m/s in order; a higher speed moves the
        // colour from pure green towards blue.
        assertEquals(Color.rgb(0, 255, 0), map[0].polylines.get(0).color);
        assertEquals(Color.rgb(0, 255, 129), map[0].polylines.get(1).color);
        assertEquals(Color.rgb(0, 143, 255), map[0].polylines.get(2).color);
        // The last segment ends on the fourth point, so simplifying lost none of the zigzag.
        assertEquals(40.43, map[0].polylines.get(2).points.get(1).latitude, 1e-9);
    }

    @Test
    public void leavingWhileTripsLoadCloseTheDialog() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DorvenorPrefsFile", 0).edit().putString("uuid", uuid).commit();
        // The activity is torn down straight after setup, before trips can arrive; its loading
        // dialog must not stay showing after destroy.
        Robolectric.buildActivity(TripListActivity.class).setup().pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRouteWithABrokenPointOnlyTellsSo() throws Exception {
        // The only point has a position but no speed, which the details screen is expected to
        // reject with its JSON error toast.
        ParseFile route = new ParseFile("trip.json", "{\"points\":[{\"lat\":40.40,\"lng\":-3.70}]}".getBytes());
        route.save();
        ParseObject broken = trip(uuid, 10);
        broken.put("jsonData", route);
        broken.save();
        Activity trip = Robolectric.buildActivity(TripDetailsActivity.class,
                new Intent().putExtra("tripId", broken.getObjectId())).setup().get();
        // The toast appears only after the trip and its file are fetched, so the test waits for
        // it.
        ParseTestSupport.awaitMain(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(trip.getString(R.string.trip_details_json_error_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTripsTheErrorShows() {
        // No uuid is written and no trips are saved, and the error view is checked straight after
        // setup without waiting.
        Activity list = Robolectric.buildActivity(TripListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.error_message).getVisibility());
    }
}
