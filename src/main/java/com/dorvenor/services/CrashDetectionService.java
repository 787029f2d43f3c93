/*
 * Monitors a drive in an Android service. Location fixes feed a five-entry speed window, the trip
 * distance and a JSON point log, and while the vehicle moves at 15 km/h or more the accelerometer
 * fills a twenty-sample window whose out-of-range axis values are counted. When that count passes
 * 20, a check five seconds later looks for a sharp drop in speed to near standstill. If the
 * vehicle had been moving, it records the crash through Parse, alerts contacts, shows an emergency
 * notification and may start call and audio services. A broadcast receiver and a background
 * inactivity checker end the session, and onDestroy then posts a route summary, updates user
 * totals and saves trip analytics. onStartCommand must run first, because it builds every
 * listener, buffer and handler the rest uses.
 */
package com.dorvenor.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dorvenor.geometry.PolylineUtils;
import com.dorvenor.alarm.MessageSender;
import com.dorvenor.alarm.PermissionUtils;
import com.dorvenor.app.EmergencyStateActivity;
import com.dorvenor.app.Main;
import com.dorvenor.app.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The work happens in onStartCommand and in the listeners it registers, not in onHandleIntent.
 * Sensor and location callbacks arrive on the main thread and the inactivity checker runs on its
 * own HandlerThread, and all of them read and write the fields below.
 */
public class CrashDetectionService extends IntentService {
    private static final String TAG = CrashDetectionService.class.getSimpleName();
    private SensorManager sensorManager = null;
    /**
     * Accelerometer sensor object.
     */
    private Sensor accelerometer = null;
    /**
     * Last fix that was logged. It only advances when a new fix lies more than 20 m away, so
     * distance is measured from this anchor rather than between every jittering fix.
     */
    private Location lastLocation;
    private LocationManager locationManager;
    private LocationListener locationListener;
    String _deviceModel;
    private String locationProvider;
    /**
     * Most recent coordinates, updated on every fix and used in the SMS link, the emergency alert
     * and the CarCrash record.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Current speed in km/h, converted from the m/s that Location reports.
     */
    private double speedKmh = 0;

    /**
     * detectCrash reads all five speed slots by fixed offsets, so speedBufferSize must stay at
     * least 5. The spike count spans accelBufferSize samples of three axes each, so it can reach
     * at most 60.
     */
    private int speedBufferSize = 5;
    private int accelBufferSize = 20;

    /**
     * Parallel arrays: speeds[i] pairs with speedTimes[i], a wall-clock time in ms. Once the
     * window is full, the newest entry is always at the last index.
     */
    private double[] speeds = new double[speedBufferSize];
    private long[] speedTimes = new long[speedBufferSize];
    private IntentFilter actionFilter = new IntentFilter();
    /**
     * Three axis windows plus timestamps, filled in step so that one index holds one sensor event.
     */
    private double[] accelX = new double[accelBufferSize];
    private double[] accelY = new double[accelBufferSize];
    private double[] accelZ = new double[accelBufferSize];
    private long[] accelTimes = new long[accelBufferSize];

    /**
     * Number of axis values in the accelerometer window at or beyond ±threshold. It is computed in
     * full when the window fills and then updated sample by sample.
     */
    int spikeCount = 0;
    /**
     * speedCount and accelCount count filled slots until their windows are full. accelCount goes
     * back to 0 when a crash check starts, so the window refills with fresh samples.
     */
    int speedCount = 0;
    int accelCount = 0;
    /**
     * onDestroy reads crashDetected to skip the route summary after a crash. analyzing stays true
     * during the five-second check so that no second check overlaps it.
     */
    boolean crashDetected;
    boolean analyzing = false;

    private String firstName;
    private String phoneNumber;
    private boolean enabled;
    private BroadcastReceiver controlReceiver;
    private SensorEventListener accelerometerListener;
    /**
     * Wall-clock start of the trip, used to give the trip length in seconds.
     */
    long tripStartTime;
    /**
     * Point log written by logLocation, later uploaded as trip.json and drawn as the route map.
     */
    private JSONArray locationPoints;
    private float tripDistance;
    /**
     * Speed and time at the moment the spike limit was crossed. They are captured before the
     * delayed check, so later fixes that shift the window cannot change the reference speed.
     */
    double lastSpeed;
    long lastSpeedTime;
    /**
     * Spike limit in m/s², chosen per device in onStartCommand.
     */
    float threshold;
    /**
     * Handler on the "Dorvenor Thread" HandlerThread that runs inactivityChecker.
     */
    private Handler handler;
    private Looper looper;
    /**
     * Last time a fix exceeded 20 km/h. It starts at the trip start, so the three-minute
     * inactivity window begins there.
     */
    long lastMovingTime = 0;
    /**
     * When false, the inactivity checker keeps polling but takes no action. The automaticoff
     * broadcasts toggle it.
     */
    private boolean active = true;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private boolean notificationEnabled;
    /**
     * Set once the inactivity checker has started the automatic-on service, so the receiver's
     * turnOff handling does not start it a second time.
     */
    private boolean autoOnStarted = false;
    /**
     * Prevents a second HandlerThread when automaticoff.true arrives after onStartCommand already
     * started one.
     */
    private boolean threadStarted = false;
    private Intent automaticOnIntent = null;
    /**
     * Becomes true once any fix exceeds 20 km/h and is never reset during the session. A crash is
     * only reported while it is true.
     */
    private boolean wasMoving = false;
    private Intent offTimeIntent= null;


    /**
     * Runs every 15 s on the handler thread. If active and 3 minutes (180000 ms) pass with no fix
     * above 20 km/h, it clears buttonDriving, starts automatic-on if that preference allows, and
     * broadcasts turnOffDorvenor, which controlReceiver handles by stopping this service. Example:
     * with the last movement at t, a pass at t+181000 ms shuts down, while a pass at t+170000 ms
     * waits for the next one.
     */
    private Runnable inactivityChecker = new Runnable() {
        public void run() {
            if (active) {
                final long inactivityTimeThreshold = 3 * 60 * 1000;
                if (System.currentTimeMillis() - lastMovingTime >= inactivityTimeThreshold) {
                    SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean("buttonDriving", false);
                    ed.commit();
                    boolean autoEnabled = prefs.getBoolean("automaticOn", true);
                    if (autoEnabled) {
                        startAutomaticOn();
                        autoOnStarted = true;
                    }
                    Intent intentStopService = new Intent("com.dorvenor.app.turnOffDorvenor");
                    sendBroadcast(intentStopService);
                }
            }
            // Re-posts itself on every pass, active or not, so polling continues until onDestroy
            // quits the looper.
            handler.postDelayed(inactivityChecker, 15000);
        }
    };


    /**
     * Uppercases only the first character and leaves the rest unchanged. Null or empty input gives
     * "", and a string already starting in uppercase is returned as is.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Appends one point to locationPoints with the current wall-clock time rather than the fix's
     * own time, and with speed in m/s as Location reports it. locationPoints must already exist,
     * which onStartCommand ensures.
     */
    private void logLocation(Location location) {
        try {
            JSONObject item = new JSONObject();
            item.put("time", System.currentTimeMillis());
            item.put("lat", location.getLatitude());
            item.put("lng", location.getLongitude());
            item.put("speed", location.getSpeed());
            locationPoints.put(item);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Passes the saved CarCrash object id to AudioRecorderService, so recording starts only after
     * Parse has assigned the crash record an id.
     */
    private void startAudioRecording(String objectId) {
        Intent recordServiceIntent = new Intent(getApplicationContext(), AudioRecorderService.class);
        recordServiceIntent.putExtra("objectId", objectId);
        recordServiceIntent.putExtra("type", "CarCrash");
        startService(recordServiceIntent);
    }

    /**
     * Starts AutomaticCallService unless settingsAutoCall is false; a missing preference counts as
     * enabled.
     */
    private void startCallService() {
        SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
        boolean autoCallEnabled = prefs.getBoolean("settingsAutoCall", true);
        if (autoCallEnabled) {
            Intent callIntent = new Intent(getBaseContext(), AutomaticCallService.class);
            startService(callIntent);
        }
    }

    /**
     * Posts an ongoing emergency notification that auto-cancel does not clear. Tapping it and
     * pressing its cancel action both open EmergencyStateActivity, and the iamok extra tells the
     * two apart.
     */
    private void showCrashNotification() {
        long when = System.currentTimeMillis();

        Intent emergencyIntent = new Intent(getBaseContext(), EmergencyStateActivity.class);
        emergencyIntent.putExtra("type", "crash");
        emergencyIntent.putExtra("iamok", false);
        // A fresh action string plus distinct request codes 0 and 1 keep the two PendingIntents
        // from matching each other or earlier ones, so each keeps its own extras.
        emergencyIntent.setAction("" + System.currentTimeMillis());
        emergencyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingEmergencyIntent = PendingIntent.getActivity(getBaseContext(), 0, emergencyIntent, 0);

        Intent imokIntent = new Intent(getBaseContext(), EmergencyStateActivity.class);
        imokIntent.putExtra("type", "crash");
        imokIntent.putExtra("iamok", true);
        imokIntent.setAction("" + System.currentTimeMillis());
        imokIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingImokIntent = PendingIntent.getActivity(getBaseContext(), 1, imokIntent, 0);

        NotificationCompat.Builder crashNotificationBuilder = new NotificationCompat.Builder(getBaseContext())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getText(R.string.emergencySent))
                .setContentText(getText(R.string.awaitResponse))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingEmergencyIntent)
                .setTicker(getText(R.string.emergencySent))
                .setWhen(when)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getText(R.string.cancelAlert), pendingImokIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000});

        // Id 1234560 is used only here, which keeps the crash notification separate from the
        // monitoring (1234562) and trip-summary (1234561) notifications.
        int mNotificationId = 1234560;

        NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.notify(mNotificationId, crashNotificationBuilder.build());
    }

    /**
     * Builds an SMS text ending in a map query link for the last known latitude and longitude, and
     * hands it to MessageSender to send to contacts.
     */
    private void sendLocationMessage() {
        String message = "DorveNor: " + firstName + "& " + getString(R.string.hasHadAccidentAt) +
                " maps.google.com/maps?q=" + latitude + "," + longitude;
        MessageSender.sendSmsToContacts(getBaseContext(), message);
    }

    /**
     * Store a new TripAnalytics object in the Parse DB.
     */
    private void saveTripAnalytics() {
        // Saves nothing when no user is logged in or no fix was ever received. It also skips a
        // trip with no accumulated distance or no logged points.
        if (ParseUser.getCurrentUser() != null && lastLocation != null) {
            if (tripDistance != 0 && locationPoints.length() != 0) {
                final ParseObject tripAnalytics = new ParseObject("TripAnalytics");
                ParseGeoPoint location = new ParseGeoPoint();
                location.setLatitude(lastLocation.getLatitude());
                location.setLongitude(lastLocation.getLongitude());
                // Trip length in whole seconds; for example, 754321 ms elapsed gives 754.
                Long tripLength = (System.currentTimeMillis() - tripStartTime) / 1000;
                tripAnalytics.put("device", getDeviceModel());
                tripAnalytics.put("location", location);
                tripAnalytics.put("sessionUUID", getSessionUuid());
                tripAnalytics.put("distance", tripDistance);
                tripAnalytics.put("length", tripLength.intValue());
                final ParseFile file = buildPointsFile();
                // Saves in two stages. The object with its summary fields is queued first, and
                // only after that save succeeds is the point file uploaded, attached as jsonData
                // and the object saved again. If buildPointsFile returned null or any step fails,
                // the record stays without jsonData.
                tripAnalytics.saveEventually(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null && file != null) {
                            file.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        tripAnalytics.put("jsonData", file);
                                        tripAnalytics.saveEventually();
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                Log.i(TAG, "Did not save trip analytics. Empty data.");
            }

        } else {
            Log.e(TAG, "Could not save trip analytics. User and/or location null");
        }
    }

    /**
     * Get the UUID of the current session, after generating
     * a new one and saving it in the preferences file if necessary.
     *
     * @return the session's UUID string
     */
    private String getSessionUuid() {
        // The UUID is stored in shared preferences and created only when none is stored yet, so
        // every trip from this install carries the same sessionUUID.
        SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", "");
        if (uuid.isEmpty()) {
            uuid = String.valueOf(UUID.randomUUID());
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("uuid", uuid);
            ed.commit();
        }
        return uuid;
    }

    /**
     * Build a ParseFile object with the JSONArray with location points in JSON format.
     * Note that this method does NOT save the object in the DB, just builds it.
     * Call save() after this method to upload the object into the DB.
     *
     * @return the generated file object, or null if there were errors.
     */
    private ParseFile buildPointsFile() {
        // Wraps the array as {"points": [...]} and encodes the text with the platform default
        // charset.
        JSONObject json = new JSONObject();
        try {
            json.put("points", locationPoints);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        byte[] jsonBytes = json.toString().getBytes();
        return new ParseFile("trip.json", jsonBytes);
    }

    /**
     * Fetch a static map image of the route stored in the
     * {@link #locationPoints} array and show it in the trip summary notification.
     */
    private void showRouteMap() {
        // Reads lat and lng from each logged point and silently skips malformed entries.
        List<LatLng> points = new ArrayList();
        for (int i = 0; i < locationPoints.length(); i++) {
            try {
                JSONObject item = locationPoints.getJSONObject(i);
                points.add(new LatLng(
                        item.getDouble("lat"),
                        item.getDouble("lng")
                ));
            } catch (JSONException e) {
                continue;
            }
        }
        // Simplify the point list only if there are points to process
        if (points.size() > 0) {
            // simplify is called with 20 only when there is at least one point; an empty list goes
            // straight to encode.
            points = PolylineUtils.simplify(points, 20);
        }
        String encodedPoints = PolylineUtils.encode(points);
        // The map image is fetched in doInBackground on a background thread, and onPostExecute
        // builds the notification on the main thread.
        new AsyncTask<String, Void, Bitmap>() {


            /**
             * Override this method to perform a computation on a background thread. The
             * specified parameters are the parameters passed to {@link #execute}
             * by the caller of this task.
             * <p/>
             * This method can call {@link #publishProgress} to publish updates
             * on the UI thread.
             *
             * @param params The parameters of the task.
             * @return A result, defined by the subclass of this task.
             * @see #onPreExecute()
             * @see #onPostExecute
             * @see #publishProgress
             */
            @Override
            protected Bitmap doInBackground(String... params) {
                // With a null route no request is made and null is returned, which leads to a
                // notification without a picture.
                HttpURLConnection urlConnection = null;
                String route = params[0];
                Bitmap image = null;
                if (route != null) {
                    try {
                        // The URL is the maps_api_url resource followed by a staticmap query: size
                        // 512x256 and a red path of weight 3 drawn from the encoded polyline. %7C
                        // is the URL-encoded pipe separator.
                        URL url = new URL(getString(R.string.maps_api_url) + "staticmap?size=512x256&path=weight:3%7Ccolor:red%7Cenc:" +
                                route +
                                "&key=YOUR_MAPS_API_KEY");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        // A failed connection or read is logged and leaves image null.
                        // decodeStream also returns null for data it cannot decode.
                        image = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                }
                return image;
            }

            // Re-reads the notification, sound and vibration preferences, so changes made during
            // the trip apply to the summary.
            protected void showMapNotification(Bitmap image) {
                SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
                notificationEnabled = prefs.getBoolean("notification", true);
                if (notificationEnabled) {
                    soundEnabled = prefs.getBoolean("sound", true);
                    vibrationEnabled = prefs.getBoolean("vibration", true);
                    boolean unitsDistance = prefs.getBoolean("kphEnabled", true);
                    // tripDistance is in metres. For example, 12500 m gives 12.5, shown as " 12.5
                    // kms.", or when kphEnabled is false as 12.5/1.609 ≈ 7.8, shown as " 7.8 mi.".
                    double travelDistance = tripDistance / 1000;
                    String messageTravel = getString(R.string.notif_crash_detection_off_text);
                    String messageWithMiles = "";
                    if (!unitsDistance) {
                        messageWithMiles = messageTravel + String.format(" %.1f mi.", travelDistance/1.609);
                        messageTravel = messageWithMiles;
                    }
                    else {
                        String messageWithKms = messageTravel + String.format(" %.1f kms.", travelDistance);
                        messageTravel = messageWithKms;
                    }

                    Intent notifTouchIntent = new Intent(CrashDetectionService.this, Main.class);
                    notifTouchIntent.putExtra("monitoringOffClick", true);
                    notifTouchIntent.setAction("" + System.currentTimeMillis());
                    notifTouchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // FLAG_UPDATE_CURRENT together with a per-call action string makes the tap
                    // open Main with monitoringOffClick set to true.
                    PendingIntent pNotifTouchIntent = PendingIntent.getActivity(getBaseContext(), 0, notifTouchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext())
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(getString(R.string.notif_crash_detection_off_title))
                            .setContentText(messageTravel)
                            .setContentIntent(pNotifTouchIntent)
                            .setTicker(getString(R.string.notif_crash_detection_off_title))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(false);

                    // The big-picture style is added only when an image was fetched; otherwise a
                    // plain text notification is shown.
                    if (image != null) {
                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(image)
                                .setBigContentTitle(getString(R.string.notif_crash_detection_off_title))
                                .setSummaryText(messageTravel));
                    }
                    // Lights are always part of the defaults; sound and vibration are added
                    // according to the preferences.
                    int defaults = Notification.DEFAULT_LIGHTS;
                    if (soundEnabled) {
                        defaults |= Notification.DEFAULT_SOUND;
                    }
                    if (vibrationEnabled) {
                        defaults |= Notification.DEFAULT_VIBRATE;
                    }
                    notificationBuilder.setDefaults(defaults);
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Id 1234561 marks the trip summary, which showMonitoringNotification cancels
                    // when a new session starts.
                    notificationManager.notify(1234561, notificationBuilder.build());
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showMapNotification(result);
            }
        }.execute(encodedPoints);
    }

    /**
     * Adds the trip's metres to travelDistance and one to tripsCount on the current Parse user,
     * then queues the save. With no user it only logs.
     */
    private void updateUserStats() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.increment("travelDistance", tripDistance);
            user.increment("tripsCount");
            user.saveEventually();
        } else {
            Log.e(TAG, "Current ParseUser is null");
        }
    }

    /**
     * Keeps the spike count of the sliding window current in constant time. Each axis of the
     * leaving sample (x1,y1,z1) at or beyond ±threshold is subtracted, and each such axis of the
     * entering sample (x2,y2,z2) is added. Example with threshold 19.6: leaving (20.1, 0, -3) and
     * entering (5, -25, 19.6) turns 21 into 21 - 1 + 2 = 22. The result is only right if nSpikes
     * matched the window before the shift.
     */
    public int adjustSpikeCount(int nSpikes, double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 >= threshold || x1 <= -threshold) {
            nSpikes--;
        }
        if (y1 >= threshold || y1 <= -threshold) {
            nSpikes--;
        }
        if (z1 >= threshold || z1 <= -threshold) {
            nSpikes--;
        }
        if (x2 >= threshold || x2 <= -threshold) {
            nSpikes++;
        }
        if (y2 >= threshold || y2 <= -threshold) {
            nSpikes++;
        }
        if (z2 >= threshold || z2 <= -threshold) {
            nSpikes++;
        }
        return nSpikes;
    }


    /**
     * Counts every axis value at or beyond ±threshold across the three arrays, which must be at
     * least as long as x. With 20 samples the result lies between 0 and 60.
     */
    public int countSpikes(double[] x, double[] y, double[] z) {
        int totalSaturations = 0;

        for (int c = 0; c < x.length; c++) {
            if (x[c] >= threshold || x[c] <= -threshold) {
                totalSaturations++;
            }
            if (y[c] >= threshold || y[c] <= -threshold) {
                totalSaturations++;
            }
            if (z[c] >= threshold || z[c] <= -threshold) {
                totalSaturations++;
            }
        }
        return totalSaturations;
    }

    /**
     * Fires when more than 20 axis values in the window are spikes and no check is running. It
     * snapshots the accelerometer window and spike count, takes the newest speed as the pre-impact
     * reference and resets accelCount so the window refills. It then waits five seconds for
     * further fixes before judging whether speed collapsed.
     */
    protected void detectCrash() {
        if (spikeCount > 20 && !analyzing) {
            final double[] Xacc = accelX.clone();
            final double[] yacc = accelY.clone();
            final double[] zacc = accelZ.clone();
            final int saturations = spikeCount;
            final ParseUser user = ParseUser.getCurrentUser();
            // The newest speed slot at the moment of the spike, read before the delay. If fewer
            // than five fixes have arrived, the unfilled slots still hold 0.
            lastSpeed = speeds[speedBufferSize - 1];
            lastSpeedTime = speedTimes[speedBufferSize - 1];
            crashDetected = false;
            analyzing = true;
            accelCount = 0;

            // This Handler is bound to the looper of the thread that delivered the sensor event,
            // so the delayed check runs there and not on the inactivity thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    long rate0 = 0;
                    long rate1 = 0;
                    long rate2 = 0;
                    long rate3 = 0;
                    long rate4 = 0;
                    int tipoAccidente = 0;

                    // Each rate is the change between two neighbouring slots in km/h per second.
                    // The speed difference is cast to a whole number, multiplied by 1000 and
                    // divided by the elapsed ms. Example: 48.0 to 18.0 km/h over 1000 ms gives
                    // (long)(-30.0)*1000/1000 = -30. A zero time gap leaves the rate at 0.
                    if ((speedTimes[speedBufferSize - 1] - speedTimes[speedBufferSize - 2]) != 0) {
                        rate1 = (long) (speeds[speedBufferSize - 1] - speeds[speedBufferSize - 2]) * 1000 / (speedTimes[speedBufferSize - 1] - speedTimes[speedBufferSize - 2]);
                    }
                    if ((speedTimes[speedBufferSize - 2] - speedTimes[speedBufferSize - 3]) != 0) {
                        rate2 = (long) (speeds[speedBufferSize - 2] - speeds[speedBufferSize - 3]) * 1000 / (speedTimes[speedBufferSize - 2] - speedTimes[speedBufferSize - 3]);
                    }
                    if ((speedTimes[speedBufferSize - 3] - speedTimes[speedBufferSize - 4]) != 0) {
                        rate3 = (long) (speeds[speedBufferSize - 3] - speeds[speedBufferSize - 4]) * 1000 / (speedTimes[speedBufferSize - 3] - speedTimes[speedBufferSize - 4]);
                    }
                    if ((speedTimes[speedBufferSize - 4] - speedTimes[speedBufferSize - 5]) != 0) {
                        rate4 = (long) (speeds[speedBufferSize - 4] - speeds[speedBufferSize - 5]) * 1000 / (speedTimes[speedBufferSize - 4] - speedTimes[speedBufferSize - 5]);
                    }
                    // rate0 compares the oldest slot now in the window with the reference speed
                    // taken at the spike, so it spans the five-second wait.
                    if ((speedTimes[speedBufferSize - 5] - lastSpeedTime) != 0) {
                        rate0 = (long) (speeds[speedBufferSize - 5] - lastSpeed) * 1000 / (speedTimes[speedBufferSize - 5] - lastSpeedTime);
                    }
                    // Each of three reference-speed bands needs the final slot at or below 10 km/h
                    // and at least one rate below the band's limit. From 30 to under 60 km/h the
                    // limit is -20 (type 1), from 60 up it is -24 (type 2), and up to 30 it is -15
                    // (type 3). At exactly 30 the first band is tried first. Example: reference
                    // 50, a rate of -30 and a final speed of 5 give type 1.
                    if (lastSpeed >= 30 && lastSpeed < 60 && ((rate0 < -20) || (rate1 < -20) || (rate2 < -20) || (rate3 < -20) || (rate4 < -20)) && speeds[speedBufferSize - 1] <= 10) {
                        crashDetected = true;
                        tipoAccidente = 1;
                    } else if (lastSpeed >= 60 && ((rate0 < -24) || (rate1 < -24) || (rate2 < -24) || (rate3 < -24) || (rate4 < -24)) && speeds[speedBufferSize - 1] <= 10) {
                        crashDetected = true;
                        tipoAccidente = 2;
                    } else if (lastSpeed <= 30 && speeds[speedBufferSize - 1] <= 10 && ((rate0 < -15) || (rate1 < -15) || (rate2 < -15) || (rate3 < -15) || (rate4 < -15))) {
                        crashDetected = true;
                        tipoAccidente = 3;
                    }
                    // A detected crash is reported only if some fix exceeded 20 km/h this session.
                    // Otherwise the case is recorded below as a false alarm.
                    if (crashDetected && wasMoving) {
                        SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Action", "Accidente_detectado");
                        ParseAnalytics.trackEvent("read", params);
                        String username = prefs.getString("mail", "null");
                        // Numbers are stored as strings, and the speed and acceleration windows as
                        // Arrays.toString text such as "[48.0, 18.0, ...]".
                        final ParseObject crash = new ParseObject("CarCrash");
                        crash.put("user", user);
                        crash.put("userName", username);
                        crash.put("type", tipoAccidente);
                        crash.put("speed_crash", lastSpeed + "");
                        crash.put("saturaciones", saturations + "");
                        crash.put("lat", latitude + "");
                        crash.put("long", longitude + "");
                        crash.put("speeds", Arrays.toString(speeds));
                        crash.put("times", Arrays.toString(speedTimes));
                        crash.put("device", getDeviceModel());
                        crash.put("Xacc", Arrays.toString(Xacc));
                        crash.put("yacc", Arrays.toString(yacc));
                        crash.put("zacc", Arrays.toString(zacc));

                        // Audio recording waits for a successful save because it needs the object
                        // id. The SMS, alert, notification and call steps below run at once,
                        // whether or not the save succeeds.
                        crash.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e == null) {
                                    SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
                                    boolean audioRecordingEnabled = prefs.getBoolean("settingsAudioRecording", false);
                                    if (audioRecordingEnabled) {
                                        startAudioRecording(crash.getObjectId());
                                    }
                                }
                            }
                        });
                        sendLocationMessage();
                        sendEmergencyMessage();
                        showCrashNotification();
                        startCallService();
                    } else {
                        // When the crash criteria are not met, or there was no prior movement, the
                        // spike window is uploaded as FalseAlarmSaturaciones with the device
                        // model.
                        SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
                        String username = prefs.getString("mail", "null");
                        ParseObject falseAlarm = new ParseObject("FalseAlarmSaturaciones");
                        falseAlarm.put("userName", username);
                        falseAlarm.put("saturaciones", saturations + "");
                        falseAlarm.put("modelDevice", getDeviceModel());
                        falseAlarm.put("Xacc", Arrays.toString(Xacc));
                        falseAlarm.put("yacc", Arrays.toString(yacc));
                        falseAlarm.put("zacc", Arrays.toString(zacc));
                        falseAlarm.saveInBackground();

                    }
                    // Cleared only after the outcome is handled, so the sensor listener can start
                    // the next check once the refilled window spikes again.
                    analyzing = false;
                }
            }, 5000);
        }

    }

    /**
     * Sends a crash alert through MessageSender with the first name, the localized crash text and
     * the last coordinates. firstName is empty if onStartCommand found no stored name.
     */
    public void sendEmergencyMessage() {
        MessageSender.sendCrashAlert(this, firstName + " " + getString(R.string.emergency_message_crash),
                latitude, longitude, "crash", "");
    }

    /**
     * Avoids repeating the brand when the model already starts with it; the check is
     * case-sensitive. Example: manufacturer "acme" with model "acme X1" gives "Acme X1", and
     * "acme" with "Z2" gives "Acme Z2".
     */
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Keeps the intent in automaticOnIntent and starts AutomaticOnService with the automatic-on
     * extra true. stopAutomaticOn sends the same extra as false.
     */
    public void startAutomaticOn() {
        automaticOnIntent = new Intent(getApplicationContext(), AutomaticOnService.class);
        automaticOnIntent.putExtra("com.dorvenor.app.AUTOMATIC_ON_EXTRA", true);
        startService(automaticOnIntent);
    }

    /**
     * Posts the monitoring notification (id 1234562) with two actions, broadcasting
     * turnOffDorvenor and turnOffDorvenorTime, both of which controlReceiver handles.
     */
    public void showMonitoringNotification() {
        long when = System.currentTimeMillis();

        Intent NotifIntent = new Intent("com.dorvenor.app.turnOffDorvenor");
        // Both broadcast PendingIntents use request code 0 but have different actions, so they
        // stay distinct.
        PendingIntent pNotifIntent = PendingIntent.getBroadcast(this, 0, NotifIntent, 0);

        Intent NotifIntentPermanentOff = new Intent("com.dorvenor.app.turnOffDorvenorTime");
        PendingIntent pNotifIntentPermanentOff = PendingIntent.getBroadcast(this, 0, NotifIntentPermanentOff, 0);


        Intent notifIntentTouch = new Intent(this, Main.class);
        PendingIntent pNotifIntentTouch = PendingIntent.getActivity(getBaseContext(), 0, notifIntentTouch, PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
        // onStartCommand calls this before storing the new start time, so the value read here is
        // the previous session's start. The default "0" makes a first session look long past.
        String lastMonitorStop= prefs.getString("lastTimeDorvenorOn", "0");
        long lastWarning=Long.valueOf(lastMonitorStop);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Long timeCompare = System.currentTimeMillis() - lastWarning;
        soundEnabled = prefs.getBoolean("sound", true);
        vibrationEnabled = prefs.getBoolean("vibration", true);
        notificationEnabled = prefs.getBoolean("notification", true);
        if (notificationEnabled) {

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.dorvenor_on_notification_title))
                    .setContentText(getString(R.string.dorvenor_on_notification_text))
                    .setContentIntent(pNotifIntentTouch)
                    .setPriority(Notification.PRIORITY_MAX)

                    .setTicker(getString(R.string.dorvenor_on_notification_title))

                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.dorvenor_on_notification_text_big)))
                    .setWhen(when)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.turnOffDorvenor), pNotifIntent)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.turnOffDorvenorTime), pNotifIntentPermanentOff)
                    .setAutoCancel(false);

            // Sound and vibration are set only if the previous start was more than 40 minutes
            // (2400000 ms) ago. Example: a restart 10 minutes after the last one posts without any
            // of these defaults.
            if ( timeCompare > 40 * 60 * 1000) {
                int defaults = Notification.DEFAULT_LIGHTS;
                if (soundEnabled) {
                    defaults |= Notification.DEFAULT_SOUND;
                }
                if (vibrationEnabled) {
                    defaults |= Notification.DEFAULT_VIBRATE;
                }
                notificationBuilder.setDefaults(defaults);
            }
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int mNotificationId = 1234561;
            // Removes the previous trip's summary notification before showing the monitoring one.
            notificationManager.cancel(mNotificationId);
            mNotificationId = 1234562;
            notificationManager.notify(mNotificationId, notificationBuilder.build());
        }
    }

    /**
     * Starts DorvenorOffTime and keeps its intent in offTimeIntent. The receiver calls this for
     * the timed-off action.
     */
    public void startOffTimeService(){
        offTimeIntent=new Intent(getApplicationContext(),DorvenorOffTime.class);
        startService(offTimeIntent);
    }
    /**
     * Tells AutomaticOnService to stop by sending its extra as false; this happens at each session
     * start.
     */
    public void stopAutomaticOn() {
        Intent intent2 = new Intent(getBaseContext(), AutomaticOnService.class);
        intent2.putExtra("com.dorvenor.app.AUTOMATIC_ON_EXTRA", false);
        startService(intent2);
    }

    public CrashDetectionService() {
        super("CrashDetectionService");
    }

    /**
     * Empty, because all work happens in onStartCommand and the callbacks it registers.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * Binding is not supported, so clients start the service instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts crash detection if all required permissions are granted;
     * otherwise shows a permissions notification and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without all the permissions PermissionUtils checks, the service shows the permissions
        // notification, stops, and returns START_NOT_STICKY so the system does not restart it.
        // enabled also tells onDestroy whether there is anything to tear down.
        enabled = PermissionUtils.hasAllPermissions(this);
        int returnValue = START_STICKY;
        if (!enabled) {
            PermissionUtils.showPermissionsNotification(this);
            stopSelf();
            returnValue= START_NOT_STICKY;
        } else {
            // A session start stops automatic-on, announces turnOnDorvenor and resets the trip
            // totals. lastMovingTime starts at the trip start, so the three-minute inactivity rule
            // counts from here.
            stopAutomaticOn();
            Intent intentStartService = new Intent("com.dorvenor.app.turnOnDorvenor");
            sendBroadcast(intentStartService);
            tripDistance = 0;
            tripStartTime = System.currentTimeMillis();
            lastMovingTime = tripStartTime;
            _deviceModel = getDeviceModel();
            locationPoints = new JSONArray();
            Map<String, String> params = new HashMap<String, String>();
            params.put("Action", "CrashDetectionOn");
            ParseAnalytics.trackEvent("read", params);
            // Must run before the commit below overwrites lastTimeDorvenorOn, since it compares
            // against the previous value.
            showMonitoringNotification();
            SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
            firstName = prefs.getString("firstName", "");
            phoneNumber = prefs.getString("celNumber", "");
            soundEnabled = prefs.getBoolean("sound", true);
            vibrationEnabled = prefs.getBoolean("vibration", true);
            notificationEnabled = prefs.getBoolean("notification", true);
            SharedPreferences.Editor editor= prefs.edit();
            // buttonDriving marks monitoring as on, and every shutdown path sets it back to false.
            editor.putBoolean("buttonDriving", true);
            editor.putString("lastTimeDorvenorOn",""+tripStartTime);
            editor.commit();
            // The spike threshold is 20.0 when the device model string contains either of two
            // manufacturer names and 19.6 otherwise. countSpikes and adjustSpikeCount both read
            // it.
            if (getDeviceModel().toLowerCase().contains("sony") || getDeviceModel().toLowerCase().contains("motorola")) {
                threshold = (float) 20.0;
            } else {
                threshold = (float) 19.6;
            }
            actionFilter.addAction("com.dorvenor.app.turnOffDorvenor");
            actionFilter.addAction("com.dorvenor.app.turnOffDorvenorTime");
            actionFilter.addAction("com.example.dorvenor.automaticoff.true");
            actionFilter.addAction("com.example.dorvenor.automaticoff.false");
            // Handles four actions. turnOffDorvenor ends the session, first starting automatic-on
            // if it is enabled and the inactivity checker has not already started it.
            // automaticoff.true and automaticoff.false switch the inactivity rule on or off.
            // turnOffDorvenorTime sets TimeoffMode, starts DorvenorOffTime and ends the session.
            // Both ending paths cancel the monitoring notification before stopSelf.
            controlReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.dorvenor.app.turnOffDorvenor")) {

                        SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("buttonDriving", false);
                        editor.commit();
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        int mNotificationId = 1234562;
                        notificationManager.cancel(mNotificationId);
                        if (!autoOnStarted) {
                            boolean autoEnabled = prefs.getBoolean("automaticOn", true);
                            if (autoEnabled) {
                                startAutomaticOn();
                            }
                        }
                        stopSelf();
                    } else if (intent.getAction().equals("com.example.dorvenor.automaticoff.true")) {

                        // active is set before the thread check, so re-enabling works even when
                        // the thread is already running from onStartCommand.
                        active = true;
                        if (!threadStarted) {
                            threadStarted = true;
                            final HandlerThread thread = new HandlerThread("Dorvenor Thread");
                            thread.start();
                            looper = thread.getLooper();
                            handler = new Handler(looper);
                            handler.postDelayed(inactivityChecker, 15000);
                        }
                    } else if (intent.getAction().equals("com.example.dorvenor.automaticoff.false")) {

                        active = false;
                    } else if (intent.getAction().equals("com.dorvenor.app.turnOffDorvenorTime")) {
                        SharedPreferences prefs = getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("buttonDriving", false);
                        editor.putBoolean("TimeoffMode",true);
                        editor.commit();

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        int mNotificationId = 1234562;
                        notificationManager.cancel(mNotificationId);
                        startOffTimeService();
                        stopSelf();
                    }
                }
            };
            // Registered before the handler thread starts, so the inactivity checker's
            // turnOffDorvenor broadcast always has a receiver.
            registerReceiver(controlReceiver, actionFilter);
            // END ALL VARIABLE INITIALIZATION
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Each fix updates the distance, point log, coordinates, speed, movement flags and
            // speed window, and switches the accelerometer on or off.
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // A fix adds to the distance only when it lies more than 20 m from the last
                    // logged fix. Example: moving 15 m and then 15 m more adds nothing the first
                    // time and about 30 m the second, because the anchor stays put until that
                    // distance is crossed.
                    if (lastLocation != null && location.distanceTo(lastLocation) > 20) {
                        tripDistance += location.distanceTo(lastLocation);
                        lastLocation = location;
                        logLocation(lastLocation);
                    } else if (lastLocation == null) {
                        lastLocation = location;
                        logLocation(lastLocation);
                    }
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    speedKmh = location.getSpeed() * 3.6;
                    // Above 20 km/h the vehicle counts as moving and the inactivity timer resets.
                    // With the 15 km/h cut below, there is a band from 15 to 20 km/h where the
                    // accelerometer runs but the timer does not reset.
                    if (speedKmh > 20) {
                        wasMoving = true;
                        lastMovingTime = System.currentTimeMillis();
                    }
                    // Below 15 km/h the accelerometer listener is removed, which halts spike
                    // counting. At 15 km/h or more it is registered at the fastest delivery rate.
                    if (speedKmh < 15) {
                        sensorManager.unregisterListener(accelerometerListener);
                    } else {
                        sensorManager.registerListener(accelerometerListener,
                                accelerometer,
                                SensorManager.SENSOR_DELAY_FASTEST);
                    }
                    // Fills the five speed slots in order, then shifts every entry left by one and
                    // writes the new speed and time at the last index. Example: [10,20,30,40,50]
                    // followed by 60 becomes [20,30,40,50,60].
                    if (speedCount < speeds.length) {
                        speeds[speedCount] = speedKmh;
                        speedTimes[speedCount] = System.currentTimeMillis();
                        speedCount++;
                    } else {
                        for (int i = 1; i < speeds.length; i++) {
                            speeds[i - 1] = speeds[i];
                            speedTimes[i - 1] = speedTimes[i];
                        }
                        speeds[speedBufferSize - 1] = speedKmh;
                        speedTimes[speedBufferSize - 1] = System.currentTimeMillis();
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                public void onProviderEnabled(String provider) {

                }

                public void onProviderDisabled(String provider) {

                }
            };
            // Pick the best enabled location provider
            Criteria criteria = new Criteria();
            // Picks the best provider among the enabled ones, with no criteria set. Null means
            // none is enabled, and then no updates are requested.
            locationProvider = locationManager.getBestProvider(criteria, true);
            try {
                // Request location updates; with every provider off there is none to ask yet.
                if (locationProvider != null) {
                    // A minimum time and distance of 0 ask for every fix the provider delivers.
                    locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
                }
            } catch (SecurityException e) {
                // A missing location permission is logged and the service stops.
                Log.e(TAG, e.getMessage());
                stopSelf();
            }
            // Fills the three-axis window the same way as the speed window. When the window first
            // fills, the spikes are counted in full; after that, each new sample updates the count
            // incrementally and may start a crash check.
            accelerometerListener = new SensorEventListener() {
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                public void onSensorChanged(SensorEvent event) {
                    Sensor mySensor = event.sensor;
                    if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        if (accelCount < accelX.length) {
                            accelX[accelCount] = event.values[0];
                            accelY[accelCount] = event.values[1];
                            accelZ[accelCount] = event.values[2];
                            accelTimes[accelCount] = System.currentTimeMillis();
                            accelCount++;
                            // The full count runs once per fill, including after detectCrash
                            // resets accelCount. No crash check is attempted on the filling pass
                            // itself.
                            if (accelCount == accelX.length) {
                                spikeCount = countSpikes(accelX, accelY, accelZ);
                            }
                        } else {
                            // The oldest sample leaves the window, the new one enters it
                            spikeCount = adjustSpikeCount(spikeCount, accelX[0], accelY[0], accelZ[0], event.values[0], event.values[1], event.values[2]);
                            for (int i = 1; i < accelX.length; i++) {
                                accelX[i - 1] = accelX[i];
                                accelY[i - 1] = accelY[i];
                                accelZ[i - 1] = accelZ[i];
                                accelTimes[i - 1] = accelTimes[i];
                            }
                            accelX[accelBufferSize - 1] = event.values[0];
                            accelY[accelBufferSize - 1] = event.values[1];
                            accelZ[accelBufferSize - 1] = event.values[2];
                            accelTimes[accelBufferSize - 1] = System.currentTimeMillis();
                            // detectCrash checks analyzing itself as well; this check skips the
                            // call entirely during the five-second wait.
                            if (!analyzing) {
                                try {
                                    detectCrash();
                                } catch (IllegalStateException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                }
            };
            // END ALL SENSOR AND MONITOR LISTENERS INITIALIZATION
            active = true;
            // active was just set, so this branch always runs and starts the "Dorvenor Thread"
            // with the first inactivity check 15 s later.
            if (active) {
                threadStarted = true;
                final HandlerThread thread = new HandlerThread("Dorvenor Thread");
                thread.start();
                looper = thread.getLooper();
                handler = new Handler(looper);
                handler.postDelayed(inactivityChecker, 15000);
            }
        }
    return returnValue;
    }

    /**
     * If monitoring was enabled, this cancels the monitoring notification, posts the route summary
     * unless a crash was detected, updates totals, saves analytics, and releases the sensors,
     * location updates, receiver and looper. Any exception ends that block early, and the checks
     * after it release the receiver and handler if they are still held.
     */
    @Override

    public void onDestroy() {

        if (enabled) {
            try {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int mNotificationId = 1234562;
                notificationManager.cancel(mNotificationId);
                // After a detected crash no route summary is posted.
                if (!crashDetected) {
                    showRouteMap();
                }
                updateUserStats();
                saveTripAnalytics();
                sensorManager.unregisterListener(accelerometerListener);
                locationManager.removeUpdates(locationListener);
                locationManager = null;
                unregisterReceiver(controlReceiver);
                controlReceiver = null;
                // Quitting the looper ends the HandlerThread, and any pending inactivity checks
                // are dropped with it.
                handler.getLooper().quit();
                handler.removeCallbacksAndMessages(inactivityChecker);
            } catch (SecurityException e) {
                Log.e(TAG, "Some permissions missing: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        // controlReceiver is still set here only if the block above threw before unregistering it.
        if (controlReceiver != null) {
            unregisterReceiver(controlReceiver);
            controlReceiver = null;
        }

        // Covers the case where the enabled block threw before releasing the handler thread.
        // handler is null only if onStartCommand never reached the thread setup.
        if (handler != null) {
            handler.removeCallbacks(inactivityChecker);
            handler.getLooper().quit();
        }
        stopSelf();
        super.onDestroy();
    }


}
