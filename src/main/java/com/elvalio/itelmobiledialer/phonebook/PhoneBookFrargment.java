/*
 * Fragment form of the phone book screen: it inflates the same phonebook_main layout and pages
 * between a contact-list fragment and a favourites fragment. The pages belong to the child
 * fragment manager, so they are created and restored with this fragment, not with the activity.
 * onCreateView builds the pager and then attaches a page listener whose only work is to hide the
 * scroll_text overlay when paging stops.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

public class PhoneBookFrargment extends Fragment implements View.OnClickListener, OnContactClickedListener {
    private View mLayout;
    private ContactViewFragment contactViewFragment;
    private ShowFavoriteFragment showFavoriteFragment;
    private ViewPager viewPager;

    /**
     * Larger than the adapter's two pages, so both pages stay created while either one is shown.
     */
    private static final int OFF_SCREEN_PAGE_LIMIT = 4;
    private ContactPagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.phonebook_main, container, false);
        // setUpView must run first, because setTab attaches its listener to the pager that
        // setUpView finds.
        setUpView();
        setTab();
        return mLayout;
    }

    private void setUpView() {
        viewPager = (ViewPager) mLayout.findViewById(R.id.viewPager);

        ArrayList<Fragment> fragmentList = new ArrayList<>();
        contactViewFragment = new ContactViewFragment();
        showFavoriteFragment = new ShowFavoriteFragment();

        fragmentList.add(contactViewFragment);
        fragmentList.add(showFavoriteFragment);

        adapter = new ContactPagerAdapter(fragmentList);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);

    }


    private class ContactPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;

        public ContactPagerAdapter(ArrayList<Fragment> fragments) {
            // Uses the child fragment manager because these pages are nested inside this fragment,
            // not added straight to the activity.
            super(getChildFragmentManager());
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }


    private void setTab() {

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Hide the index letter overlay once paging has settled
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    View scrollCharTv = mLayout.findViewById(R.id.scroll_text);
                    // The null check covers a layout without a scroll_text view, and the
                    // visibility test avoids setting a view that is already hidden.
                    if (scrollCharTv != null && scrollCharTv.getVisibility() == View.VISIBLE) {
                        scrollCharTv.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onPageSelected(int i) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        Log.v("Tab id", "" + v.getId());

        switch (v.getId()) {
        }

    }

    @Override
    public void onContactClicked(int id) {
        ShowDetailsFragment showDetailsFragment = (ShowDetailsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);
    }

    private void switchToDialPad() {
    }
}
