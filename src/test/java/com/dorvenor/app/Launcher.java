/*
 * Walks the chain of activities starting from DorveNorDispatch. Each turn builds the current
 * intent's activity, lets the main looper settle, screenshots the activity and takes the next
 * activity it started. signUp and screenshot are the helpers for these steps. The signup property
 * is used up on the first login screen, and the walk stops when no activity was started or after
 * ten screens.
 */
package com.dorvenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvenor.app.login.LoginActivity;
import com.parse.ParseTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the app as Android does, under Robolectric (the host): the launcher activity, then each
 * activity it starts in turn. Prints which opened and writes a screenshot of each under
 * target/screens/. With -Dsignup=first,last,email,password,countryCode,phone it fills in and sends
 * the sign-up form when the login screen opens. The start, not a test: the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // The empty default leaves sign-up off.
        String signup = System.getProperty("signup", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), DorveNorDispatch.class);
        // Ten turns bound the walk, so screens that keep starting each other cannot loop forever.
        for (int i = 0; intent != null && i < 10; i++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Runs the work the activity posted during setup, so the screenshot and the next
            // started activity reflect it.
            ShadowLooper.idleMainLooper();
            System.out.println("Opened " + screen.getName());
            // A screen already finishing after setup gets no screenshot.
            if (!activity.isFinishing()) {
                screenshot(activity, screen.getSimpleName());
            }
            if (activity instanceof LoginActivity && !signup.isEmpty()) {
                signUp(activity, signup.split(","));
                // Clearing the value sends the form only once, even if the login screen opens
                // again.
                signup = "";
                // A one-element array holds the result because the lambda can only use effectively
                // final locals. The next activity is waited for rather than read at once.
                final Intent[] next = new Intent[1];
                ParseTestSupport.awaitMain(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
                intent = next[0];
            } else {
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    /**
     * fields are first name, last name, email, password, country code and phone. Fewer than six
     * throws ArrayIndexOutOfBoundsException. Index 4 is skipped by the loop and used for the
     * country picker instead.
     */
    private void signUp(Activity login, String[] fields) throws Exception {
        login.findViewById(R.id.button_switch_mode).performClick();
        int[] ids = {R.id.first_name, R.id.last_name, R.id.email, R.id.password};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) login.findViewById(ids[i])).setText(fields[i]);
        }
        ((EditText) login.findViewById(R.id.phone)).setText(fields[5]);

        login.findViewById(R.id.button_country_code).performClick();
        Intent pick = shadowOf(login).getNextStartedActivity();
        // Builds the picker from the intent the login screen started, as Android would.
        Activity flags = Robolectric.buildActivity(FlagsPhoneActivity.class, pick).setup().get();
        System.out.println("Opened " + FlagsPhoneActivity.class.getName());
        String[] countries = flags.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countries.length; i++) {
            // Matches entries by the code plus a comma, so a code of 34 selects an entry starting
            // "34," and not one starting "345,".
            if (countries[i].startsWith(fields[4] + ",")) {
                ((ListView) flags.findViewById(R.id.listView)).performItemClick(null, i, i);
            }
        }
        // Returns the picker's result to the login screen as if the picker had finished.
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, shadowOf(flags).getResultIntent());
        screenshot(login, "LoginActivity-signup");
        login.findViewById(R.id.button_submit).performClick();
        System.out.println("Signing up " + fields[2]);
    }

    private void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // With the qualifiers above, the screen is 720 by 1280 pixels (360 by 640 dp at twice the
        // base density). NATIVE graphics mode makes draw render real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use. A file of the same name is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + file.getPath());
    }
}
