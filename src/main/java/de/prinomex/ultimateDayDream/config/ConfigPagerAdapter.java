/*
 * Supplies the configuration view pager with a new fragment for each position it asks for; any
 * position other than 0 or 1 yields the Modules page, and the count of 3 limits positions to 0 to
 * 2.
 */
package de.prinomex.ultimateDayDream.config;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pages of {@link Configuration}: 0 General, 1 Appearance, 2 Modules, in the order of its tabs.
 */
public class ConfigPagerAdapter extends FragmentPagerAdapter {

    public ConfigPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
        switch (position) {
            case 0:
                return new GeneralFragment();
            case 1:
                return new AppearanceFragment();
            default:
                return new ModulesFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
