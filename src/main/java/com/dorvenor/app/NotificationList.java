/*
 * Shows the alerts stored in the local Parse pin and re-reads them on every onResume.
 * loadNotifications queries the pin in the background, sorts by the parsed arrival time and
 * refills the NotificationAdapter. A tap on a row whose type is not iamok sends that row's fields
 * to EmergencyMap. Opening the list also clears the newNotification flag that Main turns into a
 * drawer badge.
 */
package com.dorvenor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.dorvenor.alarm.EmergencyNotification;
import com.dorvenor.alarm.NotificationAdapter;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Lists the received alerts that DorveNorPushReceiver pinned under "ALL_NOTIFICATIONS", newest
 * first. A crash or panic alert opens its map.
 */
public class NotificationList extends android.support.v7.app.AppCompatActivity {
    private final String tag = getClass().getSimpleName();
    private NotificationAdapter adapter;

    private void openMap(EmergencyNotification notification) {
        Intent intent = new Intent(this, EmergencyMap.class);
        intent.putExtra("NAME", notification.getName());
        intent.putExtra("PHONE", notification.getPhone());
        intent.putExtra("EMTYPE", notification.getEmergencyType());
        intent.putExtra("TIME", notification.getShortTime());
        // Latitude and longitude are kept as text and parsed here; text that is not a number makes
        // Double.parseDouble throw.
        intent.putExtra("LAT", Double.parseDouble(notification.getLatitude()));
        intent.putExtra("LONG", Double.parseDouble(notification.getLongitude()));
        intent.putExtra("PANICID", notification.getPanicId());
        startActivity(intent);
    }

    /**
     * When the alert arrived, read back from its stored time text, which DorveNorPushReceiver
     * formats in the device's locale; an unreadable one counts as oldest.
     */
    private static Date receivedAt(DateFormat format, EmergencyNotification notification) {
        try {
            return format.parse(notification.getTime());
        } catch (java.text.ParseException e) {
            // Epoch zero sorts after every real date in the descending order used below.
            return new Date(0);
        }
    }

    private void loadNotifications() {
        EmergencyNotification.getQuery().fromPin("ALL_NOTIFICATIONS").findInBackground(new FindCallback<EmergencyNotification>() {
            @Override
            public void done(List<EmergencyNotification> notifications, ParseException e) {
                // After a failed query the list keeps whatever it showed before.
                if (e != null) {
                    Log.e(tag, "Error: " + e.getMessage());
                    return;
                }
                // Built once per load and shared by every comparison, using the long date and time
                // style in the current configuration's locale.
                final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG,
                        getResources().getConfiguration().locale);
                Collections.sort(notifications, new Comparator<EmergencyNotification>() {
                    @Override
                    public int compare(EmergencyNotification first, EmergencyNotification second) {
                        // The arguments are swapped to sort newest first: an alert from 10:05
                        // comes before one from 09:40, and unreadable times end up last.
                        return receivedAt(format, second).compareTo(receivedAt(format, first));
                    }
                });
                // Clearing first keeps repeated onResume loads from stacking duplicate rows.
                adapter.clear();
                adapter.addAll(notifications);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.notifications);

        adapter = new NotificationAdapter(this);
        ListView listView = (ListView) findViewById(R.id.notification_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EmergencyNotification notification = adapter.getItem(position);
                // An "I'm OK" alert has no place to show.
                if (!notification.getEmergencyType().equals("iamok")) {
                    openMap(notification);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before loading, as soon as the list is on screen, so Main's badge is gone on the
        // next return there.
        getSharedPreferences("DorvenorPrefsFile", MODE_PRIVATE).edit().putBoolean("newNotification", false).apply();
        loadNotifications();
    }
}
