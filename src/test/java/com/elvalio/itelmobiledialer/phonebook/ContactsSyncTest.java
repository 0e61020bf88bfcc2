/*
 * Checks that the app's contacts sync adapter, driven the way the system drives it, writes one raw
 * contact per subscriber under the signed-in account. setUp marks the signing check valid and
 * provisions user 5550001 with a balance of 12.5 USD on the StandIns servers. tearDown stops the
 * host and the servers and clears the signing flag, so each test starts from the same state. The
 * test signs in, which creates the account, adds two subscribers through DataHelper, runs the sync
 * twice and counts the account's RawContacts rows.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.ContactsSyncAdapterService;
import com.elvalio.itelmobiledialer.util.ContactEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import dialerinfo.SigningCheck;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    private StandIns standIns;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        host = new AndroidHost(false);
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /** The system's sync of the app's contacts: it binds the sync adapter service and runs a sync. */
    private void sync(Account account) {
        // This is the action the system binds sync adapters with. onBind must run before the
        // static field below is read, because that call is what leaves an adapter in it.
        Intent intent = new Intent("android.content.SyncAdapter");
        Robolectric.buildService(ContactsSyncAdapterService.class, intent).create().get().onBind(intent);
        // Reads the adapter by reflection from the service's static field, so this depends on the
        // create and onBind calls above having run.
        AbstractThreadedSyncAdapter adapter = ReflectionHelpers.getStaticField(ContactsSyncAdapterService.class, "sSyncAdapter");
        // The sync uses the contacts authority with empty extras and a fresh SyncResult, and
        // passes no provider client.
        adapter.onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
    }

    @Test
    public void theAccountSyncsOneRawContactPerSubscriber() {
        host.addContact("Bob Jones", "5550202");
        host.launchSignedIn("5550001", "secret");
        // Signing in registers an account of the app's own package type, named after the user.
        Account[] accounts = AccountManager.get(host.app).getAccountsByType(host.app.getPackageName());
        assertEquals("5550001", accounts[0].name);

        DataHelper.getInstance(host.app).createSubscriber("5550202");
        DataHelper.getInstance(host.app).createSubscriber("5550303");
        // Syncing twice shows that a second run adds no rows: the count below is still 2 for the 2
        // subscribers.
        sync(accounts[0]);
        sync(accounts[0]);

        // Reads only the rows whose account name is 5550001, sorted by SYNC1.
        Cursor synced = host.app.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts.SYNC1},
                RawContacts.ACCOUNT_NAME + "=?", new String[]{"5550001"}, RawContacts.SYNC1);
        assertEquals(2, synced.getCount());
        // 5550303 was never added as a phonebook contact, and the name looked up for it is
        // expected to be the number itself.
        assertEquals("5550303", ContactEngine.getContactNamefromNumber(host.app, "5550303"));
    }
}
