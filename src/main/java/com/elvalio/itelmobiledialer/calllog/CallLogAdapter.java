/*
 * Serves a fixed list of fragments as pager pages, where page position i is list element i.
 */
package com.elvalio.itelmobiledialer.calllog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The pages of the history tab, in the order CallLogActivity adds them.
 */
public class CallLogAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    public CallLogAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        // The list is kept by reference, not copied, so changing it later changes what getItem and
        // getCount return.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // position must be between 0 and size - 1; otherwise get throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
