/*
 * Adds two test-only steps ahead of the real application start-up, so each test begins with a
 * Parse client free of the previous test's state.
 */
package com.dorvenor.app;

import static org.robolectric.Shadows.shadowOf;

import com.parse.ParseTestSupport;

/**
 * The app's Application under Robolectric, which creates it again for every test: Parse keeps
 * static state, so the previous test's is undone before the app's own onCreate runs. The host has
 * no Google advertising-id service, so binding to it fails at once (the Facebook SDK would
 * otherwise wait for it forever on AsyncTask's threads).
 */
public class TestDorveNorApplication extends DorveNorApplication {
    @Override
    public void onCreate() {
        ParseTestSupport.reset();
        // Robolectric then makes bindService for this action return false, so the caller sees the
        // failure straight away instead of waiting.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
