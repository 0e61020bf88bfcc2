/*
 * Bound service that gives the Android sync framework the binder of a single sync adapter, created
 * on the first bind and kept in a static field. When the framework runs a sync, the adapter calls
 * back into the service's performSync. That method reads the stored subscriber numbers and, for
 * each one, looks up a contact name. It then updates or inserts a contact under the syncing
 * account's name and type.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;

import java.util.ArrayList;

public class ContactsSyncAdapterService extends Service {
	
	private static final String TAG = "ContactsSyncAdapterService";
	private static SyncAdapter sSyncAdapter = null;
	private static ContentResolver mContentResolver = null;
	public ContactsSyncAdapterService() {
		super();
		Log.i(TAG, "ContactsSyncAdapterService constructor");
	}
	/**
	 * Inner class, so it calls performSync on the service instance that created it.
	 */
	public class SyncAdapter extends AbstractThreadedSyncAdapter {
		private Context mContext;

		public SyncAdapter(Context context, boolean autoInitialize) {
			super(context, autoInitialize);
			Log.i(TAG, "Sync adapter created");

			mContext = context;
		}
		@Override
		public void onPerformSync(Account account, Bundle extras,String authority, ContentProviderClient provider, SyncResult syncResult) {
			Log.i(TAG, "Sync adapter called");	
			// A cancelled sync is only logged, and nothing is recorded in syncResult.
			try {

				ContactsSyncAdapterService.this.performSync(mContext, account, extras,authority, provider, syncResult);
			} catch (OperationCanceledException e) {

				e.printStackTrace();
			}
		}
	}
	public void performSync(Context context, Account account,Bundle extras, String authority, ContentProviderClient provider,SyncResult syncResult) throws OperationCanceledException {
		Log.i(TAG, "ContatsSyncAdapterSerice performSync");
		DataHelper dbHelper=DataHelper.getInstance(this);
		ArrayList<String> numbers=dbHelper.getSubsciberNumbers();
		
		// An empty number list leaves contacts untouched.
		for(String number: numbers){

			String name=ContactEngine.getContactNamefromNumber(context, number);
			String accountName=account.name;
			String accountType=account.type;		
			ContactEngine.updateOrInsertContact(context,accountName,accountType,name,number);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "ContatsSyncAdapterSerice onBind function");	
		return getSyncAdapter().getSyncAdapterBinder();
	}
	private SyncAdapter getSyncAdapter() {
		Log.i(TAG, "ContatsSyncAdapterSerice getSyncAdapter");	
		// Created on the first bind; later binds, including those of new service instances, reuse
		// this same adapter.
		if (sSyncAdapter == null)
			sSyncAdapter = new SyncAdapter(this, true);
		return sSyncAdapter;
	}
}
