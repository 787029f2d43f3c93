/*
 * Builds a contacts screen from a toolbar used as the action bar and a two-page pager whose tab
 * strip is bound to it, so tab taps and swipes stay in step. Both tab titles come from string
 * resources and are given to the adapter before the pager uses it.
 */
package com.dorvenor.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.dorvenor.app.view.SlidingTabLayout;
import com.dorvenor.app.view.TabPagerAdapter;

public class EmergencyContactsActivity extends android.support.v7.app.AppCompatActivity {
    private android.support.v7.widget.Toolbar toolbar;

    private ViewPager viewPager;
    private TabPagerAdapter mAdapter;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * This check if the device is connected to the internet
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline, as
        // does a network that is present but not connected.
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_contacts);
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        // Action bar setup runs only if the layout has a toolbar; inside this block
        // getSupportActionBar returns that toolbar's bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.contacts);
            getSupportActionBar().show();
        }

        // Initilization
        mAdapter = new TabPagerAdapter(getSupportFragmentManager());
        CharSequence titles[] = {getString(R.string.tab_my_contact), getString(R.string.tab_me_contact)};
        mAdapter.setTitles(titles);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // The pager gets its adapter here, before it is handed to the tab strip at the end of
        // onCreate.
        viewPager.setAdapter(mAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        mSlidingTabLayout.setDistributeEvenly(true);

        // The tab indicator uses the same dark primary colour at every position.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.colorPrimaryDark);
            }

        });
        mSlidingTabLayout.setViewPager(viewPager);
    }
}
