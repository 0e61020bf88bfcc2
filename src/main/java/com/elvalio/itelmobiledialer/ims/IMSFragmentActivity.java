/*
 * Hosts a three-page swipe view for messaging and keeps exactly one of three tab indicators
 * visible to match the current page. Pages come from IMSPagerAdapter. The indicators follow swipes
 * through the page change listener, and taps on the tab views through onClick, which also moves
 * the pager. The activity expects a RootActivity parent: the back key and showNotification forward
 * to it, and every resume clears any pending IM notification.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.CustomNotification;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class IMSFragmentActivity extends FragmentActivity {

    private IMSPagerAdapter adapter;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.ims_main_layout);

        // setUpView must run first, because setTab attaches its listener to the pager that
        // setUpView looks up.
        setUpView();
        setTab();


    }

    @Override
    protected void onResume() {
        CustomNotification.getNotificationInstance(this).cancelIMNotification();
        super.onResume();
    }

    private void setUpView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new IMSPagerAdapter(getApplicationContext(), getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // No listener is attached yet when page 0 is selected, so the indicators are set by hand
        // to match it.
        viewPager.setCurrentItem(0);

        findViewById(R.id.messages_indicator).setVisibility(View.VISIBLE);
        findViewById(R.id.friends_indicator).setVisibility(View.INVISIBLE);
        findViewById(R.id.status_indicator).setVisibility(View.INVISIBLE);
    }

    private void setTab() {
        // Positions 0, 1 and 2 map to the messages, friends and status indicators; any other
        // position leaves them unchanged.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                switch (position) {
                    case 0:
                        findViewById(R.id.messages_indicator).setVisibility(
                                View.VISIBLE);
                        findViewById(R.id.friends_indicator).setVisibility(
                                View.INVISIBLE);
                        findViewById(R.id.status_indicator).setVisibility(
                                View.INVISIBLE);
                        break;

                    case 1:
                        findViewById(R.id.messages_indicator).setVisibility(
                                View.INVISIBLE);
                        findViewById(R.id.friends_indicator).setVisibility(
                                View.VISIBLE);
                        findViewById(R.id.status_indicator).setVisibility(
                                View.INVISIBLE);
                        break;
                    case 2:
                        findViewById(R.id.messages_indicator).setVisibility(
                                View.INVISIBLE);
                        findViewById(R.id.friends_indicator).setVisibility(
                                View.INVISIBLE);
                        findViewById(R.id.status_indicator).setVisibility(
                                View.VISIBLE);
                        break;
                    default:
                        break;

                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Uses the same id-to-position mapping as onPageSelected. When the page actually changes,
     * setCurrentItem fires onPageSelected, which sets the same indicators again.
     */
    public void onClick(View v) {
        Log.v("Tab id", "" + v.getId());
        int id = v.getId();
        if (id == R.id.messages) {
            findViewById(R.id.messages_indicator).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.friends_indicator).setVisibility(
                    View.INVISIBLE);
            findViewById(R.id.status_indicator).setVisibility(
                    View.INVISIBLE);
            viewPager.setCurrentItem(0);
        } else if (id == R.id.friends) {
            findViewById(R.id.messages_indicator).setVisibility(
                    View.INVISIBLE);
            findViewById(R.id.friends_indicator).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.status_indicator).setVisibility(
                    View.INVISIBLE);
            viewPager.setCurrentItem(1);
        } else if (id == R.id.status) {
            findViewById(R.id.messages_indicator).setVisibility(
                    View.INVISIBLE);
            findViewById(R.id.friends_indicator).setVisibility(
                    View.INVISIBLE);
            findViewById(R.id.status_indicator).setVisibility(
                    View.VISIBLE);
            viewPager.setCurrentItem(2);
        }
    }

    /**
     * Back is consumed and always goes to the dial pad. Other keys return false without calling
     * super, so the FragmentActivity default handling never runs for them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                switchToDialPad();
                return true;
        }
        return false;
    }

    /**
     * Needs a RootActivity parent; with no parent the call throws NullPointerException, and with
     * another parent type the cast throws ClassCastException.
     */
    public void switchToDialPad() {
        ((RootActivity) getParent()).switchToDialPad();
    }

    public void showNotification() {
        ((RootActivity) getParent()).showTabNotification();
    }
}
