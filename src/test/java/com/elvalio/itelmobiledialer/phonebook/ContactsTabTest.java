/*
 * Drives the contacts tab and its related screens end to end on an AndroidHost that is signed in
 * against the StandIns servers. The tests cover the side index and the search filter, opening a
 * contact's details, starring and unstarring a contact, and calling from the number row or its
 * button. They also cover picking a number for the account screen, the standalone phonebook
 * container and adding a favourite from the favourites page. setUp provisions user 5550001 and
 * call rates for prefixes 5 and 49. setUp also builds a host that records every activity it
 * starts.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import dialerinfo.SigningCheck;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    private StandIns standIns;
    private AndroidHost host;
    private RootActivity root;
    /**
     * Collects every intent that the host reports as started, in order, so a test can inspect the
     * most recent one, such as the insert intent.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        standIns.servers.rates.put("5", 0.02); // the local number the switch gets once it takes off the 011 of the dial plan
        standIns.servers.rates.put("49", 0.05);
        // The subclass overrides onActivityStarted only to record each intent. A call with no host
        // hook would never reach the list.
        host = new AndroidHost(true) {
            @Override
            protected void onActivityStarted(Intent intent) {
                started.add(intent);
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /**
     * Signs in, which also sets root, and switches to the contacts tab. It then runs the host for
     * 1000 ms so the list can load, and returns the tab's activity.
     */
    private Activity contactsTab() {
        root = host.launchSignedIn("5550001", "secret");
        root.switchToContact();
        host.run(1000);
        return root.getCurrentActivity();
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    @Test
    public void theSideIndexJumpsAndAContactFoundIsStarredUnstarredAndCalled() {
        host.addContact("Alice Smith", "+1 555-0101");
        host.addContact("Bob Jones", "+49 89 1234 5678");
        Activity tab = contactsTab();
        assertTrue(AndroidHost.shows(tab, "Alice Smith"));
        View side = tab.findViewById(R.id.side_index);
        // A down event at x 5, three quarters of the way down the side index, should land on B.
        // The list selection then moves to position 1, Bob's row, which follows Alice's.
        side.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, side.getHeight() * 0.75f, 0));
        host.run(100);
        assertEquals("B", ((TextView) tab.findViewById(R.id.scroll_text)).getText().toString());
        assertEquals(1, list(tab, android.R.id.list).getSelectedItemPosition());

        ((EditText) tab.findViewById(R.id.searchText)).setText("bo");
        host.run(1000);
        assertFalse(AndroidHost.shows(tab, "Alice Smith"));
        ListView contacts = list(tab, android.R.id.list);
        contacts.getChildAt(0).findViewById(com.hbb20.R.id.content).performClick();
        host.run(500);

        Activity details = host.front();
        assertTrue(details instanceof ShowDetailsActivity);
        assertTrue(AndroidHost.shows(details, "+49 89 1234 5678"));
        // The first click on fav adds Bob to the favourites list, giving a count of 1, and the
        // second click removes him, giving 0. Each click is followed by a 1000 ms run so the tab's
        // favourites adapter can refresh.
        details.findViewById(R.id.fav).performClick();
        host.run(1000);
        assertEquals(1, list(tab, R.id.favorite).getAdapter().getCount());
        details.findViewById(R.id.fav).performClick();
        host.run(1000);
        assertEquals(0, list(tab, R.id.favorite).getAdapter().getCount());
        list(details, R.id.phoneno).getChildAt(0).performClick(); // the number as dialled, digits only
        // Waits up to 10 s for the servers to see 5550001 in a call. The hang-up that follows must
        // take the call screen off the front before the second dial.
        assertTrue(host.runUntil(() -> standIns.servers.isInCall("5550001"), 10000));
        standIns.servers.hangUp("5550001");
        assertTrue(host.runUntil(() -> !(host.front() instanceof CallFrameGUIActivity), 10000));
        list(details, R.id.phoneno).getChildAt(0).findViewById(R.id.mtu_button).performClick(); // the row's call button
        assertTrue(host.runUntil(() -> standIns.servers.isInCall("5550001"), 10000));
    }

    @Test
    public void aPickReturnsTheNumberAndAnAbandonedPickLeavesTheContactsTabAsItWas() {
        host.addContact("Bob Jones", "+1 555-0202");
        root = host.launchSignedIn("5550001", "secret");
        root.switchToMore();
        host.run(500);
        Activity account = root.getCurrentActivity();
        TextView receiver = account.findViewById(R.id.target_pin);
        // The contacts button is taken as the second child of the receiver field's parent, so this
        // depends on the layout's order.
        View contactsButton = ((ViewGroup) receiver.getParent()).getChildAt(1);

        contactsButton.performClick();
        host.run(1000);
        Activity pick = host.front();
        list(pick, android.R.id.list).getChildAt(0).findViewById(com.hbb20.R.id.content).performClick();
        host.run(500);
        Activity details = host.front();
        list(details, R.id.phoneno).getChildAt(0).performClick();
        // Hands the details screen's result to the pick screen, and the pick screen then finishes.
        // Its result then goes to the account screen, where "+1 555-0202" arrives as the digits
        // 15550202.
        AndroidHost.returnResult(details, pick);
        assertTrue(pick.isFinishing());
        AndroidHost.returnResult(pick, account);
        assertEquals("15550202", receiver.getText().toString());

        contactsButton.performClick();
        host.run(1000);
        // Abandons a second pick with back. The later tap from the contacts tab must then leave
        // the details screen open, which shows the tab kept no pick mode.
        host.front().onBackPressed();
        root.switchToContact();
        host.run(1000);
        list(root.getCurrentActivity(), android.R.id.list).getChildAt(0).findViewById(com.hbb20.R.id.content).performClick();
        host.run(500);
        details = host.front();
        list(details, R.id.phoneno).getChildAt(0).performClick();
        assertFalse(details.isFinishing());
    }

    @Test
    public void theContainerScreenListsTheContactsOpensTheirDetailsAndAddsOne() {
        host.addContact("Bob Jones", "5550202");
        // Builds the container directly with Robolectric rather than reaching it through
        // RootActivity.
        Activity container = Robolectric.buildActivity(PhoneBookContainerActivity.class).setup().get();
        host.run(1000);
        assertTrue(AndroidHost.shows(container, "Bob Jones"));
        list(container, android.R.id.list).getChildAt(0).findViewById(com.hbb20.R.id.content).performClick();
        host.run(500);
        assertTrue(AndroidHost.shows(host.front(), "5550202"));

        container.findViewById(R.id.add_contact).performClick();
        host.run(100);
        // The add button is expected to have started an ACTION_INSERT intent on the contacts URI,
        // and that intent is the last one recorded.
        Intent add = started.get(started.size() - 1);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());
    }

    @Test
    public void afterASwipeToTheFavouritesAddMakesTheNextContactTappedAFavourite() {
        // addContact returns the contact's id, and isFavourite is later checked with that id as a
        // string.
        long bob = host.addContact("Bob Jones", "5550202");
        Activity tab = contactsTab();
        ((ViewPager) tab.findViewById(R.id.viewPager)).setCurrentItem(1);
        host.run(500);
        tab.findViewById(R.id.add_contact_button).performClick();
        host.run(500);
        list(tab, android.R.id.list).getChildAt(0).findViewById(com.hbb20.R.id.content).performClick();
        assertTrue(ContactEngine.isFavourite(tab, "" + bob));
    }
}
