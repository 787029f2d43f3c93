/*
 * Stands in for Android's Geocoder under Robolectric. A test calls answer to set the single
 * address that every reverse lookup returns, and each lookup records the thread it ran on. Both
 * fields are static, so every Geocoder instance shares them and they keep their values until
 * reassigned.
 */
package com.dorvenor.app;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Android's Geocoder for tests: answers with the addresses a test gives it. */
@Implements(Geocoder.class)
public class TestGeocoder {
    /**
     * Returned as it is by getFromLocation, whatever maxResults asks for; it starts empty.
     */
    public static List<Address> addresses = new ArrayList<>();
    /**
     * Null until the first lookup, then the thread of the latest one.
     */
    public static Thread caller;

    public static void answer(String line0, String line1, String locality, String country) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line0);
        address.setAddressLine(1, line1);
        address.setLocality(locality);
        address.setCountryName(country);
        // Replaces the list instead of clearing it, so a list already handed out by an earlier
        // lookup keeps its old address.
        addresses = new ArrayList<>();
        addresses.add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Bounds are inclusive, so a latitude of exactly 90 or a longitude of exactly -180 is
        // accepted; only values past them throw.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("latitude or longitude out of range");
        }
        caller = Thread.currentThread();
        return addresses;
    }
}
