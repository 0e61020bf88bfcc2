/*
 * Hosts call history in a ViewPager with two pages: the full history at index 0 and recorded calls
 * at index 1. addFragments builds the page list and an adapter that keeps references to the
 * fragment instances the pager actually uses. setUpView must run before setTab because the page
 * listener is attached to the pager it creates. Tab colors and underlines follow the selected
 * page. The delete button puts the current page's list into checkbox mode, and page changes clear
 * it. The back key goes through the hosting RootActivity.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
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
import com.elvalio.itelmobiledialer.util.CustomNotification;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

public class CallLogActivity extends FragmentActivity implements View.OnClickListener {
    private ViewPager viewPager;

    private TextView allTab;
    private TextView voipTab;
    private TextView accessNumberTab;
    private TextView recordedCallTab;
    private ImageButton delete_call_log;

    private FragmentPagerAdapter adapter;

    private RecordedCallFragment recordedCallFragment = null;
    private CallLogFragment mCallLogFragment = null;
    private AccessNumberHistoryFragment mAccessNumberHistoryFragment = null;
    private AllHistoryFragment mAllHistoryFragment = null;

    /**
     * List order sets the page order; indexes 0 and 1 are what instantiateItem, onPageSelected and
     * onClick compare against.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllog_activity_layout);

        allTab = (TextView) findViewById(R.id.all_tab);
        voipTab = (TextView) findViewById(R.id.voip_call_tab);
        accessNumberTab = (TextView) findViewById(R.id.access_number_tab);
        recordedCallTab = (TextView) findViewById(R.id.recorded_call_tab);
        delete_call_log = (ImageButton)findViewById(R.id.delete_call_log);

        delete_call_log.setOnClickListener(this);

        setUpView();
        setTab();
    }

    @Override
    protected void onResume() {
        // Each resume cancels the missed-call notification.
        CustomNotification.getNotificationInstance(this).cancelMissedCallotification();
        super.onResume();
    }

    private void addFragments() {
        // adding all history
        mAllHistoryFragment = new AllHistoryFragment();
        fragments.add(mAllHistoryFragment);

        // adding recorded calls
        recordedCallFragment = new RecordedCallFragment();
        fragments.add(recordedCallFragment);

        // The override stores whatever super.instantiateItem returns, because the fragment manager
        // may hand back restored fragments instead of the ones created above, and later calls on
        // these fields must reach the fragments actually shown.
        adapter = new CallLogAdapter(getSupportFragmentManager(), fragments) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // Position 0 is cast to AllHistoryFragment and any other position to
                // RecordedCallFragment, which matches the two-item list built above.
                if (position == 0)
                    mAllHistoryFragment = (AllHistoryFragment) fragment;
                else
                    recordedCallFragment = (RecordedCallFragment) fragment;
                return fragment;
            }
        };
    }

    private void setUpView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        addFragments();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        // One fragment would show the plain header; with the two added above, the tab bar is shown
        // with page 0's tab in white.
        if(fragments.size() == 1) {
            findViewById(R.id.call_history).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.calllog_tabs).setVisibility(View.VISIBLE);

            allTab.setTextColor(getResources().getColor(R.color.white));
            recordedCallTab.setTextColor(getResources().getColor(R.color.black));
        }
    }

    private void setTab() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // The selected tab gets white text and a visible underline; the other gets black
                // text and a hidden underline.
                switch (i) {
                    case 0:
                        allTab.setTextColor(getResources().getColor(R.color.white));
                        recordedCallTab.setTextColor(getResources().getColor(R.color.black));

                        findViewById(R.id.all_tab_underline).setVisibility(View.VISIBLE);
                        findViewById(R.id.recorded_tab_underline).setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        allTab.setTextColor(getResources().getColor(R.color.black));
                        recordedCallTab.setTextColor(getResources().getColor(R.color.white));

                        findViewById(R.id.all_tab_underline).setVisibility(View.INVISIBLE);
                        findViewById(R.id.recorded_tab_underline).setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a swipe settles to idle, the history page's checkboxes are cleared; when
                // dragging starts, the recorded page's are cleared. Either way, selection mode
                // does not carry across page changes.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        if(mAllHistoryFragment != null) mAllHistoryFragment.removeAllCheckboxes();
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        recordedCallFragment.removeAllCheckboxes();
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.all_tab:
                viewPager.setCurrentItem(0);
                break;
            case R.id.voip_call_tab:
                viewPager.setCurrentItem(1);
                break;
            case R.id.access_number_tab:
                viewPager.setCurrentItem(2);
                break;
            case R.id.recorded_call_tab:
                viewPager.setCurrentItem(1);
                break;
            case R.id.delete_call_log:
                // The delete icon deletes nothing itself; it shows checkboxes on the current
                // page's list so items can be chosen.
                int currentItem = viewPager.getCurrentItem();
                if(currentItem == 0) {
                    if(mAllHistoryFragment != null) mAllHistoryFragment.viewAllCheckboxes();
                    else mCallLogFragment.viewAllCheckboxes();
                } else if(currentItem == 1) {
                    recordedCallFragment.viewAllCheckboxes();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // getParent returns the activity that embeds this one; the cast requires that host to
            // be a RootActivity.
            RootActivity rootActivity = (RootActivity) this.getParent();

            // An open navigation drawer is closed first and that consumes the press; otherwise
            // back returns to the dial pad instead of finishing this activity, so the back key is
            // always consumed here.
            if(rootActivity.removeNavDrawerIfOpened()) return true;
            this.switchToDialPad();
            return true;
        }
        // Other keys are reported as not handled, without calling super.onKeyDown.
        return false;
    }

    private void switchToDialPad() {
        RootActivity rootActivity = (RootActivity) this.getParent();
        rootActivity.switchToDialPad();
    }
}
