/*
 * Supplies the shorter pager with two pages: position 0 is Appearance and every other position is
 * Modules, with the count of 2 keeping positions to 0 and 1.
 */
package de.prinomex.ultimateDayDream.config;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pages of {@link Configuration} on televisions, without General: 0 Appearance, 1 Modules.
 */
public class ShortConfigPagerAdapter extends FragmentPagerAdapter {

    public ShortConfigPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
        return position == 0 ? new AppearanceFragment() : new ModulesFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
