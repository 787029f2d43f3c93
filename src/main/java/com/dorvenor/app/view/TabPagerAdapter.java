package com.dorvenor.app.view;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dorvenor.app.ContactsMeFragment;
import com.dorvenor.app.MyEmergencyContactsFragment;

/**
 * Provides the pages for the viewpager.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * The count is fixed at 2 independently of titles. A shorter array passed to setTitles makes c
     * throw for the missing positions.
     */
    private CharSequence titles[]={"Tab1", "Tab2"};
    private int pageCount=2;

    /**
     * Sets adapter for fragment manager
     */
    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Returns fragment for the tab
     */
    @Override
    public Fragment getItem(int position) {

        // Every position other than 0 gives a ContactsMeFragment.
        if (position == 0) {
            return new MyEmergencyContactsFragment();
        } else {
            return new ContactsMeFragment();
        }
    }

    /**
     * Returns the title for the tab
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * Sets the pages titles
     */
    public void setTitles(CharSequence titles[]) {
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
