/*
 * Checks whether the app holds the permissions it relies on, and separately posts a notification
 * that opens PermissionsActivity. The two methods are independent and neither calls the other.
 */
package com.dorvenor.alarm;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.dorvenor.app.PermissionsActivity;
import com.dorvenor.app.R;

public class PermissionUtils {

    /**
     * The id is fixed, so posting again replaces the earlier notification instead of stacking a
     * new one.
     */
    private static final int NOTIFICATION_NO_PERMISSION = 1234563;

    public static boolean hasAllPermissions(Context context) {
        boolean hasBatteryPrivileges = true;
        // The battery-optimisation check applies only from Android M; on older versions it counts
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int batteryPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            hasBatteryPrivileges = batteryPermission == PackageManager.PERMISSION_GRANTED;
        }
        // For example, with location, CALL_PHONE, SEND_SMS and RECEIVE_SMS granted but the battery
        // permission denied, Android M gives false, while the same grants on an older release give
        // true.
        int locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int smsCallPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        int sendSmsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
        int receiveSmsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS);

        // returns true if all permissions are granted
        return locationPermission == PackageManager.PERMISSION_GRANTED &&
                smsCallPermission == PackageManager.PERMISSION_GRANTED &&
                sendSmsPermission == PackageManager.PERMISSION_GRANTED &&
                receiveSmsPermission == PackageManager.PERMISSION_GRANTED &&
                hasBatteryPrivileges;
    }

    public static void showPermissionsNotification(Context context) {
        Intent notificationIntent = new Intent(context, PermissionsActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // clears that task's existing activities before PermissionsActivity starts.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_no_permissions_title))
                .setContentText(context.getString(R.string.notification_no_permissions_text))
                .setContentIntent(pendingIntent)
                .setTicker(context.getString(R.string.notification_no_permissions_ticker))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_NO_PERMISSION, notificationBuilder.build());
    }
}
