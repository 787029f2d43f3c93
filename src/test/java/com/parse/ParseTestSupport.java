package com.parse;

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

    /** Makes an unsaved user with the given fields the current user, as a login would. */
    public static ParseUser becomeLocalUser(String email, String firstName, String lastName, String phone)
            throws InterruptedException {
        ParseUser user = new ParseUser();
        user.setEmail(email);
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        user.put("phone", phone);
        ParseUser.getCurrentUserController().setAsync(user).waitForCompletion();
        return user;
    }
}
