/*
 * Covers received alerts from the push broadcast through to the notification list. push sends
 * Parse's push-receive broadcast carrying JSON data. The tests then read the posted notifications,
 * the EmergencyNotification objects pinned under ALL_NOTIFICATIONS, the newNotification preference
 * and the badge on Main's drawer row, and finally open NotificationList and click its rows.
 * awaitStored waits for the pinned count before stored objects are read.
 */
package com.dorvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvenor.alarm.EmergencyNotification;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Jobs 12 and 13: alerts pushed by contacts are shown, stored and listed. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedAlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void grant() {
        ParseTestSupport.grantInstallPermissions();
    }

    /** Delivers a push as Parse does: a broadcast to the app's push receiver with the JSON data. */
    private void push(String data) throws Exception {
        // setPackage limits the broadcast to this app's receivers. Idling the main looper then
        // delivers it before push returns.
        Intent push = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE).setPackage(app.getPackageName());
        // A null data argument leaves the extra out, giving a push without data.
        if (data != null) {
            push.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data);
        }
        app.sendBroadcast(push);
        ShadowLooper.idleMainLooper();
    }

    private List<EmergencyNotification> stored() throws Exception {
        return EmergencyNotification.getQuery().fromPin("ALL_NOTIFICATIONS").find();
    }

    /** The badge of Main's drawer row for the notifications. */
    private static TextView notificationsRowBadge() {
        // A new Main is built on each call, so the badge reflects the newNotification flag as it
        // stands now.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView drawer = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // Laying the drawer out at 1000 by 3000 pixels creates its rows as children. Rows are
        // found by their label, not by position.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 1000, 3000);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView name = row.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name);
            if (name != null && name.getText().toString().equals(main.getString(R.string.notifications))) {
                return row.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_badge);
            }
        }
        throw new AssertionError("no notifications row");
    }

    private void awaitStored(int count) throws Exception {
        ParseTestSupport.awaitMain(() -> stored().size() == count);
    }

    @Test
    public void alertsAreShownStoredAndListed() throws Exception {
        push("{\"name\":\"Luis\",\"phone\":\"34600333444\",\"latitude\":40.4168,\"longitude\":-3.7038,"
                + "\"emergency_type\":\"hospital\",\"panicID\":\"abc123\",\"alert\":\"Luis needs help\"}");
        // The alert is posted under notification id 1.
        Notification alert = shadowOf(notifications).getNotification(1);
        assertEquals("Luis needs help", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent map = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(EmergencyMap.class.getName(), map.getComponent().getClassName());
        // The pushed phone has no plus sign; the call action and the stored copy are expected with
        // a leading plus.
        assertEquals("34600333444", map.getStringExtra("PHONE"));
        assertEquals("hospital", map.getStringExtra("EMTYPE"));
        assertEquals("abc123", map.getStringExtra("PANICID"));
        assertEquals(-3.7038, map.getDoubleExtra("LONG", 0), 1e-9);
        assertEquals(map, shadowOf(alert.actions[0].actionIntent).getSavedIntent());
        assertEquals("tel:+34600333444", shadowOf(alert.actions[1].actionIntent).getSavedIntent().getDataString());
        awaitStored(1);
        Thread.sleep(1000); // the stored time of an alert counts whole seconds

        push("{\"name\":\"Eva\",\"phone\":\"+34600555666\",\"emergency_type\":\"iamok\",\"alert\":\"I'm fine, Eva\"}");
        // The second alert is posted under the same id 1, so it replaces the first. Its text is
        // expected to be built by the app, not taken from the alert field.
        Notification iamOk = shadowOf(notifications).getNotification(1);
        assertEquals("I'm OK, Eva", iamOk.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationList.class.getName(),
                shadowOf(iamOk.contentIntent).getSavedIntent().getComponent().getClassName());
        for (Notification sounding : new Notification[]{alert, iamOk}) {
            // getIdentifier returns 0 when no raw resource has the sound URI's last segment, so
            // each sound must name one of the app's raw resources.
            assertNotEquals(0, app.getResources().getIdentifier(sounding.sound.getLastPathSegment(), "raw", app.getPackageName()));
        }

        awaitStored(2);
        // The test does not rely on stored order, so the crash alert is picked out by name.
        EmergencyNotification crash = stored().get(0).getName().equals("Luis") ? stored().get(0) : stored().get(1);
        assertEquals("+34600333444", crash.getPhone());
        // The latitude is stored as text.
        assertEquals("40.4168", crash.getLatitude());
        // Receiving an alert sets newNotification, which shows the drawer badge. Opening
        // NotificationList clears the flag, and the badge is then gone.
        assertTrue(app.getSharedPreferences("DorvenorPrefsFile", 0).getBoolean("newNotification", false));

        assertEquals(View.VISIBLE, notificationsRowBadge().getVisibility());
        NotificationList list = Robolectric.buildActivity(NotificationList.class).setup().get();
        ListView rows = list.findViewById(R.id.notification_list);
        ParseTestSupport.awaitMain(() -> rows.getAdapter().getCount() == 2);
        assertFalse(app.getSharedPreferences("DorvenorPrefsFile", 0).getBoolean("newNotification", true));
        TextView newestKind = rows.getAdapter().getView(0, null, rows).findViewById(R.id.tipoemergencia);
        assertEquals(list.getString(R.string.iamok), newestKind.getText().toString());
        TextView panicKind = rows.getAdapter().getView(1, null, rows).findViewById(R.id.tipoemergencia);
        assertEquals("Panic button: Hospital", panicKind.getText().toString());

        assertEquals(View.GONE, notificationsRowBadge().getVisibility());

        rows.performItemClick(null, 0, 0);
        assertNull(shadowOf(list).getNextStartedActivity());
        rows.performItemClick(null, 1, 1);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals("Luis", opened.getStringExtra("NAME"));
        assertEquals(40.4168, opened.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals("abc123", opened.getStringExtra("PANICID"));
        assertEquals(crash.getShortTime(), opened.getStringExtra("TIME"));
    }

    @Test
    public void pushesThatAreNotAlertsAreNotStored() throws Exception {
        // Sends three pushes that are not storable alerts: no data, a plain alert text, and a
        // crash with empty position and panic id. Exactly one notification is expected, and
        // nothing is stored.
        push(null);
        push("{\"alert\":\"Welcome to DorveNor\"}");
        push("{\"name\":\"Luis\",\"phone\":\"34600333444\",\"latitude\":\"\",\"longitude\":\"\","
                + "\"emergency_type\":\"crash\",\"panicID\":\"\"}");

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(stored().isEmpty());
    }
}
