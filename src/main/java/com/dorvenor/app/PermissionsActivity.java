/*
 * Gates the app on runtime permissions. The grant button requests them, and both onResume and the
 * request result call continueIfGranted, which moves on and finishes only once PermissionUtils
 * reports everything granted.
 */
package com.dorvenor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.dorvenor.alarm.PermissionUtils;

/**
 * Asks for the runtime permissions that PermissionUtils.hasAllPermissions checks. Once they are all
 * granted it goes on: to the first-time contacts after the tutorial, otherwise to Main.
 */
public class PermissionsActivity extends Activity {

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};

    private void continueIfGranted() {
        if (PermissionUtils.hasAllPermissions(this)) {
            // The fromTutorial extra picks the next screen; without it, Main opens.
            Class<?> next = getIntent().getBooleanExtra("fromTutorial", false)
                    ? FirstTimeEmergencyContactsActivity.class : Main.class;
            startActivity(new Intent(this, next));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions);
        findViewById(R.id.button_grant_permissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code is not checked in onRequestPermissionsResult, so any value
                // works.
                ActivityCompat.requestPermissions(PermissionsActivity.this, PERMISSIONS, 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on resume also skips this screen when everything was already granted, or was
        // granted from system settings.
        continueIfGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If anything was denied, the activity stays and the button can ask again.
        continueIfGranted();
    }
}
