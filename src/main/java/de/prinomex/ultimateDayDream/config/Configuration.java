/*
 * Main settings activity. It shows the general, appearance and modules pages in a
 * SwipeableViewPager. In the single-pane layout, action-bar tabs switch the pages and follow
 * swipes. When the layout has a list pane, swiping is off and the list picks the page. On a
 * television the general page is left out, and leaving the screen starts the dream and closes the
 * settings. The current page is kept across pause and resume in a static field.
 */
package de.prinomex.ultimateDayDream.config;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.util.DreamUtils;

public class Configuration extends FragmentActivity {

    /**
     * Package-visible and static so other classes in the package can read which layout is in use.
     * It is true when the layout contains the list pane.
     */
    static boolean isTwoPane;

    /**
     * Title resources in page order: general, appearance, modules.
     */
    private final static int[] tabTitles = new int[]{R.string.general, R.string.appearance,
            R.string.modules};
    /**
     * True on a television. It picks the shorter pager adapter, drops the general title from the
     * tabs and the list, and makes onStop launch the dream.
     */
    private boolean generalTabHidden;

    /**
     * The {@link SwipeableViewPager} that will host the section contents.
     */
    private static SwipeableViewPager viewPager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_tabs);

        generalTabHidden = DreamUtils.isTelevision(this);
        final FragmentPagerAdapter pagerAdapter =
                generalTabHidden ? new ShortConfigPagerAdapter(getSupportFragmentManager()) :
                        new ConfigPagerAdapter(getSupportFragmentManager());

        viewPager = (SwipeableViewPager) findViewById(R.id.viewpager);

        viewPager.setAdapter(pagerAdapter);

        // Only the two-pane layout has the list view, so its presence decides the navigation
        // style.
        isTwoPane = findViewById(R.id.listView1) != null;

        if (!isTwoPane) {
            final ActionBar actionBar = getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // Create a tab listener that is called when the user changes tabs.
            ActionBar.TabListener listener = new ActionBar.TabListener() {
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // Tab positions are used directly as page indexes, so tabs are added in page
                    // order.
                    viewPager.setCurrentItem(tab.getPosition());
                }

                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }

                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            };

            // Add the tabs, the general tab only if it is not hidden.
            if (!generalTabHidden)
                actionBar.addTab(actionBar.newTab().setText(getString(tabTitles[0]))

                        .setTabListener(listener));
            actionBar.addTab(actionBar.newTab().setText(getString(tabTitles[1]))
                    .setTabListener(listener));
            actionBar.addTab(actionBar.newTab().setText(getString(tabTitles[2]))
                    .setTabListener(listener));

            // A swipe selects the matching tab. That calls onTabSelected, which sets the same page
            // again without changing it.
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(final int pos) {
                    actionBar.setSelectedNavigationItem(pos);
                }
            });
        } else {
            viewPager.setSwipeable(false);
            final ListView tabList = (ListView) findViewById(R.id.listView1);
            // When the general page is hidden, the list drops its title, so list positions are
            // used directly as page indexes, just as tab positions are.
            tabList.setAdapter(new ArrayAdapter<String>(Configuration.this,
                    android.R.layout.simple_list_item_1, android.R.id.text1,
                    generalTabHidden ? new String[]{getString(tabTitles[1]), getString(tabTitles[2])}
                            : new String[]{getString(tabTitles[0]), getString(tabTitles[1]),
                            getString(tabTitles[2])}));
            tabList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    // false switches the page without the scroll animation.
                    viewPager.setCurrentItem(pos, false);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu item starts the dream; which item was selected is not checked.
        startActivity(new Intent(this, DayDream.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /**
     * Static, so the page survives the activity being recreated while the process lives; it starts
     * at 0, the first page.
     */
    private static int savedPage;

    @Override
    protected void onPause() {
        super.onPause();
        savedPage = viewPager.getCurrentItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the page without animation.
        viewPager.setCurrentItem(savedPage, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On a television the settings do not stay in the background: once the screen is hidden,
        // it launches the dream and finishes.
        if (generalTabHidden) {
            startActivity(new Intent(getApplicationContext(), DayDream.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
    }
}
