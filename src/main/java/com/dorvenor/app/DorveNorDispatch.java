/*
 * Has no screen of its own: on creation it looks at the cached Parse user and the isJustLogin flag
 * in DorvenorPrefsFile, starts one of four activities, and finishes itself. With no user it opens
 * login. With a user it sends them to Main or the permissions screen, or on the flag's false
 * branch to the tutorial.
 */
package com.dorvenor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.parse.ParseUser;
import com.dorvenor.alarm.PermissionUtils;
import com.dorvenor.app.login.LoginActivity;

public class DorveNorDispatch extends Activity {

    private final String className = getClass().getSimpleName();

    // Copies the current Parse user's profile data into the shared preferences
    private void saveUserToPrefs() {
        // This is called only after dispatchUser has checked that a user is logged in, so
        // mParseUser is not null here.
        ParseUser mParseUser = ParseUser.getCurrentUser();
        SharedPreferences.Editor editor = this.getSharedPreferences("DorvenorPrefsFile", MODE_PRIVATE).edit();
        editor.putString("firstName", mParseUser.getString("first_name"));
        editor.putString("lastName", mParseUser.getString("last_name"));
        editor.putString("celNumber", mParseUser.getString("phone"));
        editor.putString("mail", mParseUser.getEmail());
        editor.putBoolean("signedUpInParse", true);
        editor.apply();
    }

    public void dispatchUser(){
        // If someone is logged in, route them onward; otherwise show the login screen
        if (ParseUser.getCurrentUser() != null){
            Intent dispatchIntent;
            // A missing key reads as true, so a fresh install with a cached user goes straight to
            // Main or permissions; only a stored false leads to the tutorial.
            if(isJustLogin()){
                if (PermissionUtils.hasAllPermissions(this)){
                    dispatchIntent = new Intent(getBaseContext(),Main.class);
                }else{
                    dispatchIntent = new Intent(getBaseContext(),PermissionsActivity.class);
                }
            }else{
                saveUserToPrefs();
                // commit writes synchronously, so the flag is true before the tutorial starts and
                // the next dispatch skips this branch.
                getSharedPreferences("DorvenorPrefsFile", 0).edit().putBoolean("isJustLogin", true).commit();
                dispatchIntent = new Intent(getBaseContext(),ViewPagerTutorialActivity.class);
                dispatchIntent.putExtra("dispatchSignup",true);
            }
            startActivity(dispatchIntent);
            // Finishing removes the dispatcher from the back stack, so Back from the next screen
            // does not route the user again.
            finish();
        }else {
            openLogin();
        }
    }

    public void openLogin() {
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public boolean isJustLogin(){
        SharedPreferences preferences = getSharedPreferences("DorvenorPrefsFile", 0);
        // Shares the same preferences file and key as the write in dispatchUser.
        return preferences.getBoolean("isJustLogin",true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dispatchUser();
    }
}
