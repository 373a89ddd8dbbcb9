/*
 * Supplies a fixed set of four pager pages, each a WelcomeFragment built for a one-based section
 * number, with empty tab titles.
 */
package uk.co.dalvebex.wild.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A pager adapter that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Pager positions start at 0 and sections at 1, so position 0 gives section 1 and position
        // 3 gives section 4.
        return WelcomeFragment.createWithSection(position + 1);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
