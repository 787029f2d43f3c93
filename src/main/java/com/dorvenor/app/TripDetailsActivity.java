/*
 * Shows one stored trip: its distance and duration, the route on a Google Map coloured by speed,
 * and the average and maximum speeds. onCreate reads the unit preference and the trip id, then
 * asks for the map; once the map is ready, loadTrip fetches the TripAnalytics object and fills the
 * distance and length fields. It then downloads the attached JSON file. drawRoute places start and
 * end markers, and RouteDrawTask parses and simplifies the points off the UI thread before drawing
 * one coloured segment per pair of points and setting the speed fields. Each later resume repeats
 * this fetch.
 */
package com.dorvenor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dorvenor.alarm.TimeFormat;
import com.dorvenor.geometry.ElevatedPoint;
import com.dorvenor.geometry.PolylineUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the details of a specific trip. Map of route, as well as textviews with information about the specific trip.
 */
public class TripDetailsActivity extends android.support.v7.app.AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap map;

    private Toolbar toolbar;
    private ParseObject trip;
    /**
     * True shows km and km/h, false shows miles and mph; the default when unset is true.
     */
    private boolean kphEnabled;

    private final String tag = getClass().getSimpleName();
    private String tripId;

    private TextView distanceTextView;
    private TextView lengthTextView;
    private TextView avgSpeedTextView;
    private TextView maxSpeedTextView;
    private TextView maxGradeTextView;
    private TextView minGradeTextView;

    /**
     * Passed as the second argument to PolylineUtils.simplifyWithElevation when the route is
     * reduced.
     */
    private final double smoothingThreshold = 20.0;

    /**
     * Passed to the simplifier as its third argument; in the m/s units used here it equals 10 km/h
     * (2.7778 × 3.6).
     */
    private final float minimumSpeed = 2.7778f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trip_details);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.title_trip_details);
            getSupportActionBar().show();
        }

        final SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
        kphEnabled = prefs.getBoolean("kphEnabled", true);
        tripId = getIntent().getStringExtra("tripId");

        minGradeTextView = (TextView) findViewById(R.id.min_grad);
        maxGradeTextView = (TextView) findViewById(R.id.max_grad);

        // Legend ends match speedToColor's scale, which runs from 0 up to 27.7778 m/s, that is 100
        // km/h or about 60 mph.
        minGradeTextView.setText(kphEnabled ? "0km/h" : "0mph");
        maxGradeTextView.setText(kphEnabled ? "> 100km/h" : "> 60mph");

        distanceTextView = (TextView) findViewById(R.id.distance_textview);
        lengthTextView = (TextView) findViewById(R.id.length_textview);
        avgSpeedTextView = (TextView) findViewById(R.id.avg_speed_textview);
        maxSpeedTextView = (TextView) findViewById(R.id.max_speed_textview);

        MapFragment mapFragment = (MapFragment)getFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called back later, and that is where the first trip load starts.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap thisMap) {
        this.map = thisMap;
        // The route is drawn on the map, so the first load waits for it.
        loadTrip();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume once the map is ready, so the trip is fetched again each time the
        // screen comes back to the foreground.
        if (map != null) {
            loadTrip();
        }
    }

    private void loadTrip() {
        // The trip id is read again from the intent on each load.
        String currentId = getIntent().getStringExtra("tripId");
        if (!currentId.equals(tripId))
            tripId = currentId;

        final ParseQuery<ParseObject> query = ParseQuery.getQuery("TripAnalytics");
        query.getInBackground(tripId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    trip = parseObject;

                    // Distance is stored in metres: 5000 shows as "5.0km", or 5000 / 1000 / 1.609
                    // ≈ "3.1mi".
                    distanceTextView.setText(kphEnabled ? String.format("%.1fkm", trip.getNumber("distance").floatValue() / 1000)
                            : String.format("%.1fmi", trip.getNumber("distance").floatValue() / 1000 / 1.609));
                    // A trip without a "length" field shows "-" instead of a duration.
                    lengthTextView.setText(trip.has("length") ? TimeFormat.formatDuration(trip.getNumber("length").longValue()) : "-");

                    // The route points live in a separate file; without it, only the text fields
                    // are filled.
                    if (trip.has("jsonData")) {
                        ParseFile jsonDataFile = trip.getParseFile("jsonData");
                        jsonDataFile.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] data, ParseException e) {
                                if (e == null) {
                                    drawRoute(data);
                                } else {
                                    Log.e(tag, e.getMessage());
                                    Toast.makeText(TripDetailsActivity.this, R.string.trip_details_error_downloading_file_toast, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(TripDetailsActivity.this, R.string.trip_details_file_not_found_toast, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(TripDetailsActivity.this, R.string.trip_details_error_downloading_parseobject_toast, Toast.LENGTH_LONG).show();
                    Log.e(tag, e.getMessage());
                }
            }
        });
    }

    /**
     * Draws the route on the map.
     */
    private void drawRoute(byte[] contents) {
        try {
            JSONObject object = new JSONObject(new String(contents));
            JSONArray jArray = object.getJSONArray("points");
            // An empty "points" array makes getJSONObject(0) throw, which lands in the JSON error
            // toast below.
            JSONObject first = jArray.getJSONObject(0);
            JSONObject last = jArray.getJSONObject(jArray.length()-1);

            // Azure marks the first recorded point and red the last.
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(first.getDouble("lat"), first.getDouble("lng")))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(last.getDouble("lat"), last.getDouble("lng")))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            // The camera jumps to the start point at zoom level 15; the route itself is drawn
            // later by the task.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(first.getDouble("lat"), first.getDouble("lng")), 15));

            // Parsing every point and simplifying the route run on a background thread; only the
            // drawing returns to the UI thread.
            new RouteDrawTask(jArray).execute();

        } catch (JSONException jsonEx) {
            Log.e(tag, jsonEx.getMessage());
            Toast.makeText(this, R.string.trip_details_json_error_toast, Toast.LENGTH_LONG).show();
        }
    }

    private class RouteDrawTask extends AsyncTask<Void, Void, List<ElevatedPoint>> {
        private JSONArray points;

        public RouteDrawTask(JSONArray points) {
            this.points = points;
        }

        /**
         * Maps a speed in m/s to a color; 27.7778 m/s (100 km/h) is the top of the scale.
         */
        private int speedToColor(float speed) {
            // Half of the 27.7778 m/s cap, about 13.8889 m/s, splits the scale into two ramps.
            float halfMax  = (27.7778f - 0f) / 2;

            if (speed > 27.7778f)
                speed = 27.7778f;
            else if (speed < 0f)
                speed = 0f;

            int r = 0, g = 0, b = 0;
            // Below half, green stays 255 and blue rises: 6.94 m/s gives b = round(6.94 / 13.8889
            // × 255) = 127, so rgb(0,255,127). Above half, blue stays 255 and green falls to 0 at
            // the cap, so 0 m/s is pure green and 27.7778 m/s or more is pure blue.
            if (speed < halfMax) {
                r = 0;
                g = 255;
                b = Math.round((speed - 0) / (halfMax - 0) * 255);
            } else {
                r = 0;
                g = Math.round((27.7778f - speed) / (27.7778f - halfMax) * 255);
                b = 255;
            }

            return Color.rgb(r, g, b);
        }

        @Override
        protected List<ElevatedPoint> doInBackground(Void... params) {
            List<ElevatedPoint> result = new ArrayList<>();

            try {
                List<ElevatedPoint> building = new ArrayList<>();
                for (int i = 0; i < points.length() && !isCancelled(); i++) {
                    JSONObject obj = points.getJSONObject(i);
                    // Each point's speed is carried in the ElevatedPoint's elevation slot;
                    // onPostExecute reads it back with getElevation.
                    building.add(new ElevatedPoint(obj.getDouble("lat"), obj.getDouble("lng"), obj.getLong("speed")));
                }
                // If the task was cancelled, the loop above stops early and only the points read
                // so far are simplified.
                result = PolylineUtils.simplifyWithElevation(building, smoothingThreshold, minimumSpeed);
            } catch (JSONException e) {
                // doInBackground runs off the UI thread, so the toast is posted back to it; the
                // result stays an empty list, and nothing is drawn.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), R.string.trip_details_json_error_toast, Toast.LENGTH_LONG).show();
                    }
                });
                Log.e(tag, e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<ElevatedPoint> result) {
            List<PolylineOptions> polylineOptionsList = new ArrayList<>();

            float maxSpeed = 0;
            float totalSpeed = 0;

            // n points give n - 1 segments, each coloured by the speed at its first point; with
            // zero or one point, the loop does not run.
            for (int i = 0; i < result.size() - 1; i++) {
                float speed = result.get(i).getElevation();
                polylineOptionsList.add(new PolylineOptions().add(result.get(i).getLocation(), result.get(i+1).getLocation()).width(10).color(speedToColor(speed)));

                totalSpeed += speed;

                if (speed > maxSpeed)
                    maxSpeed = speed;
            }

            // The average is an unweighted mean over segments, not over distance: speeds 10 and 20
            // m/s give 15 m/s. The guard stops a division by zero when there are fewer than two
            // points.
            float avgSpeed = result.size() > 1 ? totalSpeed / (result.size() - 1) : 0;

            for (PolylineOptions options : polylineOptionsList) {
                map.addPolyline(options);
            }

            // Speeds are in m/s: 10 m/s shows as "36.0km/h", or 36 / 1.609 ≈ "22.4mph".
            maxSpeedTextView.setText(kphEnabled ? String.format("%.1fkm/h", ((maxSpeed * 3.6))) : String.format("%.1fmph", ((maxSpeed * 3.6) / 1.609)));
            avgSpeedTextView.setText(kphEnabled ? String.format("%.1fkm/h", ((avgSpeed * 3.6))) : String.format("%.1fmph", ((avgSpeed * 3.6) / 1.609)));
        }
    }
}
