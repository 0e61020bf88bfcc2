/*
 * Screen for writing an SMS to one or more recipients before handing it to the dialer. Recipients
 * come from the launch extra "to1", from text typed in recipientNumber, from a contact picker
 * result, or from a local broadcast carrying "transfer_credit_number". Each one goes through
 * addNewNumber, which appends it to numList and adds a removable chip to showNumbers. On send,
 * numList becomes the numbers array, which is broadcast with the message body; the activity then
 * finishes. The same receiver also updates the balance text and registration icon, which are
 * posted through handler.
 */
package com.elvalio.itelmobiledialer.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class NewSMSActivity extends Activity {
	private static final String TAG = "NewSMSActivity";

	/**
	 * Recipients passed to the dialer; rebuilt from numList on send, or split from ';'-separated
	 * text by parseRecipient.
	 */
	private String[] numbers;
	private String name;
	private EditText recipientNumber, messageBody;
	/**
	 * Kept in the same order as the child views of showNumbers, so a list index is also a view
	 * index.
	 */
	private ArrayList<Number> numList;
	private LinearLayout showNumbers;
	/**
	 * Contact picker result, saved across recreation because onCreateDialog reads it.
	 */
	private List<String> phoneList = new LinkedList<String>();
	private boolean emoState;
	private ImageView emoticonButton;
	private GridView emoPad;
	private HorizontalScrollView scrollView;
	/**
	 * Created in onCreate on the UI thread; setBalance and setRegistrationButton post their view
	 * updates to it.
	 */
	private Handler handler;

	/**
	 * Keys are checked in order, so each broadcast triggers only the first matching update.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle received_data = intent.getExtras();

			if (received_data != null) {
				if (received_data.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
					setBalance(received_data.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				else if (received_data.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
					setRegistrationButton(received_data.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				else if (received_data.containsKey("transfer_credit_number")) {
					String to = received_data.getString("transfer_credit_number");
					String name = ContactEngine.getContactNamefromNumber(getApplicationContext(), to);
					Log.d(TAG, "onCreate: sms to "+to);
					Log.d(TAG, "onCreate: sms name "+name);
					// A null contact name becomes "" so that the chip shows the number instead.
					addNewNumber(new Number(name==null?"":name, to));
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before setBalance and setRegistrationButton run below.
		handler = new Handler();
		setContentView(R.layout.sms_new_sms_layout);
		scrollView = (HorizontalScrollView) findViewById(com.hbb20.R.id.scrollView);
		recipientNumber = (EditText) findViewById(R.id.recipient_number);
		messageBody = (EditText) findViewById(R.id.message_body);
		// Placeholder only; the send path replaces it with an array sized to numList.
		numbers = new String[3];
		emoPad = (GridView) findViewById(R.id.emo_pad);
		showNumbers = (LinearLayout) findViewById(R.id.numbers);
		// Clears any children from the layout so the chip row starts in step with the empty
		// numList.
		showNumbers.removeAllViews();
		configureEmoPad();
		Bundle extras = getIntent().getExtras();
		numList = new ArrayList<Number>();
		if (extras != null) {
			if (extras.containsKey("to1")) {
				String to = extras.getString("to1");
				String name = ContactEngine.getContactNamefromNumber(getApplicationContext(), to);
				Log.d(TAG, "onCreate: sms to "+to);
				Log.d(TAG, "onCreate: sms name "+name);
				addNewNumber(new Number(name==null?"":name, to));
			}
		}
		// Only phoneList and name are restored; chips and numList are not saved.
		if (savedInstanceState != null) {
			phoneList = (List<String>) savedInstanceState.getSerializable("phoneList");
			name = savedInstanceState.getString("name");
		}

		// Stays registered until onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		// Seeds the display from static values instead of waiting for the first broadcast.
		setBalance(ITelMobileDialerGUI.balance);
		setRegistrationButton(SIPProvider.registrationFlag);
		emoticonButton = (ImageView) findViewById(R.id.emo);
		emoticonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// After each edit, re-capitalizes the message and puts the cursor back where the edit
		// ended. The watcher is detached during setText, because setText would otherwise call it
		// again without end. mStart stays valid because capitalizing changes case only, never
		// length.
		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
			int mStart = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mStart = start + count;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}


			@Override
			public void afterTextChanged(Editable s) {
				String capitalizedText = capitalizeText(s.toString());
				messageBody.removeTextChangedListener(this);
				messageBody.setText(capitalizedText);
				messageBody.setSelection(mStart);
				messageBody.addTextChangedListener(this);
			}
		};

		messageBody.addTextChangedListener(fieldValidatorTextWatcher);

	}

	/**
	 * Uppercases the first non-whitespace character and the first non-whitespace character after
	 * each period followed by whitespace. Example: "hi. there.again" becomes "Hi. There.again",
	 * since the period before "again" has no space after it.
	 */
	private String capitalizeText(String string) {
		StringBuilder stringBuilder = new StringBuilder(string);
		boolean toCapitalize = true;
		for (int i = 0; i < stringBuilder.length(); i++) {
			if (i > 0 && stringBuilder.charAt(i - 1) == '.' && Character.isWhitespace(stringBuilder.charAt(i)))
				toCapitalize = true;
			else if (toCapitalize && !Character.isWhitespace(stringBuilder.charAt(i))) {
				stringBuilder.setCharAt(i, Character.toUpperCase(stringBuilder.charAt(i)));
				toCapitalize = false;
			}
		}
		return stringBuilder.toString();
	}

	@SuppressLint("NewApi")
	private void configureEmoPad() {
		// Fits one column per 50 dp of screen width. Example: 1080 px at density 3 gives 1080 /
		// 150 = 7.2, truncated to 7 columns.
		int columnWidth = 0;
		Display mDisplay = getWindowManager().getDefaultDisplay();
		// getSize is used from API 13; older versions fall back to getWidth.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			mDisplay.getSize(size);
			columnWidth = size.x;
		} else
			columnWidth = mDisplay.getWidth();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		columnWidth = (int) (columnWidth / (50 * dm.density));
		emoPad.setNumColumns(columnWidth);
		emoPad.setAdapter(new EmoAdapter(SmiledText.emoticons));
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// The pause is reported when the user leaves through the leave hint, not in onPause.
		ApplicationState.activityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationState.activityResumed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("name", name);
		outState.putSerializable("phoneList", (Serializable) phoneList);
	}

	/**
	 * Shared click handler, dispatched by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_contact :
				if (!recipientNumber.getText().toString().equals("")) {
					String to = recipientNumber.getText().toString();
					String name = ContactEngine.getContactNamefromNumber(getApplicationContext(), to);
					addNewNumber(new Number(name==null?"":name, to));
				}
				break;
			case R.id.send_sms :
				String s = recipientNumber.getText().toString();
				if(!s.equals("")){
					// A number still typed in the field is sent too, without a name.
					numList.add(new Number(s));
				}
				numbers = new String[numList.size()];
				for(int i= 0;i<numList.size();i++){
					numbers[i] = numList.get(i).number;
				}
				// The check comes after the typed number is included, so the toast appears only
				// when there are no chips and the field is empty.
				if (numList.size() == 0) {
					Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
					return;
				}

				sendIntentMessageToDialer("sendsms");
				finish();
				break;
			case R.id.back_button :
				onBackPressed();
				break;
			default :
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the emoji pad if it is open, and leaves the screen only otherwise.
		if (emoPad.getVisibility() == View.VISIBLE) {
			emoState = false;
			emoPad.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * equals is not overridden, so list lookups match the exact instance, even when two entries
	 * share a number.
	 */
	static class Number {
		public String name,number;

		public Number(String number) {
			name = "";
			this.number = number;
		}

		public Number(String name,String number) {
			this.name = name;
			this.number = number;
		}
	}

	/**
	 * Appends the recipient to numList and adds a chip whose remove button deletes both the chip
	 * and the entry. The name must be non-null; callers pass "" when no contact matches.
	 */
	public void addNewNumber(final Number number) {
		View v = View.inflate(this, R.layout.sms_number_item, null);
		LinearLayout numberItem = (LinearLayout) v;
		Log.d(TAG, "addNewNumber: name "+number.name);
		Log.d(TAG, "addNewNumber: number "+number.number);
		numList.add(number);
		TextView view = (TextView) numberItem.findViewById(R.id.number);
		if(number.name.equals("")){
			view.setText(number.number);
		}else {
			view.setText(number.name);
		}
		// The typed number is now a chip, so the input field is cleared.
		recipientNumber.setText("");
		if (numList.size() > 0)
			showNumbers.setVisibility(View.VISIBLE);
		final Button removeButton = (Button)numberItem.findViewById(R.id.remove_button);
		// The tag is the same Number instance that was just appended.
		removeButton.setTag(numList.get(numList.size()- 1));
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Found by identity; removing the view and the entry at the same index keeps both
				// collections aligned.
				int index = numList.indexOf(view.getTag());
				showNumbers.removeViewAt(index);
				numList.remove(index);
				if(numList.size()==0){
					showNumbers.setVisibility(View.GONE);
					showNumbers.removeAllViews();
				}
			}
		});
		showNumbers.addView(numberItem);
		// The 100 ms delay lets the new chip be laid out before scrolling to the right end.
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		},100L);
	}

	/**
	 * The int argument is used directly as a dp amount, not looked up as a resource. Example: 8 at
	 * density 2 returns 16.
	 */
	public static int getPixelValue(Context context, int dimenId) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimenId, metrics);
	}

	public int getNumberofRecipient() {
		// String.split drops trailing empty parts, so "1;2;" counts 2, while "" counts 1.
		return recipientNumber.getText().toString().split(";").length;
	}

	/**
	 * Returns false for empty text or more than three parts; otherwise fills numbers with trimmed
	 * parts. Example: "11; 22" gives ["11", "22"].
	 */
	public boolean parseRecipient() {
		Editable recpText = recipientNumber.getText();
		if (recpText == null || recipientNumber.getText().toString().equals(""))
			return false;

		if (getNumberofRecipient() > 3)
			return false;

		numbers = recipientNumber.getText().toString().split(";");
		for (int i = 0; i < numbers.length; i++)
			numbers[i] = numbers[i].trim();

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// phoneList holds the name at index 0 and numbers after it. Fewer than 2 entries means no
		// number, exactly 2 means the number is added directly, and more opens a chooser.
		if (resultCode == RESULT_OK) {
			phoneList = ContactWrapper.getInstance().getNameAndPhoneList(this, data.getData());
			int len = phoneList.size();
			if (len < 2) {
				Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
			} else if (len == 2) {
				String name = ContactEngine.getContactNamefromNumber(getApplicationContext(),phoneList.get(1));
				// Every non-digit is stripped. Example: "+1 (555) 123" becomes "1555123".
				addNewNumber(new Number(name==null?"":name, phoneList.get(1).replaceAll("\\D", "")));
				
			} else {
				// Managed dialogs are cached by id, so the cached one is removed to make
				// onCreateDialog rebuild from the new phoneList.
				removeDialog(requestCode);
				showDialog(requestCode);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Uses the name at index 0 as the title. phoneList keeps it, so the numbers start at index
		// 1 and `which` is offset by one.
		String name = phoneList.get(0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		return builder.setTitle(name).setIcon(R.drawable.icon).setItems(phoneList.subList(1, phoneList.size()).toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = ContactEngine.getContactNamefromNumber(getApplicationContext(),phoneList.get(which + 1));
				addNewNumber(new Number(name==null?"":name,phoneList.get(which + 1).replaceAll("\\D", "")));
			}
		}).create();
	}

	private void sendIntentMessageToDialer(String action) {
		Intent dialerGuiIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// The action is sent as a key with an empty value; recipients go under "to1" and the body
		// under "compose".
		dialerGuiIntent.putExtra(action, "");
		Log.d(TAG, "sendIntentMessageToDialer: "+ Arrays.toString(numbers));
		dialerGuiIntent.putExtra("to1", numbers);
		dialerGuiIntent.putExtra("compose", messageBody.getText().toString());

		LocalBroadcastManager.getInstance(this).sendBroadcast(dialerGuiIntent);
	}

	@Override
	protected void onDestroy() {
		// Balances the registration made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	public void setBalance(String info) {
		final CharSequence text = info;
		// Posted so the call works from the receiver or any thread; the TextView is looked up when
		// the runnable runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView balance = (TextView) findViewById(com.hbb20.R.id.info);
				balance.setText(text);
			}
		});
	}

	public void setRegistrationButton(boolean registrationStatus) {
		final int registrationButtonImage = registrationStatus == true ? R.drawable.active : R.drawable.inactive;
		handler.post(new Runnable() {
			@Override
			public void run() {
				ImageView registrationButton = (ImageView) findViewById(R.id.registration_status);
				registrationButton.setBackgroundResource(registrationButtonImage);
			}
		});
	}

	/**
	 * The index is an emoticon id from the adapter, not a grid position. The shortcut text is
	 * appended, and the cursor moves to the end.
	 */
	public void onEmoClick(int index) {
		Emoticon emoticon = SmiledText.id_map.get(index);
		messageBody.setTextKeepState((messageBody.getText() + emoticon.short_cut));
		messageBody.setSelection(messageBody.length());

	}

	public class EmoAdapter extends BaseAdapter {
		private ArrayList<Emoticon> menuItems;

		public EmoAdapter(ArrayList<Emoticon> menuItems) {
			this.menuItems = menuItems;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Emoticon getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder kept in the tag avoids repeating findViewById on recycled views.
			final EmoHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.emoticons_layout, null);
				holder = new EmoHolder();
				holder.emoName = (TextView) convertView.findViewById(R.id.emo_shortcut);
				holder.emoIcon = (ImageView) convertView.findViewById(R.id.emo_icon);
				convertView.setTag(holder);
			} else {
				holder = (EmoHolder) convertView.getTag();
			}
			final Emoticon emoticon = getItem(position);
			holder.emoIcon.setImageResource(emoticon.icon);
			holder.emoName.setText(emoticon.short_cut);
			// The listener is reset on every bind, so a recycled view always reports the emoticon
			// it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onEmoClick(emoticon.id);
				}
			});
			return convertView;
		}
	}

	private static class EmoHolder {
		TextView emoName;
		ImageView emoIcon;
	}
}
