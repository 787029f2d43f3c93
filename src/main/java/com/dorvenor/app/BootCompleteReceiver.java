/*
 * Clears the stored TimeoffMode flag whenever a broadcast arrives, then starts AutomaticOnService
 * with its automatic-on extra if the automaticOn setting allows it.
 */
package com.dorvenor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvenor.services.AutomaticOnService;

public class BootCompleteReceiver extends BroadcastReceiver {

    private void resetAndStartAutomaticOn(Context context) {
        SharedPreferences spSettings = context.getSharedPreferences("DorvenorPrefsFile", Context.MODE_PRIVATE);
        // A missing automaticOn setting counts as true, so the service starts unless the setting
        // was turned off.
        boolean automaticOn = spSettings.getBoolean("automaticOn", true);

        SharedPreferences.Editor spEditor = spSettings.edit();
        spEditor.putBoolean("TimeoffMode", false);
        // commit writes synchronously, so the flag is saved before the service is started.
        spEditor.commit();
        if (automaticOn) {
            Intent automaticOnIntent = new Intent(context, AutomaticOnService.class);
            automaticOnIntent.putExtra("com.dorvenor.app.AUTOMATIC_ON_EXTRA", true);
            context.startService(automaticOnIntent);

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        resetAndStartAutomaticOn(context);
    }

}
