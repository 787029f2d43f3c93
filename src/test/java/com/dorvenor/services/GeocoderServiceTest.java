/*
 * Robolectric tests that start GeocoderService with a ResultReceiver and, optionally, a location,
 * run it through Host, and check the result code and the two text keys it sends back. TestGeocoder
 * is installed as a shadow, so its static answer or address list decides what the geocoder
 * returns. geocode() stores the receiver's code and bundle in fields that the assertions read
 * afterwards.
 */
package com.dorvenor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorvenor.app.Host;
import com.dorvenor.app.R;
import com.dorvenor.app.TestGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Job 19: the address of a location, or why there is none, sent to the receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class GeocoderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int code;
    private Bundle result;

    private void geocode(Double latitude, double longitude) throws Exception {
        // With a null handler, the receiver runs onReceiveResult directly on whatever thread sends
        // the result.
        Intent intent = new Intent(app, GeocoderService.class).putExtra("com.dorvenor.app.RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code = resultCode;
                result = resultData;
            }
        });
        // A null latitude leaves the location extra out entirely, which is the no-location-data
        // case.
        if (latitude != null) {
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            intent.putExtra("com.dorvenor.app.LOCATION_DATA_EXTRA", location);
        }
        app.startService(intent);
        Host.runServices(GeocoderService.class);
        ShadowLooper.idleMainLooper();
    }

    private void assertError(int message) {
        // Failures come back with code 1 and the reason's text in the first key, while the second
        // key stays null.
        assertEquals(1, code);
        assertEquals(app.getString(message), result.getString("com.dorvenor.app.RESULT_DATA_KEY"));
        assertNull(result.getString("com.dorvenor.app.RESULT_DATA_KEY2"));
    }

    @Test
    public void sendsTheAddressLines() throws Exception {
        TestGeocoder.answer("Calle Mayor 1", "28013 Madrid", "Madrid", "Spain");
        geocode(40.4168, -3.7038);

        // Success is code 0, with the first two address lines in the two keys.
        assertEquals(0, code);
        assertEquals("Calle Mayor 1", result.getString("com.dorvenor.app.RESULT_DATA_KEY"));
        assertEquals("28013 Madrid", result.getString("com.dorvenor.app.RESULT_DATA_KEY2"));
    }

    @Test
    public void sendsWhyThereIsNoAddress() throws Exception {
        // An empty address list makes a valid location yield no-address-found.
        TestGeocoder.addresses = new ArrayList<>();
        geocode(null, 0);
        assertError(R.string.geocoder_no_location_data);

        geocode(40.4168, -3.7038);
        assertError(R.string.geocoder_no_address_found);

        // 100 is outside the -90 to 90 latitude range, so it is reported as invalid.
        geocode(100.0, -3.7038);
        assertError(R.string.geocoder_invalid_lat_long_used);
    }
}
