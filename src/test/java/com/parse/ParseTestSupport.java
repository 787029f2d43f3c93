/*
 * Static helpers the tests share for Parse and the local server: undoing Parse's initialisation,
 * waiting on the main looper for asynchronous Parse work, granting install permissions, creating
 * users and contacts, and raw HTTP calls with the master key. reset() reaches package-level fields
 * of ParseFacebookUtils, which is why the class sits in com.parse. signUpUser makes the current
 * user, which contactWithDevice needs. callServer is the single path for every server request.
 */
package com.parse;

import com.dorvenor.alarm.EmergencyContact;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Test helper in Parse's package: Parse keeps static state, and Robolectric starts the application
 * again for every test.
 */
public final class ParseTestSupport {

    private ParseTestSupport() {
    }

    /** Undoes Parse.initialize and ParseFacebookUtils.initialize, so the next test can run them. */
    public static void reset() {
        ParseFacebookUtils.isInitialized = false;
        ParseFacebookUtils.controller = null;
        Parse.disableLocalDatastore();
        Parse.destroy();
    }

    /**
     * Runs the main looper until the condition holds: Parse answers on background threads and
     * hands its callbacks to the main thread.
     */
    public static void awaitMain(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of wall-clock time. The condition is checked before each pass, so
        // one that already holds returns at once without running the looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            // Each pass runs the pending main-thread callbacks, then sleeps 20 ms so background
            // threads can progress; an exception from the condition passes straight to the test.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Grants the manifest's install-time permissions, as Android does when the app is installed;
     * Parse's eventually queue checks ACCESS_NETWORK_STATE.
     */
    public static void grantInstallPermissions() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.WAKE_LOCK", "android.permission.VIBRATE", "android.permission.RECEIVE_BOOT_COMPLETED",
                "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
    }

    /** Signs a new user up on the local Parse Server; the user becomes the current user. */
    public static ParseUser signUpUser(String firstName, String phone) throws ParseException {
        ParseUser user = new ParseUser();
        // The lowercased name plus nanoTime keeps the address unique across tests, and the same
        // value serves as both username and email.
        String email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.put("first_name", firstName);
        user.put("last_name", "Test");
        user.put("phone", phone);
        // signUp() blocks until the server answers and throws ParseException on failure, which
        // reaches the test.
        user.signUp();
        return user;
    }

    /**
     * GETs a path of the local server (stubs/server) with the server's master key and returns the
     * body, e.g. "/parse/installations?where=..." or "/test/pushes" (what the push stand-in sent).
     */
    public static String fetchFromServer(String path) throws IOException {
        return callServer("GET", path, null);
    }

    /** The EmergencyContact rows the server holds for a phone, as the query's JSON. */
    public static String serverContacts(String phone) throws IOException {
        return fetchFromServer("/parse/classes/EmergencyContact?where="
                + URLEncoder.encode("{\"phone\":\"" + phone + "\"}", "UTF-8"));
    }

    /** Calls the local server with the master key; body, when given, is sent as JSON. */
    public static String callServer(String method, String path, String body) throws IOException {
        // Each call opens a new connection to the local server, with path appended as given, query
        // string included.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337" + path).openConnection();
        connection.setRequestMethod(method);
        // Both headers go on every request, and the master key lets queries see rows that ACLs
        // would hide from a user.
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Master-Key", "local-master-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Writing the body before getInputStream() sends it with the request as UTF-8 JSON.
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For an error status, getInputStream() throws IOException, so a failed request fails the
        // test instead of returning the error body.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A phone number that no other test uses. */
    public static String uniquePhone() {
        // Takes nanoTime modulo 10^8, zero-padded to eight digits: a remainder of 1234 gives
        // "+34600001234".
        return "+346" + String.format("%08d", System.nanoTime() % 100000000);
    }

    /** An unsaved, inactive emergency contact of that user, readable by that user only. */
    public static EmergencyContact emergencyContact(ParseUser owner, String name, String phone) {
        EmergencyContact contact = new EmergencyContact();
        contact.setName(name);
        contact.setPhone(phone);
        contact.setActive(false);
        contact.setUser(owner);
        // The ACL grants read and write to the owner alone.
        contact.setACL(new ParseACL(owner));
        return contact;
    }

    /**
     * Gives the current user a saved, pinned emergency contact, and registers on the server the
     * installation of that contact's device, found by the phone's digits as the app pushes to it.
     * Returns the installation's objectId.
     */
    public static String contactWithDevice(String name, String phone) throws Exception {
        EmergencyContact contact = emergencyContact(ParseUser.getCurrentUser(), name, phone);
        // save() stores the contact on the server, and pin() keeps a copy in the local datastore.
        contact.save();
        contact.pin();
        // The installation's phone keeps only the digits: "+34600111222" becomes "34600111222".
        String installation = callServer("POST", "/parse/installations", "{\"installationId\":\""
                + java.util.UUID.randomUUID() + "\",\"deviceType\":\"android\",\"phone\":\""
                + phone.replaceAll("[^\\d]", "") + "\"}");
        // The server answers the POST with JSON that holds the new objectId.
        return new org.json.JSONObject(installation).getString("objectId");
    }

    /** The pushes the push stand-in was asked to send, as JSON. */
    public static String sentPushes() {
        try {
            return fetchFromServer("/test/pushes");
        } catch (IOException e) {
            // Turns IO failures into an AssertionError, so callers need not declare IOException.
            throw new AssertionError(e);
        }
    }
}
