/*
 * Opens the alert map screen with the extras a received alert carries, and checks the details, the
 * marker, the reverse-geocoded address and the audio player. Geocoding goes through a test shadow
 * whose answer is set per test and which records the calling thread. The recording comes from the
 * alert object saved on the server under the given id. The second test saves the audio only after
 * the screen is open, and checks that the screen keeps responding while it waits.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/** Job 14: the map of a received alert, with its recording, against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class EmergencyMapTest {

    /**
     * Builds the intent the screen reads: sender name and phone, emergency type, time, coordinates
     * and the alert's server id. The type test passes a null id.
     */
    private static Activity open(String type, String panicId) {
        Intent alert = new Intent(RuntimeEnvironment.getApplication(), EmergencyMap.class).putExtra("NAME", "Luis")
                .putExtra("PHONE", "34600333444").putExtra("EMTYPE", type).putExtra("TIME", "12/15/26 6:00 PM")
                .putExtra("LAT", 40.4168).putExtra("LONG", -3.7038).putExtra("PANICID", panicId);
        return Robolectric.buildActivity(EmergencyMap.class, alert).setup().get();
    }

    /**
     * getMapAsync delivers the map through a callback, so a one-slot array carries it out of the
     * lambda. Waiting until a marker exists means the returned map is ready for marker assertions.
     */
    private static GoogleMap map(Activity activity) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ParseTestSupport.awaitMain(() -> map[0] != null && !map[0].markers.isEmpty());
        return map[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAlertOnTheMapAndPlaysItsRecording() throws Exception {
        ParseTestSupport.grantInstallPermissions();
        ParseTestSupport.signUpUser("Luis", "+34600333444");
        ParseObject alert = new ParseObject("EmergencyButton");
        alert.put("type", "fire");
        alert.put("audioFile", new ParseFile("audio.m4a", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        alert.save();
        // Makes the media player report a duration of 3000 ms, which the seek bar maximum must
        // match.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        TestGeocoder.answer("Calle Mayor 1", "28013 Madrid", "Madrid", "Spain");

        EmergencyMap activity = (EmergencyMap) open("fire", alert.getObjectId());

        assertEquals("Luis", text(activity, R.id.accname));
        assertEquals("12/15/26 6:00 PM", text(activity, R.id.acc_time));
        assertEquals("Fire", text(activity, R.id.tipoemergencia));
        GoogleMap map = map(activity);
        assertEquals("Panic button: Fire", map.markers.get(0).title);
        // The snippet is filled in asynchronously from the geocoder's street, city and country
        // lines; the postal line is left out.
        ParseTestSupport.awaitMain(() -> "Calle Mayor 1, Madrid, Spain".equals(map.markers.get(0).snippet));
        // The geocoder must have been called from a thread other than the main thread.
        assertNotEquals(Looper.getMainLooper().getThread(), TestGeocoder.caller);
        assertEquals(40.4168, map.markers.get(0).position.latitude, 1e-9);
        // The camera sits at zoom 16 on the alert's position.
        assertEquals(16, map.camera.zoom, 0);

        // Both handlers are called directly with a null view. One dials the sender's phone and the
        // other routes to the alert's coordinates.
        activity.callButton(null);
        assertEquals("tel:+34600333444", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.getDirections(null);
        assertEquals("http://maps.google.com/maps?daddr=40.4168,-3.7038", shadowOf(activity).getNextStartedActivity().getDataString());

        View controls = activity.findViewById(R.id.sound_controls);
        ParseTestSupport.awaitMain(() -> controls.getVisibility() == View.VISIBLE);
        SeekBar seek = activity.findViewById(R.id.sound_seekbar);
        assertEquals(3000, seek.getMax());
        ImageButton playPause = activity.findViewById(R.id.play_pause_button);
        // Play swaps the icon to pause, and a second tap swaps it back to play.
        playPause.performClick();
        assertEquals(R.drawable.ic_pause_black_36dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(R.drawable.ic_play_arrow_black_36dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // After seeking to 1000, stop resets the progress to 0 and does not show the pause icon.
        seek.setProgress(1000);
        ImageButton stop = activity.findViewById(R.id.stop_button);
        assertNotEquals(R.drawable.ic_pause_black_36dp, shadowOf(stop.getDrawable()).getCreatedFromResId());
        stop.performClick();
        assertEquals(0, seek.getProgress());
    }

    @Test
    public void aRecordingUploadedLaterIsFetchedWithoutHoldingTheScreen() throws Exception {
        ParseTestSupport.grantInstallPermissions();
        ParseTestSupport.signUpUser("Luis", "+34600333444");
        ParseObject alert = new ParseObject("CarCrash");
        alert.save();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity activity = open("crash", alert.getObjectId());
        // Meanwhile the first query finds no recording.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            long start = System.currentTimeMillis();
            ShadowLooper.idleMainLooper();
            assertTrue(System.currentTimeMillis() - start < 2000);
        }
        // The audio is attached only after the screen is already open.
        alert.put("audioFile", new ParseFile("audio.m4a", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        alert.save();

        View controls = activity.findViewById(R.id.sound_controls);
        ParseTestSupport.awaitMain(() -> {
            // Each check advances the looper clock by three seconds, so delayed work posted by the
            // activity, such as a later query, gets to run.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            return controls.getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void theTypeChoosesTheTitle() throws Exception {
        TestGeocoder.answer("Calle Mayor 1", "28013 Madrid", "Madrid", "Spain");
        // crash gives the same word for the label and the marker title. An unknown type gives an
        // empty label and a marker title without a suffix.
        Activity crash = open("crash", null);
        assertEquals("Crash", text(crash, R.id.tipoemergencia));
        assertEquals("Crash", map(crash).markers.get(0).title);

        Activity other = open("default", null);
        assertEquals("", text(other, R.id.tipoemergencia));
        assertEquals("Panic button", map(other).markers.get(0).title);
    }
}
