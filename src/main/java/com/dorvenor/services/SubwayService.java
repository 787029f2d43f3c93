/*
 * Watches for fast movement to decide whether to hand over to CrashDetectionService, otherwise
 * handing control back to AutomaticOnService. After a permission check, onCreate tells
 * AutomaticOnService to switch off. It registers a satellite listener that records the highest
 * satellite count seen, then connects a GoogleApiClient whose onConnected requests one-second,
 * high-accuracy fused location updates. Each fix may raise a fast-sample count, and passing
 * minFastSamples with at least one satellite seen starts CrashDetectionService. If that has not
 * happened within timeoutMs, a late fix or the posted timeout re-enables AutomaticOnService and
 * stops. onDestroy removes the timeout, updates, satellite listener and client connection.
 */
package com.dorvenor.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorvenor.alarm.PermissionUtils;

/**
 * Detecta si el usuario se desplaza rápido y, en ese caso, inicia CrashDetectionService.
 */
public class SubwayService extends Service implements GpsStatus.Listener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public final String logTag = "SubwayService";

    private GoogleApiClient apiClient;
    /**
     * True from requesting updates until they are removed or the connection is suspended;
     * onConnected uses it to avoid a second request, and onDestroy uses it to remove only what was
     * requested.
     */
    private boolean locationUpdatesActive;
    private LocationRequest locationRequest;
    private LocationListener locationCallback;

    private LocationManager locationManager;
    private GnssStatus.Callback gnssCallback;

    /**
     * Compared strictly with Location.getSpeed(), which is in metres per second: 5.55 m/s is about
     * 20 km/h.
     */
    private final float speedThreshold = 5.55f;
    /**
     * Used with a strict >, so the third fast fix triggers. The count is never reset, so fast
     * fixes need not be consecutive: speeds 6, 2, 7, 8 trigger on the fourth fix.
     */
    private final int minFastSamples = 2;
    private int fastSampleCount;
    /**
     * Highest satellite count reported since onCreate; while it is still 0, no number of fast
     * fixes starts CrashDetectionService.
     */
    private int maxSatellites;

    private long startTime;
    /**
     * 30 seconds, measured from startTime.
     */
    private final int timeoutMs = 30000;
    private Handler timeoutHandler;
    /**
     * Posted through a Handler built in onCreate on the main looper, so it fires even if no
     * location fix ever arrives.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            sendAutomaticOnEnabled();
            stopSelf();
        }
    };

    public SubwayService() {}

    /**
     * Request Location Updates from Google Api
     */
    @SuppressLint("MissingPermission")
    protected void requestLocationUpdates() {
        locationUpdatesActive = true;

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationCallback);
        } catch (SecurityException e) {
            Log.e(logTag, e.getMessage());
            stopSelf();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Clearing the flag here lets onConnected request updates again once the reconnect
        // succeeds. The client is disconnected now, so no removal is asked of it.
        locationUpdatesActive = false;

        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(logTag, "Connected to GoogleApiClient");
        // After a reconnect, the flag tells whether updates still need requesting.
        if (!locationUpdatesActive) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(logTag, "Connection failed. Error code: " + connectionResult.getErrorCode());
        // Without a location connection the speed check cannot run, so automatic mode is handed
        // back before stopping.
        sendAutomaticOnEnabled();
        stopSelf();
    }

    /**
     * Remove Location Updates from Google Api.
     */
    protected void removeLocationUpdates() {
        locationUpdatesActive = false;
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
    }

    /**
     * Create Location request.
     */
    protected void createLocationRequest() {
        locationUpdatesActive = false;

        // Asks for a fix every second at the highest accuracy; the 1000 ms fastest interval also
        // caps how often fixes requested by other apps are delivered here.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Both helpers send the same AutomaticOnService start and differ only in the boolean extra:
     * false while speed is being watched, true when this service gives up.
     */
    public void sendAutomaticOnDisabled() {
        Intent intent = new Intent(getApplicationContext(), AutomaticOnService.class);
        intent.putExtra("com.dorvenor.app.AUTOMATIC_ON_EXTRA", false);
        startService(intent);
    }

    public void sendAutomaticOnEnabled() {
        Intent intent = new Intent(getApplicationContext(), AutomaticOnService.class);
        intent.putExtra("com.dorvenor.app.AUTOMATIC_ON_EXTRA", true);
        startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stopping here happens before any field is set, so onDestroy skips the null timeout
        // handler and client, and its broad catch absorbs the unregister calls.
        if (!PermissionUtils.hasAllPermissions(this)) {
            PermissionUtils.showPermissionsNotification(this);
            stopSelf();
        } else {
            sendAutomaticOnDisabled();
            maxSatellites = 0;
            fastSampleCount = 0;

            locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

            try {
                // GnssStatus.Callback exists from API 24 (N); older releases use the
                // GpsStatus.Listener this class implements.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            super.onSatelliteStatusChanged(status);

                            // Only the maximum is kept, so a later drop in visible satellites does
                            // not lower it.
                            if (status.getSatelliteCount() > maxSatellites) {
                                maxSatellites = status.getSatelliteCount();
                            }
                        }
                    };

                    locationManager.registerGnssStatusCallback(gnssCallback);
                } else {
                    locationManager.addGpsStatusListener(this);
                }
            } catch (SecurityException e) {
                Log.e(logTag, e.getMessage());
                // Without satellite status the satellite condition could never be met, so control
                // goes back to AutomaticOnService at once, and the return skips building the
                // client and timeout.
                sendAutomaticOnEnabled();
                stopSelf();
                return;
            }

            /**
             * Called when has been acquired a new location.
             */
            locationCallback = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location.getSpeed() > speedThreshold) {
                        fastSampleCount += 1;
                    }

                    // After the handoff, the return skips the timeout check, so no enabling
                    // request follows the CrashDetectionService start.
                    if ((fastSampleCount > minFastSamples) && (maxSatellites > 0)) {
                        Intent intent = new Intent(getBaseContext(), CrashDetectionService.class);
                        startService(intent);
                        stopSelf();
                        return;
                    }

                    long currTimestamp = System.currentTimeMillis();
                    // The timeout is checked when a fix arrives, and by timeoutRunnable when none does.
                    if (currTimestamp > (startTime + timeoutMs)) {
                        sendAutomaticOnEnabled();
                        stopSelf();
                    }
                }
            };

            createLocationRequest();

            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .addApi(LocationServices.API)
                    .build();

            // Recorded just before connecting, so the 30-second window also covers connection
            // time; the posted runnable and the per-fix check both count from here.
            startTime = System.currentTimeMillis();
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);
            apiClient.connect();
        }
    }

    @Override
    public void onDestroy() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        if (locationUpdatesActive) {
            removeLocationUpdates();
        }

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }

        // apiClient is still null when onCreate stopped early.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onGpsStatusChanged(int event) {
        try {
            // Status is fetched fresh on each event; its satellites are only an Iterable, so they
            // are counted by walking the list.
            GpsStatus status = locationManager.getGpsStatus(null);

            @SuppressLint("MissingPermission") Iterable<GpsSatellite> sats = status.getSatellites();
            // Count the satellites in the list
            int count = 0;
            for(@SuppressWarnings("unused") GpsSatellite sat : sats) {
                count++;
            }

            if (count > maxSatellites) {
                maxSatellites = count;
            }
        } catch (SecurityException e) {
            Log.e(logTag, e.getMessage());
        }
    }
}
