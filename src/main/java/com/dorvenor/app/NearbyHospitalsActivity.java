/*
 * Lists hospitals near the device, nearest first. Each onResume and each swipe-to-refresh calls
 * loadHospitals, which either shows a no-internet message or runs FetchHospitalsTask. In the
 * background the task takes the most accurate last known location, queries the Places nearby
 * search, parses the places and sets each one's distance from that location. Back on the UI thread
 * it sorts them, updates the adapter and the error label, and stops the refresh spinner.
 */
package com.dorvenor.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dorvenor.alarm.PlaceParser;
import com.dorvenor.alarm.UrlFetcher;
import com.dorvenor.app.adapter.HospitalListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * NearbyHospitalsActivity
 *
 * Provides a list of nearby hospitals ordered by distance.
 *
 * Uses Google Places API.
 */
public class NearbyHospitalsActivity extends android.support.v7.app.AppCompatActivity {
    private final String TAG = "NearbyHospitals";
    private RecyclerView hospitalsRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private HospitalListAdapter hospitalsAdapter;
    private TextView errorLabel;
    private SwipeRefreshLayout refreshLayout;
    private LocationManager locationManager;
    private Toolbar toolbar;

    /**
     * Configure the activity views
     */
    private void setupViews() {
        errorLabel = (TextView) findViewById(R.id.error_label);
        hospitalsRecycler = (RecyclerView) findViewById(R.id.hospital_recycler_view);
        hospitalsRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        hospitalsRecycler.setLayoutManager(layoutManager);
        hospitalsAdapter = new HospitalListAdapter(new ArrayList<NearbyPlace>());
        hospitalsRecycler.setAdapter(hospitalsAdapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.hospital_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHospitals();
            }
        });
    }

    /**
     * Fetches the nearby hospitals in the background and fills the RecyclerView with them.
     */
    private class FetchHospitalsTask extends AsyncTask<Void, Void, List<NearbyPlace>> {
        private final String apiKey = "YOUR_GOOGLE_PLACES_API_KEY";
        private final String placeType = "hospital";

        @Override
        protected List<NearbyPlace> doInBackground(Void... params) {
            return fetchHospitals(params);
        }

        /**
         * Returns an empty list without any network call when no enabled provider has a last known
         * location; showHospitals then reports that no hospitals are around.
         */
        protected List<NearbyPlace> fetchHospitals(Void[] params) {
            Location location = getLastKnownLocation();
            if (location == null) {
                return new ArrayList<NearbyPlace>();
            }
            String latLng = String.valueOf(location.getLatitude()) + "," +
                    String.valueOf(location.getLongitude());
            // Searches a 15000-metre radius around the "lat,lng" string, restricted to the
            // hospital place type.
            String endPoint = getString(R.string.maps_api_url) + "place/nearbysearch/json?key=" + apiKey
                    + "&location=" + latLng + "&radius=15000&types=" + placeType;

            String response = UrlFetcher.downloadText(endPoint);

            List<NearbyPlace> hospitals = PlaceParser.parsePlaces(response);

            for (NearbyPlace hospital : hospitals) {
                // Distances are measured from the same location used for the query, and the sort
                // in showHospitals depends on them.
                hospital.updateDistance(location);
            }
            return hospitals;
        }

        @Override
        protected void onPostExecute(List<NearbyPlace> hospitals) {
            showHospitals(hospitals);
        }

        /**
         * Runs on the UI thread through onPostExecute. It hides the loading circle, shows or hides
         * the empty message, sorts the list in place, and hands it to the adapter.
         */
        protected void showHospitals(List<NearbyPlace> hospitals) {
            findViewById(R.id.loading_circle).setVisibility(View.GONE);
            if (hospitals.size() == 0) {
                errorLabel.setVisibility(View.VISIBLE);
                errorLabel.setText(getText(R.string.no_hospitals_around));
            } else {
                errorLabel.setVisibility(View.GONE);
            }
            // The comparator returns 1 when the first place is farther and -1 otherwise, never 0.
            // For 2.0 km against 5.0 km, 2.0 > 5.0 is false, which gives 0 and then -1, so 2.0 km
            // sorts first.
            Collections.sort(hospitals, new Comparator<NearbyPlace>() {
                @Override
                public int compare(NearbyPlace firstItem, NearbyPlace secondItem) {
                    // nearest first
                    return (firstItem.getDistanceKm() > secondItem.getDistanceKm() ? 1 : 0) == 0 ? -1 : 1;
                }
            });

            refreshLayout.setRefreshing(false);
            hospitalsAdapter.setHospitals(hospitals);
            hospitalsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Offline, it shows the message and clears both the loading circle and the refresh spinner,
     * because no task will run to do so.
     */
    private void loadHospitals() {
        if (isNetworkAvailable()) {
            FetchHospitalsTask fetchHospitalsTask = new FetchHospitalsTask();
            fetchHospitalsTask.execute();
        } else {
            errorLabel.setVisibility(View.VISIBLE);
            errorLabel.setText(getText(R.string.no_internet));
            findViewById(R.id.loading_circle).setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Get the most accurate last known location, to calculate the distance to each hospital.
     *
     * @return last known {@link Location}
     */
    private Location getLastKnownLocation() {
        // Among enabled providers that have a fix, keeps the one with the smallest accuracy
        // radius; returns null when none has a fix.
        Location bestLocation = null;
        locationManager = (LocationManager) this.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_hospitals);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.nearby_hospitals);
            getSupportActionBar().show();
        }
        setupViews();
    }

    /**
     * Stops the spinner so it is not left running when the screen is left mid-refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate only sets up the views, so this call also makes the first load; reloading on
        // every resume uses the current location each time.
        loadHospitals();
    }
}
