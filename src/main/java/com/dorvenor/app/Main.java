/*
 * Runs the home screen along three paths. The drive button reads the buttonDriving preference and
 * either broadcasts turnOffDorvenor or starts CrashDetectionService, and monitoringReceiver
 * repaints the button from the on and off broadcasts. The panic button takes the best last known
 * fix and opens EmergencyDialogFragment with it; onOptionSelected then saves an EmergencyButton
 * object, pushes to and texts the contacts, and opens EmergencyStateActivity. The drawer maps item
 * identifiers to screens, and onResume refreshes the button and the notifications badge from
 * SharedPreferences.
 */
package com.dorvenor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.d.ProfileDrawerItem;
import com.mikepenz.materialdrawer.d.SecondaryDrawerItem;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dorvenor.alarm.MessageSender;
import com.dorvenor.services.AudioRecorderService;
import com.dorvenor.services.CrashDetectionService;

/**
 * Home screen: the drive button starts or stops crash detection, the panic button opens the
 * emergency options, and the drawer leads to the other screens.
 */
public class Main extends android.support.v7.app.AppCompatActivity implements EmergencyDialogFragment.EmergencyDialogListener {

    /**
     * Drawer identifiers shared by setupDrawer, its click listener and the badge update in
     * onResume; each must stay unique for the ternary chain to pick the right screen.
     */
    private static final long ITEM_CONTACTS = 1, ITEM_HOSPITALS = 2, ITEM_TRIPS = 3, ITEM_NOTIFICATIONS = 4,
            ITEM_TUTORIAL = 5;

    private SharedPreferences prefs;
    private Button driveButton;
    private Drawer drawer;
    private EmergencyDialogFragment emergencyDialog;
    /**
     * Fix taken when the panic dialog opened, or null if none. onOptionSelected reuses it, so the
     * saved, pushed and texted coordinates match what the dialog was given.
     */
    private Location panicLocation;

    /**
     * Follows CrashDetectionService: it broadcasts turnOnDorvenor when monitoring starts, and
     * turnOffDorvenor stops it.
     */
    private final BroadcastReceiver monitoringReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Given the filter, any action other than turnOnDorvenor can only be turnOffDorvenor,
            // so it shows the stopped state.
            showDriving("com.dorvenor.app.turnOnDorvenor".equals(intent.getAction()));
        }
    };

    private void showDriving(boolean driving) {
        driveButton.setText(driving ? R.string.main_stop_driving : R.string.main_start_driving);
        driveButton.setSelected(driving);
    }

    private void toggleDriving() {
        // The direction comes from the buttonDriving preference, not from how the button looks.
        // Turning on only starts the service, and the label changes once the service's broadcast
        // arrives.
        if (prefs.getBoolean("buttonDriving", false)) {
            sendBroadcast(new Intent("com.dorvenor.app.turnOffDorvenor"));
        } else {
            startService(new Intent(this, CrashDetectionService.class));
        }
    }

    /**
     * The most accurate last known fix of the enabled providers, or null when there is none.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked, and a provider with no cached fix is skipped.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // A lower accuracy value means a smaller error radius, so it wins: fixes of 20 m and 5
            // m keep the 5 m one. On a tie the earlier provider stays.
            if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }
        return best;
    }

    private void showEmergencyDialog() {
        panicLocation = getLastKnownLocation();
        emergencyDialog = new EmergencyDialogFragment();
        // Without a fix the dialog gets no arguments at all, rather than zero coordinates.
        if (panicLocation != null) {
            Bundle args = new Bundle();
            args.putDouble("latitude", panicLocation.getLatitude());
            args.putDouble("longitude", panicLocation.getLongitude());
            emergencyDialog.setArguments(args);
        }
        emergencyDialog.show(getSupportFragmentManager(), "emergency");
    }

    /**
     * Saves the alert as an EmergencyButton; once saved, its id goes with the push to the contacts
     * and names the object the recording is uploaded to. The SMS and the emergency screen do not
     * wait for the save.
     */
    @Override
    public void onOptionSelected(final String option) {
        // Needs showEmergencyDialog to have run first, since that sets emergencyDialog and
        // panicLocation.
        emergencyDialog.dismiss();
        // With no fix, both coordinates are sent as 0.
        final double latitude = panicLocation == null ? 0 : panicLocation.getLatitude();
        final double longitude = panicLocation == null ? 0 : panicLocation.getLongitude();
        final String firstName = prefs.getString("firstName", "");

        final ParseObject emergency = new ParseObject("EmergencyButton");
        emergency.put("user", ParseUser.getCurrentUser());
        emergency.put("type", option);
        // Coordinates are stored as text through string concatenation, so 41.38 becomes "41.38".
        emergency.put("lat", latitude + "");
        emergency.put("long", longitude + "");
        emergency.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Runs after the save either way; if it failed, the alert still goes out with an
                // empty panic id.
                String panicId = e == null ? emergency.getObjectId() : "";
                MessageSender.sendCrashAlert(Main.this, firstName + " " + getString(R.string.emergency_message_button),
                        latitude, longitude, option, panicId);
                // The recording is attached to the saved object's id, so it starts only after a
                // successful save and only when the user enabled it in settings.
                if (e == null && prefs.getBoolean("settingsAudioRecording", false)) {
                    Intent recordIntent = new Intent(getApplicationContext(), AudioRecorderService.class);
                    recordIntent.putExtra("objectId", panicId);
                    recordIntent.putExtra("type", "EmergencyButton");
                    startService(recordIntent);
                }
            }
        });

        // Sent at once, alongside the save, with a maps query of the same coordinates, for example
        // q=41.38,2.17.
        MessageSender.sendSmsToContacts(this, "DorveNor: " + firstName + " " + getString(R.string.emergency_message_button)
                + " maps.google.com/maps?q=" + latitude + "," + longitude);

        Intent intent = new Intent(this, EmergencyStateActivity.class);
        intent.putExtra("type", option);
        startActivity(intent);
    }

    private void setupDrawer(Toolbar toolbar) {
        ProfileDrawerItem profile = new ProfileDrawerItem()
                .withName(prefs.getString("firstName", "") + " " + prefs.getString("lastName", ""))
                .withEmail(prefs.getString("mail", ""))
                .withIcon(R.mipmap.ic_launcher);
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .addDrawerItems(profile.withSelectable(false),
                        new SecondaryDrawerItem().withName(R.string.contacts).withIdentifier(ITEM_CONTACTS),
                        new SecondaryDrawerItem().withName(R.string.nearby_hospitals).withIdentifier(ITEM_HOSPITALS),
                        new SecondaryDrawerItem().withName(R.string.title_trip_list).withIdentifier(ITEM_TRIPS),
                        new SecondaryDrawerItem().withName(R.string.notifications).withIdentifier(ITEM_NOTIFICATIONS),
                        new SecondaryDrawerItem().withName(R.string.tutorial).withIdentifier(ITEM_TUTORIAL))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        long id = drawerItem.getIdentifier();
                        // Identifiers outside the chain, such as the profile row's, map to null
                        // and open nothing.
                        Class<?> screen = id == ITEM_CONTACTS ? EmergencyContactsActivity.class
                                : id == ITEM_HOSPITALS ? NearbyHospitalsActivity.class
                                : id == ITEM_TRIPS ? TripListActivity.class
                                : id == ITEM_NOTIFICATIONS ? NotificationList.class
                                : id == ITEM_TUTORIAL ? ViewPagerTutorialActivity.class : null;
                        if (screen != null) {
                            startActivity(new Intent(Main.this, screen));
                        }
                        // Returning false does not consume the click, so the drawer library goes
                        // on with its default handling.
                        return false;
                    }
                })
                .build();
    }

    private void openTripsIfAsked(Intent intent) {
        // The trip summary notification opens Main with this extra.
        if (intent.getBooleanExtra("monitoringOffClick", false)) {
            startActivity(new Intent(this, TripListActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The same preferences file that NotificationList and LoginActivity write, so flags they
        // set show up here.
        prefs = getSharedPreferences("DorvenorPrefsFile", MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        // Must run after prefs is assigned, because setupDrawer reads the profile name and mail
        // from it.
        setupDrawer(toolbar);

        driveButton = (Button) findViewById(R.id.button_drive);
        driveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDriving();
            }
        });
        findViewById(R.id.button_panic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmergencyDialog();
            }
        });

        IntentFilter filter = new IntentFilter("com.dorvenor.app.turnOnDorvenor");
        filter.addAction("com.dorvenor.app.turnOffDorvenor");
        // Registered for the whole activity lifetime and paired with the unregister in onDestroy,
        // so the button also follows broadcasts sent while the screen is in the background.
        registerReceiver(monitoringReceiver, filter);
        openTripsIfAsked(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openTripsIfAsked(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints from the stored flag on every return to the screen, and refreshes the badge
        // that NotificationList clears.
        showDriving(prefs.getBoolean("buttonDriving", false));
        // The notifications row is marked while an alert has arrived that the list has not shown.
        drawer.updateBadge(ITEM_NOTIFICATIONS, new StringHolder(prefs.getBoolean("newNotification", false) ? "!" : null));
    }

    @Override
    protected void onDestroy() {
        // Must mirror the register in onCreate, because unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(monitoringReceiver);
        super.onDestroy();
    }
}
