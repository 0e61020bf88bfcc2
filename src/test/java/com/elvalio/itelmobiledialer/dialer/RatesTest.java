/*
 * Tests of the rate screens on top of SignedIn, which provides host, root, standIns, drawer and
 * text. The tests cover picking a country by its first letters, looking up the rate of a typed
 * number, and a zero rate shown as unlimited talk time before a call and while the switch answers
 * during it.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.SignedIn;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.Test;

import java.util.Map;

public class RatesTest extends SignedIn {

    @Test
    public void aCountryPickedByLetterShowsItsRates() {
        drawer("Rates");
        Activity list = host.front();
        assertTrue(list instanceof RateListActivity);
        // Asking for the registration status makes the list's title bar show the balance.
        LocalBroadcastManager.getInstance(root).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("get_registration_status", ""));
        host.run(500);
        assertEquals("$12.50", text(list, R.id.info));
        ((EditText) list.findViewById(R.id.country_search_edittext)).setText("Ban");
        ListView countries = list.findViewById(R.id.country_list);
        assertEquals("Bangladesh", countries.getAdapter().getItem(0));
        countries.performItemClick(null, 0, 0);
        host.run(2000);

        Activity details = host.front();
        assertTrue(details instanceof RateDetailsActivity);
        ListView rates = details.findViewById(R.id.voice_rates);
        assertEquals("0.0300", ((Map<?, ?>) rates.getAdapter().getItem(0)).get("Rate"));
    }

    @Test
    public void theRateOfATypedNumber() {
        root.startActivity(new Intent(root, RateActivity.class));
        host.run(500);
        Activity rate = host.front();
        ((EditText) rate.findViewById(R.id.input)).setText("8801711000000");
        // The rate lookup is given 2 s after typing before its output is read.
        host.run(2000);
        assertEquals("0.0300", text(rate, R.id.output));
    }

    @Test
    public void aZeroRateIsUnlimitedTalkTimeAlsoWhenTheSwitchAnswersIt() {
        // A 0.0 rate must show Unlimited rather than divide the balance by zero. During the call
        // the rate line changes to the switch's "Rate … USD/min" form, while talk time stays
        // Unlimited.
        standIns.servers.rates.put("1", 0.0);
        ITelMobileDialerGUI dial = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("tid3");
        dial.setNumber("15551234");
        assertTrue(host.runUntil(() -> text(dial, R.id.duration).equals("Talk Time: Unlimited"), 5000));
        dial.findViewById(R.id.call).performClick();
        host.runUntil(() -> text(dial, R.id.rate).startsWith("Rate "), 5000);
        assertEquals("Rate 0.0 USD/min", text(dial, R.id.rate));
        assertEquals("Talk Time: Unlimited", text(dial, R.id.duration));
        // Ends the call on the server side so no call is left running when the test finishes.
        standIns.servers.hangUp("5550001");
        host.run(1000);
    }
}
