/*
 * Checks the country picker. A touch on the side index's letter B shows B in scroll_text and
 * selects a B country, and typing in the search box narrows the list so that a click returns the
 * chosen country as the activity's result. The signing flag is set only for the length of the
 * test.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dialerinfo.SigningCheck;

@RunWith(RobolectricTestRunner.class)
public class CountrySelectionTest {

    @Before
    public void setUp() {
        SigningCheck.setValidSigning(true);
    }

    @After
    public void tearDown() {
        SigningCheck.setValidSigning(false);
    }

    @Test
    public void theSideIndexJumpsAndTheSearchedCountryIsReturned() {
        CountrySelectionActivity screen = Robolectric.buildActivity(CountrySelectionActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.country_list);
        ViewGroup side = screen.findViewById(R.id.side_index);
        int b = 0;
        // Finds the position of the side index's child labelled B.
        while (!((TextView) side.getChildAt(b)).getText().toString().equals("B")) {
            b++;
        }
        // The touch's y is the centre of the b-th of equally tall slots. With 520 px and 26
        // letters, b = 1 gives 520 × 1.5 / 26 = 30.
        float letterB = side.getHeight() * (b + 0.5f) / side.getChildCount();
        side.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, letterB, 0));
        // Runs what the touch posted to the main looper before the scroll is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("B", ((TextView) screen.findViewById(R.id.scroll_text)).getText().toString());
        assertEquals("B", ((String) list.getAdapter().getItem(list.getSelectedItemPosition())).substring(0, 1));

        ((EditText) screen.findViewById(R.id.country_search_edittext)).setText("bangl");
        assertEquals(1, list.getAdapter().getCount());
        // Clicking position 0 sets RESULT_OK with the country name under COUNTRY_NAME_KEY.
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Bangladesh", shadowOf(screen).getResultIntent().getStringExtra(CountrySelectionActivity.COUNTRY_NAME_KEY));
    }
}
