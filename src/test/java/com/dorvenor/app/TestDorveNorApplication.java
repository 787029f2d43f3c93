package com.dorvenor.app;

import com.parse.ParseTestSupport;

/**
 * The app's Application under Robolectric, which creates it again for every test: Parse keeps
 * static state, so the previous test's is undone before the app's own onCreate runs.
 */
public class TestDorveNorApplication extends DorveNorApplication {
    @Override
    public void onCreate() {
        ParseTestSupport.reset();
        super.onCreate();
    }
}
