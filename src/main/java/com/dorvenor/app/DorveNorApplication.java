/*
 * Runs once when the app process starts, before any activity. It registers two Parse subclasses,
 * initializes Parse with a local datastore, and saves the device installation with a sender id. It
 * then starts the Facebook SDK and Parse's Facebook bridge, and records an app activation event.
 */
package com.dorvenor.app;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.dorvenor.alarm.EmergencyContact;
import com.dorvenor.alarm.EmergencyNotification;

public class DorveNorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Subclasses must be registered before Parse.initialize so that queries and pins return
        // these types instead of plain ParseObject.
        ParseObject.registerSubclass(EmergencyNotification.class);
        ParseObject.registerSubclass(EmergencyContact.class);
        Parse.Configuration configuration = new Parse.Configuration.Builder(getApplicationContext())
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build();
        Parse.initialize(configuration);

        // The current installation is only available after initialize, so this must come after it;
        // the background save's result is not checked.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
        installation.saveInBackground();

        // Initialize the Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Initialize Parse's Facebook integration
        ParseFacebookUtils.initialize(getApplicationContext());

        AppEventsLogger.activateApp(this);
    }
}
