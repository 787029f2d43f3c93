/*
 * Shows one emergency alert passed in through intent extras: name, time, type label and icon, a
 * map marker at the alert's coordinates, and an optional audio recording with play, pause, stop
 * and a seek bar. onCreate reads the extras and fills the views, asks for the map asynchronously
 * and, when online, reverse-geocodes the coordinates on a worker thread and puts the address in
 * the marker's snippet. onResume fetches the recording from a Parse object chosen by type and id,
 * retrying while it has no audio file; the bytes go through a cache file into a MediaPlayer.
 * onPause releases the player so the next resume loads it again.
 */
package com.dorvenor.app;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class EmergencyMap extends android.support.v7.app.AppCompatActivity implements OnMapReadyCallback {
    private final String logTag = getClass().getSimpleName();
    private Toolbar toolbar;
    private GoogleMap map;
    private Marker marker;
    /**
     * Empty strings rather than null, so title and address can go into the marker even before they
     * are filled in.
     */
    private String name = "", phone = "", emergencyType = "", title = "", time = "", address = "";
    private String panicId;
    private Double latitude = 0.0, longitude = 0.0;

    private MediaPlayer mediaPlayer;
    private LinearLayout soundControls;
    private ImageButton playPauseButton, stopButton;
    private SeekBar soundSeekBar;
    private Handler progressHandler;

    /**
     * audioLoaded keeps onResume from fetching again once a recording reached the player; playing
     * is set by the first start and cleared on each resume, and stopPlayback acts only while it is
     * set.
     */
    private boolean audioLoaded, playing;
    /**
     * retriesLeft counts the 3-second retries still allowed when the Parse object has no audio
     * file yet; it starts at maxRetries, so up to 10 retries, about 30 seconds.
     */
    private int retriesLeft;
    private final int maxRetries = 10, extraRetries = 3;

    /**
     * Returns "address line, locality, country" for the first geocoder match, or an empty string
     * when there is no match or the lookup throws IOException. Geocoder may do network I/O, so
     * onCreate calls this from a worker thread.
     */
    private String reverseGeocode(double lat, double lng) {
        StringBuilder sb = new StringBuilder();
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                sb.append(address.getAddressLine(0)).append(", ");
                sb.append(address.getLocality()).append(", ");
                sb.append(address.getCountryName());
            }
        } catch (IOException e) {
            Log.e(logTag, e.getMessage());
        }
        return sb.toString();
    }

    /**
     * The player is fed from a file descriptor, so the downloaded bytes are first written to a
     * file in the cache directory. prepare is synchronous; once it returns the duration is known
     * and becomes the seek bar's maximum, so bar progress is in milliseconds.
     */
    private void playAudio(byte[] data) {
        // Save data into a temporary file
        try {
            File temp = File.createTempFile("temp_audio", "m4a", getCacheDir());
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(data);
            fos.close();

            mediaPlayer = new MediaPlayer();
            FileInputStream fis = new FileInputStream(temp);

            mediaPlayer.setDataSource(fis.getFD());
            // The player holds its own descriptor now, so the stream and the file can go.
            fis.close();
            temp.delete();
            mediaPlayer.prepare();
            // At the end of playback the bar is pinned to its maximum and the button shows play
            // again; pressing play then starts from the beginning.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    soundSeekBar.setProgress(mediaPlayer.getDuration());
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                }
            });

            // The controls appear only once a recording is prepared; onResume hides them again.
            soundControls.setVisibility(View.VISIBLE);
            soundSeekBar.setMax(mediaPlayer.getDuration());

        } catch (IOException e) {
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Pauses and seeks to 0 instead of calling stop, so the prepared player can play again without
     * another prepare. Does nothing before the first start since the last resume.
     */
    private void stopPlayback() {
        if (mediaPlayer != null && playing) {
            if (progressHandler != null) {
                // Clearing queued callbacks ends the 500 ms seek bar loop before the bar is reset
                // to 0.
                progressHandler.removeCallbacksAndMessages(null);
            }
            mediaPlayer.pause();
            playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
            mediaPlayer.seekTo(0);
            soundSeekBar.setProgress(0);
        }
    }

    /**
     * Chooses pause or play from the player's own state; before playAudio has created a player,
     * presses do nothing.
     */
    private void togglePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                // progressHandler is set by now, because the player can only be playing after the
                // start branch below ran startSeekBarUpdates.
                progressHandler.removeCallbacksAndMessages(null);
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
            } else {
                playing = true;
                mediaPlayer.start();
                startSeekBarUpdates();
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
            }
        }
    }

    /**
     * Looks up the alert's Parse record by panicId, in CarCrash for crash alerts and
     * EmergencyButton otherwise, then downloads its audioFile and hands the bytes to playAudio. If
     * the record has no audio file yet, another attempt is scheduled 3000 ms later while
     * retriesLeft is above zero. Nothing happens if the type or id extra was missing, and a failed
     * query or download is only logged.
     */
    private void loadAudioRecording() {
        Runnable backgroundAudioLoad = new Runnable() {
            @Override
            public void run() {
                if (emergencyType != null && panicId != null) {
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(emergencyType.equals("crash") ? "CarCrash" : "EmergencyButton");
                    query.getInBackground(panicId, new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject parseObject, ParseException e) {
                            if (e == null) {

                                if (parseObject.has("audioFile")) {
                                    ParseFile audio = (ParseFile) parseObject.get("audioFile");
                                    audio.getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] bytes, ParseException e) {
                                            if (e == null) {
                                                playAudio(bytes);
                                                audioLoaded = true;
                                            } else {
                                                Log.e(logTag, e.getMessage());
                                            }
                                        }
                                    });
                                } else if (retriesLeft > 0) {
                                    // The retry waits on a timer, not on the main thread.
                                    retriesLeft--;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadAudioRecording();
                                        }
                                    }, 3000);
                                }

                            } else {
                                Log.e(logTag, e.getMessage());
                            }
                        }
                    });
                }
            }
        };

        // The query is started from a plain thread; getInBackground itself is asynchronous and
        // reports through its callback.
        Thread backgroundThread = new Thread(backgroundAudioLoad);
        backgroundThread.start();
    }

    /**
     * Place a call to who triggered the panic button
     */
    public void callButton(View v) {
        // ACTION_CALL dials straight away and needs the CALL_PHONE permission. A number without a
        // leading plus gets one, e.g. 5551234 becomes +5551234; the result is stored back in
        // phone, so repeated presses add no more.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        if (!phone.substring(0, 1).equals("+"))
            phone = "+" + phone;
        callIntent.setData(Uri.parse("tel:" + phone));
        startActivity(callIntent);
    }

    /**
     * Makes a Handler on the calling thread and runs a loop that moves the seek bar to the
     * player's position every 500 ms. The loop stops rescheduling itself once the player is not
     * playing, and pause and stop also clear its queued callbacks.
     */
    public void startSeekBarUpdates() {
        progressHandler = new Handler();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    soundSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                    progressHandler.postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * Provide directions from the user's location to the emergency location
     */
    public void getDirections(View v) {
        // Only the destination goes in the URL, as latitude and longitude joined by a comma, e.g.
        // daddr=40.1,-3.5; any app that handles the link may open it.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude)));
    }

    /**
     * This check if the device is connected to the internet
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network, or one not connected, counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "CREATINGGGGGGG");

        // Playback state is reset first so each creation starts with no loaded audio and a full
        // retry budget.
        audioLoaded = false;
        playing = false;
        retriesLeft = maxRetries;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_map);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.activity_emergency_map_title);
            getSupportActionBar().show();
        }

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.d(logTag, "extras null");
        }
        if (extras != null) {
            //get the extra information from the intent
            name = extras.getString("NAME");
            phone = extras.getString("PHONE");
            emergencyType = extras.getString("EMTYPE");
            time = extras.getString("TIME");

            // getDouble gives 0.0 for a missing key, so a missing coordinate puts the marker at
            // 0,0.
            latitude = extras.getDouble("LAT");
            longitude = extras.getDouble("LONG");
            panicId = extras.getString("PANICID");
        } else {
            Log.d(logTag, "LE FINISH");
            // finish only schedules the close; the rest of onCreate still runs, on the default
            // field values.
            finish();
        }

        //set fields in the view with appropriate values from the intent
        TextView name = (TextView) findViewById(R.id.accname);
        name.setText(this.name);

        TextView timefield = (TextView) findViewById(R.id.acc_time);
        timefield.setText(time);

        TextView typefield = (TextView) findViewById(R.id.tipoemergencia);
        ImageView icon = (ImageView) findViewById(R.id.tpemerg);

        // Crash alerts use the crash label as both type text and marker title. Other types are
        // panic-button alerts whose title gets the specific label appended, e.g. panic title plus
        // ": " plus the fire label; an unknown type keeps the plain title and leaves the type
        // field as the layout set it.
        if (emergencyType.equals("crash")) {
            typefield.setText(getResources().getString(R.string.crash));
            title = getResources().getString(R.string.crash);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.alert_crash_icon));
        } else {
            title = getString(R.string.panic_button);
            switch (emergencyType) {
                case "fire":
                    typefield.setText(getString(R.string.popup_fire));
                    title += ": " + getString(R.string.popup_fire);
                    break;
                case "security":
                    typefield.setText(getString(R.string.popup_security));
                    title += ": " + getString(R.string.popup_security);
                    break;
                case "hospital":
                    typefield.setText(getString(R.string.popup_hospital));
                    title += ": " + getString(R.string.popup_hospital);
                    break;
            }
            icon.setImageDrawable(getResources().getDrawable(R.drawable.alert_sos_icon));
        }

        //adds the map
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // The map callback runs on the main thread after onCreate returns; the address may come
        // later and is then put on the marker.
        mapFragment.getMapAsync(this);

        //performs the reverse geocoding (coordinates to text address) off the main thread
        if (isOnline())
            new Thread(new Runnable() {
                @Override
                public void run() {
                    address = reverseGeocode(latitude, longitude);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // marker is null if the map is not ready yet; onMapReady then reads
                            // address itself when it builds the marker.
                            if (marker != null) {
                                marker.setSnippet(address);
                            }
                        }
                    });
                }
            }).start();

        soundControls = (LinearLayout) findViewById(R.id.sound_controls);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
        stopButton = (ImageButton) findViewById(R.id.stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayback();
            }
        });
        soundSeekBar = (SeekBar) findViewById(R.id.sound_seekbar);
        soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player; the update loop's own setProgress calls
                // pass fromUser false and are ignored.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        // Zoom 16 centres the camera on the alert; the info window opens at once with the title
        // and whatever address is known by then.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(latitude, longitude), 16));

        marker = map.addMarker(new MarkerOptions().title(title).
                snippet(this.address).position(new LatLng(latitude, longitude)));
        marker.showInfoWindow();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        Bundle extras = i.getExtras();
        Log.d(logTag, "onnewintent " + (extras != null));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The player is released fully, and audioLoaded and retriesLeft reset, so the next
        // onResume downloads and prepares the recording again.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            audioLoaded = false;
            retriesLeft = maxRetries;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Controls left over from a released player are hidden until playAudio prepares a new one.
        // The fetch runs only when online and nothing is loaded yet.
        playing = false;
        if (soundControls.getVisibility() == View.VISIBLE) {
            soundControls.setVisibility(View.GONE);
        }
        if (isOnline() && !audioLoaded) {
            loadAudioRecording();
        }
    }
}
