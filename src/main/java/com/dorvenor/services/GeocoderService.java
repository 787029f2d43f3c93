package com.dorvenor.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.dorvenor.app.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Asynchronous service that perform geocoding
 */
public class GeocoderService extends IntentService {

    /**
     * Always equals "GeocoderService" for this class.
     */
    private final String tag = getClass().getSimpleName();

    // Store information to return to the receiver
    private ResultReceiver resultReceiver;

    /**
     * Service configuration
     */
    public GeocoderService() {
        super("GeocoderService");
    }

    /**
     * It returns the location address lines, or the error message in the first one
     */
    private void deliverResult(int resultCode, String address1, String address2) {

        // Code 0 carries two address lines. Code 1 carries the error message in the first key with
        // null in the second.
        Bundle bundle = new Bundle();
        bundle.putString("com.dorvenor.app.RESULT_DATA_KEY", address1);
        bundle.putString("com.dorvenor.app.RESULT_DATA_KEY2", address2);
        resultReceiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // To perform the geocoding
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // Stays empty only if no exception was caught, which decides which message is reported
        // later.
        String errorMessage = "";

        // Get the result receiver
        resultReceiver = intent.getParcelableExtra("com.dorvenor.app.RECEIVER");

        // Without a receiver there is no way to report anything, so the request only logs.
        if (resultReceiver == null) {
            Log.e(tag, getString(R.string.geocoder_no_receiver));
            return;
        }

        // It get the location to be parsed
        Location location = intent.getParcelableExtra("com.dorvenor.app.LOCATION_DATA_EXTRA");

        // It double-checks the validity of the location data.
        if (location == null) {
            errorMessage = getString(R.string.geocoder_no_location_data);
            Log.e(tag, errorMessage);
            deliverResult(1, errorMessage, null);
            return;
        }

        // List to hold the set of addresses returned from location or name.
        List<Address> addresses = null;

        // Asks for at most one address.
        try {
            // It gets the address based on location
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // It only returns 1 address
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.geocoder_service_not_available);
            Log.e(tag, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = getString(R.string.geocoder_invalid_lat_long_used);
            Log.e(tag, errorMessage + " " +
                    "Latitude: " + location.getLatitude() +
                    ", Longitude: " + location.getLongitude(), illegalArgumentException);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // Keeps the message from a caught exception and falls back to "no address found" only
            // when none occurred.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.geocoder_no_address_found);
                Log.e(tag, errorMessage);
            }
            deliverResult(1, errorMessage, null);

        } else {
            // It returns the street address
            Address address = addresses.get(0);

            // The second line may be null when the address has a single line.
            deliverResult(0,
                    address.getAddressLine(0), address.getAddressLine(1));
        }
    }
}
