/*
 * Shows a ViewPager of message tabs and a settings tab, taken from a fixed page list and filtered
 * by the other-apps preference. updateTabs fills tabs, and the anonymous FragmentPagerAdapter
 * reads that list for its count, titles, ids and positions. When settings toggle the More tab,
 * onFragmentInteraction rebuilds tabs and then notifies the adapter, so tabs must always be
 * refreshed before notifyDataSetChanged.
 */
package com.evlevo.un_unsendit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.evlevo.un_unsendit.Data.Constants;
import com.evlevo.un_unsendit.Data.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the message tabs and the settings tab. The More tab is shown only while other apps are included.
 */
public class MainActivity extends AppCompatActivity implements WhatsAppFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener {
    /**
     * This is the canonical page order; a page's index here is both its title index and its stable
     * item id, whether or not More is shown.
     */
    private static final List<Class<?>> PAGES = Arrays.<Class<?>>asList(WhatsAppFragment.class, InstaFragment.class,
            MoreFragment.class, SettingsFragment.class);
    private static final String[] TITLES = {"WhatsApp", "Instagram", "More", "Settings"};

    /**
     * Holds the pages currently shown, a subsequence of PAGES in the same order.
     */
    List<Class<?>> tabs = new ArrayList<>();
    PagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before the adapter is set, because getCount reads tabs on the first layout.
        updateTabs();

        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Class<?> page = tabs.get(position);
                if (page == WhatsAppFragment.class) {
                    return WhatsAppFragment.newInstance();
                } else if (page == InstaFragment.class) {
                    return InstaFragment.newInstance();
                } else if (page == MoreFragment.class) {
                    return MoreFragment.newInstance();
                }
                return SettingsFragment.newInstance();
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Example: with More hidden, position 2 holds SettingsFragment, whose PAGES index
                // of 3 picks "Settings".
                return TITLES[PAGES.indexOf(tabs.get(position))];
            }

            // Ids and positions follow the page, so adding or removing More moves the others without rebuilding them.
            @Override
            public long getItemId(int position) {
                return PAGES.indexOf(tabs.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                // A fragment whose class is no longer in tabs, such as More after it is turned
                // off, gets POSITION_NONE so the pager removes it; every other fragment reports
                // its new index.
                int position = tabs.indexOf(object.getClass());
                return position < 0 ? POSITION_NONE : position;
            }
        };
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    void updateTabs() {
        tabs.clear();
        tabs.addAll(PAGES);
        if (!Preferences.getOtherAppsIncluded(this)) {
            tabs.remove(MoreFragment.class);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onFragmentInteraction(int action) {
        if (action == Constants.ACTION_SETTING_MORE_ENABLED) {
            updateTabs();
            // Makes the pager ask getCount and getItemPosition again against the rebuilt tabs.
            adapter.notifyDataSetChanged();
        } else if (action == 6515) {
            // getPackageName gives this app's own id, so the market link opens this app's own
            // store page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        }
    }
}
