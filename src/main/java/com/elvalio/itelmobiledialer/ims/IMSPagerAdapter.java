/*
 * Supplies the three tabs of a view pager: history at position 0, friends at 1 and status at 2.
 * Each tab is built through its fragment's newInstance with the context given at construction.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class IMSPagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    public IMSPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 falls to the status tab. getCount keeps pager positions
        // within 0 to 2.
        switch (position) {
            case 0:
                return IMSHistoryFragment.newInstance(context);
            case 1:
                return IMSFriendsFragment.newInstance(context);
            default:
                return IMSStatusFragment.newInstance(context);
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
