/*
 * Lets the user pick phone contacts from a searchable, alphabetised checklist and invite them by
 * SMS or email, or type one number or address when nothing is checked. The activity hosts a single
 * list fragment in a one-page pager. The fragment loads contacts through a cursor loader filtered
 * by the search box into a cursor adapter that records checked contact ids. An invite button
 * copies those ids into the activity's checkedIds and shows one of four numbered dialogs;
 * confirming resolves each id to a phone or email and either broadcasts an SMS request locally or
 * starts an email send intent. A local broadcast receiver refreshes the balance text and
 * registration icon while the activity lives.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class InviteFriendsActivity extends FragmentActivity {
	/**
	 * Dialog ids for showDialog and onCreateDialog; the first pair confirms sending to checked
	 * contacts, and the *_NUMBER pair asks for one typed recipient.
	 */
	private static final int SEND_SMS = 101;
	private static final int SEND_EMAIL = 102;
	private static final int SEND_SMS_NUMBER = 103;
	private static final int SEND_EMAIL_NUMBER = 104;
	/**
	 * Contact ids chosen in the list, assigned by the fragment's onClick just before a dialog is
	 * shown; it is the adapter's own list, since getCheckedItems returns its field. It survives
	 * recreation through the "checkedIds" bundle entry.
	 */
	private ArrayList<Long> checkedIds;
	private FragmentPagerAdapter adapter;
	private Handler handler;
	private ViewPager viewPager;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a fresh start checkedIds stays null until an invite button is pressed.
		if (savedInstanceState != null) {
			checkedIds = (ArrayList<Long>) savedInstanceState.getSerializable("checkedIds");
		}
		// The no-title feature has to be requested before setContentView, or the framework rejects
		// the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_friends_main_layout);

		setUpView();
		// The handler must exist before setBalance and setRegistrationButton run, because both
		// post through it.
		handler = new Handler();

		// Registered before the current values are pushed so later updates still arrive; the
		// matching unregister is in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		// Seeds the header from the current static values instead of waiting for the next
		// broadcast.
		setBalance(ITelMobileDialerGUI.balance);
		setRegistrationButton(SIPProvider.registrationFlag);
	}

	private void setUpView(){
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		// Pager with exactly one page; getItem builds a new fragment whenever the pager asks for
		// one.
		adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return new InviteFriendsFragment();
			}
			@Override
			public int getCount() {
				return 1;
			}
		};
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("checkedIds", checkedIds);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Callers run removeDialog before showDialog, so each show rebuilds the dialog. That matters
	 * for SEND_EMAIL, which reads checkedIds while it is being built.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case SEND_SMS:
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setMessage(getString(R.string.send_sms_confirmation))
						.setTitle(getString(R.string.send_sms_title))
						.setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The SMS goes out as a broadcast handled elsewhere, so the
								// activity can close right after.
								sendSMS(checkedIds);
								finish();
							}
						})
						.setNegativeButton(getString(R.string.no_button), null)
						.create();
			case SEND_EMAIL:
				// Pre-check: contacts without an email are skipped. If none of the checked ids has
				// one, a toast is shown and the break leads to the null return, so no dialog
				// appears. With three checked contacts of which one has an email, the dialog is
				// built and sendEmail resolves the addresses again.
				ArrayList<String> temp = new ArrayList<>();
				for(int i = 0; i < checkedIds.size(); i++){
					String email = ContactEngine.getContactEmailFromId(this, checkedIds.get(i));
					if(email != null){
						temp.add(email);
					}
				}
				if (temp.size() == 0) {
					Toast.makeText(this, getString(R.string.no_email_alert), 2000).show();
					break;
				}
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setMessage(getString(R.string.send_email_confirmation))
						.setTitle(getString(R.string.send_email_title))
						.setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								sendEmail(checkedIds);
								finish();
							}
						})
						.setNegativeButton(getString(R.string.no_button), null)
						.create();
			// Typed-recipient dialogs, used when nothing is checked or when chosen from the menu.
			case SEND_SMS_NUMBER:
				return createSMSDialogue(getString(R.string.enter_number_title), getString(R.string.enter_number_content));
			case SEND_EMAIL_NUMBER:
				return createEmailDialogue(getString(R.string.enter_email_title), getString(R.string.enter_number_content));
		}
		return null;
	}

	/**
	 * Resolves each id to an email, dropping nulls, and starts one ACTION_SEND intent with every
	 * address in EXTRA_EMAIL, plus subject and body from resources. With no addresses no intent is
	 * started.
	 */
	private void sendEmail(final ArrayList<Long> idList){
		ArrayList<String> recipientList = new ArrayList<>();
		for(int i = 0; i < idList.size(); i++){
			String email = ContactEngine.getContactEmailFromId(this, idList.get(i));
			if(email != null){
				recipientList.add(email);
			}
		}

		if(recipientList.size() != 0){
			String emailto[] = new String[recipientList.size()];
			recipientList.toArray(emailto);
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_content));
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailto);
			startActivity(emailIntent);
		}
	}

	/**
	 * Resolves each id to a phone number, dropping nulls, and sends a local broadcast with the
	 * recipients under "to1" and the text under "compose". Whatever receiver is registered for
	 * that action does the sending, and nothing is sent when no number was found.
	 */
	private void sendSMS(final ArrayList<Long> idList){
		ArrayList<String> recipientList = new ArrayList<String>();
		for(int i = 0; i < idList.size(); i++){
			String phone = ContactEngine.getContactNumberFromId(this, idList.get(i));
			if(phone != null){
				recipientList.add(phone);
			}
		}

		if(recipientList.size() != 0){
			String to[] = new String[recipientList.size()];
			recipientList.toArray(to);
			Intent mIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			mIntent.putExtra("sendsms", "");
			mIntent.putExtra("to1", to);
			mIntent.putExtra("compose", getString(R.string.sms_content));
			LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu opens the same typed-recipient dialogs as the buttons do with nothing checked;
		// removeDialog first guarantees a fresh, empty EditText.
		switch (item.getItemId()) {
			case R.id.send_sms:
				removeDialog(SEND_SMS_NUMBER);
				showDialog(SEND_SMS_NUMBER);
				break;
			case R.id.send_email:
				removeDialog(SEND_EMAIL_NUMBER);
				showDialog(SEND_EMAIL_NUMBER);
				break;
		}
		// Every item still falls through to super, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A non-empty entry is wrapped in a one-element array and broadcast in the same shape sendSMS
	 * uses. Empty input sends nothing, and cancelling does nothing.
	 */
	public Dialog createSMSDialogue(String title, String hintText){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon)
				.setTitle(title);
		final EditText editText = new EditText(this);
		// Number input brings up a digits keyboard.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setHint(hintText);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String recipient = editText.getText().toString();
				if(recipient.length() != 0) {
					String to[] = new String[1];
					to[0] = recipient;
					Intent mIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					mIntent.putExtra("sendsms", "");
					mIntent.putExtra("to1", to);
					mIntent.putExtra("compose", getString(R.string.sms_content));
					LocalBroadcastManager.getInstance(InviteFriendsActivity.this).sendBroadcast(mIntent);
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		final AlertDialog dialog = builder.create();
		// The EditText is attached to the built AlertDialog with 10 pixels of spacing on each
		// side.
		dialog.setView(editText, 10, 10, 10, 10);
		return dialog;
	}

	/**
	 * Email counterpart: a non-empty entry becomes the only EXTRA_EMAIL recipient of the same
	 * ACTION_SEND intent that sendEmail builds.
	 */
	public Dialog createEmailDialogue(String title, String hintText){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon)
				.setTitle(title);
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		editText.setHint(hintText);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String recipient = editText.getText().toString();
				if(recipient.length() != 0) {
					String emailto[] = new String[1];
					emailto[0] = recipient;
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_content));
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailto);
					startActivity(emailIntent);
				}
			}
		});
		// Both the cancel button and dismissal by back remove the SEND_EMAIL dialog id.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				removeDialog(SEND_EMAIL);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				removeDialog(SEND_EMAIL);
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.setView(editText, 10, 10, 10, 10);
		return dialog;
	}

	/**
	 * Posts to the handler created on the main thread in onCreate, so the receiver or other
	 * callers can use it. The view is looked up only when the runnable runs.
	 */
	public void setBalance(final String data){
		handler.post(new Runnable() {
			@Override
			public void run() {
				((TextView)findViewById(com.hbb20.R.id.info)).setText(data);
			}
		});
	}

	public void setRegistrationButton(final boolean isRegistered){
		// The drawable is chosen before posting, so the runnable only applies it.
		final int id = isRegistered ? R.drawable.active : R.drawable.inactive;
		handler.post(new Runnable() {
			@Override
			public void run() {
				((ImageView)findViewById(R.id.registration_status)).setBackgroundResource(id);
			}
		});
	}

	/**
	 * Intents without extras are ignored. The balance key is checked first, so an intent carrying
	 * both keys updates only the balance.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null) {
				return;
			}

			Bundle bundle = intent.getExtras();

			if (bundle == null) {
				return;
			}

			if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
				setBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			} else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
				boolean isRegistered = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
				setRegistrationButton(isRegistered);
			}
		}
	};

	/**
	 * Contact list with a search field and two invite buttons; selection state lives in the
	 * adapter, and the activity shows the dialogs.
	 */
	public static class InviteFriendsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{
		ContactsAdapter mAdapter;
		String mCurFilter;
		private Bundle savedInstanceState;
		private ListView phonebook = null;
		private EditText search = null;
		private Handler handler = null;
		private ViewGroup layout = null;
		/**
		 * Id and display name are the only columns, read by name in the adapter.
		 */
		private String[] CONTACTS_SUMMARY_PROJECTION = new String[] { Contacts._ID, Contacts.DISPLAY_NAME };

		@Override
		public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstancestate){
			// Inflated without a parent; the root is kept so initViewElements can find child views
			// later.
			layout = (ViewGroup) inflator.inflate(R.layout.invite_friends_layout, null);

			return layout;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Views are wired here, after the activity exists, because the adapter is created
			// through getActivity().
			this.savedInstanceState = savedInstanceState;
			initViewElements();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		public void initViewElements(){
			handler = new Handler();

			search = (EditText) layout.findViewById(R.id.searchText);
			search.addTextChangedListener(new SearchTextWatcher());

			// Display phonebook items
			phonebook = (ListView) layout.findViewById(android.R.id.list);
			// ContactsAdapter is an inner class of the activity, so it is created through the
			// activity instance; it starts without a cursor until the loader delivers one.
			mAdapter = ((InviteFriendsActivity)getActivity()).new ContactsAdapter(null);
			phonebook.setAdapter(mAdapter);

			layout.findViewById(R.id.invite_by_sms).setOnClickListener(this);
			layout.findViewById(R.id.invite_by_email).setOnClickListener(this);
			displayContacts();
		}

		public void onClick(View v) {
			Log.i("Button Pressed", "Button id: " + v.getId());
			((InviteFriendsActivity)getActivity()).checkedIds = ((ContactsAdapter)phonebook.getAdapter()).getCheckedItems();
			if(((InviteFriendsActivity)getActivity()).checkedIds.size() == 0){
				switch(v.getId()){
					case R.id.invite_by_sms:
						((InviteFriendsActivity)getActivity()).removeDialog(SEND_SMS_NUMBER);
						((InviteFriendsActivity)getActivity()).showDialog(SEND_SMS_NUMBER);
						break;
					case R.id.invite_by_email:
						((InviteFriendsActivity)getActivity()).removeDialog(SEND_EMAIL_NUMBER);
						((InviteFriendsActivity)getActivity()).showDialog(SEND_EMAIL_NUMBER);
						break;
				}
			}else {
				switch(v.getId()){
					case R.id.invite_by_sms:
						((InviteFriendsActivity)getActivity()).removeDialog(SEND_SMS);
						((InviteFriendsActivity)getActivity()).showDialog(SEND_SMS);
						break;
					case R.id.invite_by_email:
						((InviteFriendsActivity)getActivity()).removeDialog(SEND_EMAIL);
						((InviteFriendsActivity)getActivity()).showDialog(SEND_EMAIL);
						break;
				}
			}
		}



		/**
		 * Example: typing "a" sets the filter to "a" and restarts the loader. Clearing turns ""
		 * into null, which differs from "a", so the filter becomes null and the loader restarts.
		 * Another empty change finds both null and does nothing.
		 */
		public boolean onQueryTextChange(String newText) {
			// Called when the search text has changed.  Update
			// the search filter, and restart the loader to do a new query
			// with this filter.
			newText = !TextUtils.isEmpty(newText) ? newText : null;
			if (mCurFilter == null && newText == null) {  // Don't do anything if the filter is empty
				return true;
			}
			if (mCurFilter != null && mCurFilter.equals(newText)) { // Don't do anything if the new filter is the same as current filter
				return true;
			}
			mCurFilter = newText;
			getLoaderManager().restartLoader(0, null, this); // Starts a new or restarts an existing Loader in this manager
			return true;
		}


		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args){
			Uri baseUri;
			// The filter is reread from the search field itself, so each load matches the visible
			// text.
			if (search != null) {
				mCurFilter = search.getText().toString();
			}
			// A non-empty filter queries the contacts filter URI with the text URI-encoded;
			// otherwise the whole contacts table is queried.
			if (mCurFilter != null && !mCurFilter.equals("")) {
				baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
						Uri.encode(mCurFilter));
			} else {
				baseUri = Contacts.CONTENT_URI;
			}
			// Only contacts with a non-null, non-empty name and at least one phone number are
			// listed.
			String Selection =
					"((" +
							Contacts.DISPLAY_NAME + " NOTNULL) AND ("
							+ Contacts.HAS_PHONE_NUMBER + "=1) AND ("
							+ Contacts.DISPLAY_NAME + " != '' ))";
			// Locale-aware ascending name order; isHeader depends on this sorting keeping names
			// with the same initial next to each other.
			String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			return new CursorLoader(getActivity(), baseUri,
					CONTACTS_SUMMARY_PROJECTION, Selection, null, sortOrder);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// swapCursor, unlike changeCursor, does not close the old cursor; the loader owns and
			// closes it.
			mAdapter.swapCursor(data);
		}

		private void displayContacts(){
			// Posted so the loader starts after the current lifecycle callback returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					getLoaderManager().restartLoader(0, null, InviteFriendsFragment.this);
				}
			});
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's reference before the loader closes the cursor.
			mAdapter.swapCursor(null);
		}

		private class SearchTextWatcher implements TextWatcher{

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Reads the whole current text from the field rather than the changed span.
				onQueryTextChange(search.getText().toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		}
	}

	/**
	 * Keeps checked contact ids independent of row views, because views are recycled; each bind
	 * reapplies the check state from the list.
	 */
	private class ContactsAdapter extends CursorAdapter {

		private ArrayList<Long> checkedItems = null;

		public ContactsAdapter(Cursor c) {
			super(InviteFriendsActivity.this, c, false);

			checkedItems = new ArrayList<Long>();
		}

		public ArrayList<Long> getCheckedItems() {
			return checkedItems;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Compares the first letter of this row's name with the previous row's, then moves the
		 * cursor back so the caller's position is unchanged. Example: "Bob" after "Alice" is a
		 * header, and "Amy" after "Alice" is not. The first row has no previous row, so
		 * prevNameString stays empty and the result is true.
		 */
		public boolean isHeader(Cursor cursor){
			int pos = cursor.getPosition();
			String nameString = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			String prevNameString = "";

			if (cursor.moveToPosition(pos - 1)) {
				prevNameString = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}
			cursor.moveToPosition(pos);

			// a new section starts when the first letter differs from the previous row's
			if (prevNameString.equalsIgnoreCase("") || !nameString.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(prevNameString.toUpperCase().substring(0, 1))) {
				return true;
			}
			return false;
		}

		@SuppressLint("DefaultLocale")
		private void loadRowData(ViewHolder holder, Cursor cursor) {

			String nameString = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));

			long rowId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));

			// _id is updated before setChecked. The listener from the view's earlier binding,
			// still attached at that point, then reads the new id, finds the state already
			// matching the list, and changes nothing.
			holder._id = rowId;

			holder.name.setText(nameString);

			if (checkedItems.contains(rowId)) {
				holder.invite.setChecked(true);
			}else{
				holder.invite.setChecked(false);
			}
			holder.invite.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) {
					// Reaches the holder through the tag on the checkbox's grandparent, the row
					// root tagged in newView; this depends on the row layout nesting the checkbox
					// two levels deep.
					ViewHolder viewHolder = (ViewHolder)((View)buttonView.getParent().getParent()).getTag();
					if (checkedItems.contains(viewHolder._id) && !isChecked) {
						// Because _id is a long rather than an int, it is boxed to Long and
						// remove(Object) deletes by value, not by index.
						checkedItems.remove(viewHolder._id);
					}
					else if (!checkedItems.contains(viewHolder._id) && isChecked) {
						checkedItems.add(viewHolder._id);
					}
				}
			});
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			if (cursor == null) return;
			// Recomputed on every bind, since a recycled view can land on a row whose header
			// status differs.
			boolean viewType = isHeader(cursor);
			Object tag = convertView.getTag();
			ViewHolder holder = (ViewHolder) tag;
			holder.viewType = viewType;
			loadRowData(holder, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The holder is stored as the row's tag for bindView and the checkbox listener.
			View retView = getLayoutInflater().inflate(R.layout.invite_friends_row, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView)retView.findViewById(R.id.tvName);
			holder.invite = (CheckBox) retView.findViewById(R.id.invite);
			holder.content = retView;
			holder.viewType = isHeader(cursor);
			retView.setTag(holder);
			return retView;
		}
	}

	/**
	 * Per-row view cache: _id is the contact id currently bound, and viewType is true when the row
	 * starts a new initial letter.
	 */
	static class ViewHolder {
		TextView name;
		CheckBox invite;
		View content;
		long _id;
		boolean viewType;
	}
}
