/*
 * Shows the phone book as a two-page pager, with the full contact list on page 0 and favourites on
 * page 1, and keeps the tab colours, underlines and delete button in step with the page shown.
 * Swipes, tab clicks, the add button and onResume all change the page by calling setCurrentItem
 * and making the same view updates, and selectedPage records the result. Static flags carry state
 * between screens: selectFav asks for favourites once, forContactPick mirrors pick mode, and
 * ContactViewFragment's flags are set around page switches. Back closes the parent RootActivity's
 * drawer first, otherwise it returns to the dial pad.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

public class PhoneBookFragmentActivity extends FragmentActivity {
    /**
     * Asks for the favourites page from outside; onResume honours it once and clears it, so later
     * resumes restore selectedPage instead.
     */
    public static boolean selectFav = false;
    /**
     * Whether the screen in front is a number pick: set from the intent's "for_number_pickup" on
     * every resume.
     */
    public static boolean forContactPick = false;
    /**
     * Pick mode read from the launching intent in onCreate, kept per instance and copied into the
     * static forContactPick on each resume.
     */
    private boolean pick;

    private ViewPager viewPager;
    private TextView allTab;
    private TextView favoriteTab;

    /**
     * 0 is all contacts, 1 is favourites; updated by swipes, tab clicks and selectPage, then
     * reapplied by onResume.
     */
    private int selectedPage = 0;
    private ContactPagerAdapter adapter;

    private ImageButton deleteFavButton;
    private TextView doneButton;
    private ContactViewFragment contactViewFragment = null;
    /**
     * Built in onCreate and handed to the adapter; instantiateItem may later swap in the instance
     * the pager actually attaches, so the delete and done buttons act on that one.
     */
    private ShowFavoriteFragment showFavoriteFragment = null;
    private static final String FAVOURITE_FRAGMENT_TAG = "favourite_fragment_tag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_main);
        contactViewFragment = new ContactViewFragment();
        showFavoriteFragment = new ShowFavoriteFragment();

        allTab = (TextView) findViewById(R.id.all_tab);
        favoriteTab = (TextView) findViewById(R.id.favorite_tab);
        deleteFavButton = (ImageButton) findViewById(R.id.delete_fav_button);
        doneButton = (TextView) findViewById(R.id.done_del_fav);

        pick = getIntent().getBooleanExtra("for_number_pickup", false);

        // setUpView must run first, because setTab attaches its listener to the pager that
        // setUpView looks up.
        setUpView();
        setTab();
    }

    private void setUpView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        ArrayList<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(contactViewFragment);
        fragmentList.add(showFavoriteFragment);

        adapter = new ContactPagerAdapter(fragmentList);
        viewPager.setAdapter(adapter);

        viewPager.setCurrentItem(0);
        selectedPage = 0;
        allTab.setTextColor(getResources().getColor(R.color.white));
        favoriteTab.setTextColor(getResources().getColor(R.color.black));

        findViewById(R.id.add_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the contact list this opens the system's new-contact editor; on favourites it
                // marks ContactViewFragment.fromFavorite and moves to page 0, and onPageSelected
                // leaves that flag set for page 0.
                if (selectedPage == 0) {
                    Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    startActivity(intent);
                } else {
                    ContactViewFragment.fromFavorite = true;
                    selectPage(0);
                }
            }
        });

        deleteFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enters delete mode on the favourites fragment and swaps the delete button for
                // the done button; done reverses both steps.
                showFavoriteFragment.setShowFavoriteDeleteOption(true);
                deleteFavButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFavoriteFragment.setShowFavoriteDeleteOption(false);
                deleteFavButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        forContactPick = pick;

        // selectFav wins over the remembered page and is cleared after use, so it affects only
        // this resume.
        if (selectFav) {
            selectPage(1);
            selectFav = false;
        } else
            selectPage(selectedPage);
    }

    /**
     * Serves a fixed list where position i maps to fragments.get(i), so only positions 0 and 1
     * exist here.
     */
    private class ContactPagerAdapter extends FragmentPagerAdapter{
        private ArrayList<Fragment> fragments;

        public ContactPagerAdapter(ArrayList<Fragment> fragments){
            super(getSupportFragmentManager());
            this.fragments = fragments;
        }
        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base adapter reuses a fragment the manager already holds under its tag, for
            // example after the activity is recreated, and calls getItem only when none exists;
            // rebinding position 1 here points the field at the favourites fragment actually on
            // screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 1)
                showFavoriteFragment = (ShowFavoriteFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }


    private void setTab() {
        // Also fires when setCurrentItem changes the page. A swipe too sets selectedPage, the page
        // onResume restores and the add button acts on.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                selectedPage = i;
                // Every page change, whether by swipe or by code, asks ContactViewFragment to
                // redraw its side index.
                ContactViewFragment.drawSideIndex = true;
                switch (i){
                    case 0:
                        allTab.setTextColor(getResources().getColor(R.color.white));
                        favoriteTab.setTextColor(getResources().getColor(R.color.black));
                        findViewById(R.id.all_tab_underline).setVisibility(View.VISIBLE);
                        findViewById(R.id.favorite_tab_underline).setVisibility(View.INVISIBLE);
                        deleteFavButton.setVisibility(View.GONE);

                        break;
                    case 1:
                        // Only arriving on favourites clears fromFavorite, so the flag set by the
                        // add button survives the move to page 0.
                        ContactViewFragment.fromFavorite = false;
                        allTab.setTextColor(getResources().getColor(R.color.black));
                        favoriteTab.setTextColor(getResources().getColor(R.color.white));
                        findViewById(R.id.all_tab_underline).setVisibility(View.INVISIBLE);
                        findViewById(R.id.favorite_tab_underline).setVisibility(View.VISIBLE);
                        deleteFavButton.setVisibility(View.VISIBLE);

                        break;


                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Matches the clicked view's id against the two tab layouts; both clear fromFavorite and
     * request a side-index redraw before making the same updates as selectPage, and any other id
     * is only logged.
     */
    public void onClick(View v) {
        Log.v("Tab id", "" + v.getId());
        ContactViewFragment.fromFavorite = false;
        ContactViewFragment.drawSideIndex = true;

        switch (v.getId()) {
            case R.id.all_tab_layout:
                allTab.setTextColor(getResources().getColor(R.color.white));
                favoriteTab.setTextColor(getResources().getColor(R.color.black));
                findViewById(R.id.all_tab_underline).setVisibility(View.VISIBLE);
                findViewById(R.id.favorite_tab_underline).setVisibility(View.INVISIBLE);
                viewPager.setCurrentItem(0);
                selectedPage = 0;
                deleteFavButton.setVisibility(View.GONE);
                break;
            case R.id.favorite_tab_layout:
                allTab.setTextColor(getResources().getColor(R.color.black));
                favoriteTab.setTextColor(getResources().getColor(R.color.white));
                findViewById(R.id.all_tab_underline).setVisibility(View.INVISIBLE);
                findViewById(R.id.favorite_tab_underline).setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(1);
                selectedPage = 1;
                deleteFavButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Codes 82 and 84, and any key not listed, reach the final return false without going to
        // the superclass handler.
        switch (keyCode) {
            case 82:
                break;
            case 84:
                break;
            case KeyEvent.KEYCODE_BACK:

                boolean drawerOpened = false;

                // getParent is non-null only when this activity is embedded in another one, and
                // the cast assumes that parent is a RootActivity.
                if (getParent() != null) {
                    RootActivity parentActivity = ((RootActivity) getParent());

                    drawerOpened = parentActivity.removeNavDrawerIfOpened();
                }

                // Back first closes an open navigation drawer, otherwise returns to the dial pad
                if (drawerOpened)
                    return true;

                switchToDialPad();

                return true;
        }

        return false;
    }

    /**
     * Embedded, the parent switches to its dial pad; standalone, it falls back to this activity's
     * normal back handling.
     */
    private void switchToDialPad() {
        RootActivity parentActivity = ((RootActivity) getParent());

        if (parentActivity != null)
            parentActivity.switchToDialPad();
        else
            onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets selectedPage itself instead of relying on onPageSelected, which does not fire when the
     * pager is already on the requested page, as often happens in onResume; values other than 0
     * and 1 change nothing.
     */
    public void selectPage(int arg) {
        switch (arg) {
            case 0:
                allTab.setTextColor(getResources().getColor(R.color.white));
                favoriteTab.setTextColor(getResources().getColor(R.color.black));
                findViewById(R.id.all_tab_underline).setVisibility(View.VISIBLE);
                findViewById(R.id.favorite_tab_underline).setVisibility(View.INVISIBLE);
                viewPager.setCurrentItem(0);
                selectedPage = 0;
                deleteFavButton.setVisibility(View.GONE);
                break;
            case 1:
                allTab.setTextColor(getResources().getColor(R.color.black));
                favoriteTab.setTextColor(getResources().getColor(R.color.white));
                findViewById(R.id.all_tab_underline).setVisibility(View.INVISIBLE);
                findViewById(R.id.favorite_tab_underline).setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(1);
                selectedPage = 1;
                deleteFavButton.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Adds a new favourites fragment into fav_container under FAVOURITE_FRAGMENT_TAG;
     * commitAllowingStateLoss lets the commit run even after state was saved, but the addition is
     * then lost on restore.
     */
    private void showFavoriteFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fav_container, new ShowFavoriteFragment(), FAVOURITE_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

}
