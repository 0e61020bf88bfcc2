/*
 * Lets the user pick a presence state and edit a free-text note, saving both in the "MobileDialer"
 * preferences and sending a local "changestatus" broadcast after each change. onCreateView
 * restores the saved state through loadCheckedViewControl and shows the note, rendered with
 * smileys, and the owner photo. A click on a state row goes through CheckedViewControl, which sets
 * the static presence_status and the check marks, then setStatus. A click on the note row opens a
 * dialog whose OK button also ends in setStatus.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class IMSStatusFragment extends Fragment implements View.OnClickListener {
	private ViewGroup layout = null;
	private LinearLayout statusLayout;
	private CheckedTextView checkAvailable, checkBusy, checkAway, checkOffline;
	private CheckedTextView checkedItem = null;
	private TextView currentPresenceText;
	private TextView statusText;
	private ImageButton setStatusButton;
	/**
	 * Static, so the latest state and note are shared by every instance and outlive a single
	 * fragment.
	 */
	public static String presence_status = "";
	public static String presence_note = "";
	/**
	 * Enforced only by the LengthFilter on the note dialog's input.
	 */
	private static final int STATUS_MAX_LENGTH = 500;

	private ImageView ownerImage;
	private SharedPreferences pref;

	public static Fragment newInstance(Context context) {
		IMSStatusFragment f = new IMSStatusFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with no parent; the fragment framework attaches the returned view.
		layout = (ViewGroup) inflater.inflate(R.layout.ims_status_change_new_layout, null);

		pref = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		statusText = (TextView) layout.findViewById(R.id.ims_status_textview);
		currentPresenceText = (TextView) layout.findViewById(R.id.ims_status_current_state);

		// Must run after pref and currentPresenceText are set, because restoring the state reads
		// the preferences and writes the current-state label.
		loadCheckedViewControl();
		/*** Click event handler Image***/
		statusLayout = (LinearLayout) layout.findViewById(R.id.ims_status_layout);

		statusLayout.setOnClickListener(this);
		statusText.setText(SmiledText.getSmiledText(getActivity(), pref.getString("presence_note", "")));

		/***Image Loading***/
		ownerImage = (ImageView) layout.findViewById(R.id.ownerImage);
		// Falls back to the phonebook placeholder when no owner photo URI is found.
		Uri uri = ContactEngine.getOwnerPhotouri(getActivity());
		if(uri != null){
			ownerImage.setImageURI(uri);
		} else {
			ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}

		return layout;
	}

	/**
	 * The broadcast carries only an empty array, so the new state and note are not in the intent
	 * itself; they are kept in the static fields and the preferences written below.
	 */
	public void setStatus() {
		Intent dialerIntent;
		dialerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		presence_note = statusText.getText().toString();
		String[] stringarray = new String[0];
		dialerIntent.putExtra("changestatus", stringarray);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dialerIntent);
		// commit() writes synchronously, so the values are on disk before the toast appears.
		pref.edit().putString("presence_note", presence_note).putString("presence_status", presence_status).commit();
		statusText.setTextKeepState(SmiledText.getSmiledText(getActivity(), presence_note));

		Toast.makeText(getActivity(), R.string.status_posted, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		// Only the note row opens the dialog; any other clicked view is treated as a state row.
		if (v.getId() == R.id.ims_status_layout) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.set_status);

			final EditText input = new EditText(getActivity());
			input.setText(statusText.getText().toString());
			final InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(STATUS_MAX_LENGTH);
			input.setFilters(FilterArray);
			// Puts the cursor after the prefilled note.
			input.setSelection(input.getText().toString().length());

			alert.setView(input);

			alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// setStatus reads the note back from statusText, so it must be updated first.
					statusText.setText(input.getText().toString());
					setStatus();
				}
			});

			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});

			alert.create().show();
		} else {
			// Sets presence_status before setStatus stores it; an unknown id leaves the state
			// unchanged but still saves and broadcasts.
			CheckedViewControl(v.getId());
			setStatus();
		}
	}

	private void loadCheckedViewControl() {
		checkAvailable = (CheckedTextView) layout.findViewById(R.id.ims_status_available_chek);
		checkAvailable.setOnClickListener(this);
		checkBusy = (CheckedTextView) layout.findViewById(R.id.ims_status_busy_chek);
		checkBusy.setOnClickListener(this);
		checkAway = (CheckedTextView) layout.findViewById(R.id.ims_status_away_chek);
		checkAway.setOnClickListener(this);
		checkOffline = (CheckedTextView) layout.findViewById(R.id.ims_status_offline_chek);
		checkOffline.setOnClickListener(this);

		// Defaults to "available"; a stored value matching no branch leaves every row unchecked
		// and the current-state label empty.
		presence_status = pref.getString("presence_status", "available");
		presence_note = pref.getString("presence_note", "");

		if (presence_status.equals("available")) {
			CheckedViewControl(R.id.ims_status_available_chek);
		} else if (presence_status.equals("busy")) {
			CheckedViewControl(R.id.ims_status_busy_chek);
		} else if (presence_status.equals("away")) {
			CheckedViewControl(R.id.ims_status_away_chek);
		} else if (presence_status.equals("closed")) {
			CheckedViewControl(R.id.ims_status_offline_chek);
		}
	}

	/**
	 * Maps a row id to its view, status string and system presence icon; offline is stored as
	 * "closed". Unknown ids return before touching any view.
	 */
	private void CheckedViewControl(int id) {
		CheckedTextView checkviews[] = { checkAvailable, checkBusy, checkAway, checkOffline };
		CheckedTextView checkView = null;

		int icon = android.R.drawable.presence_online;

		switch (id) {
		case R.id.ims_status_available_chek:
			checkView = checkAvailable;
			presence_status = "available";
			icon = android.R.drawable.presence_online;
			break;

		case R.id.ims_status_busy_chek:
			checkView = checkBusy;
			presence_status = "busy";
			icon = android.R.drawable.presence_busy;
			break;

		case R.id.ims_status_away_chek:
			checkView = checkAway;
			presence_status = "away";
			icon = android.R.drawable.presence_away;
			break;

		case R.id.ims_status_offline_chek:
			checkView = checkOffline;
			presence_status = "closed";
			icon = android.R.drawable.presence_offline;
			break;

		default:
			return;
		}

		// Unchecks every other checked row so only the chosen one stays checked.
		for (int i = 0; i < checkviews.length; i++) {
			if (checkviews[i] != checkView && checkView.getId() != checkviews[i].getId() && checkviews[i].isChecked())
				checkviews[i].toggle();
		}
		// checkedItem remembers the checked row, so clicking Busy twice checks it once and the
		// second click does not toggle it off.
		if (checkedItem != checkView) {
			checkView.toggle();
			checkedItem = checkView;
		}
		currentPresenceText.setText(checkView.getText().toString());
		// Shows the state's icon to the right of the label.
		currentPresenceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides the keyboard so it does not stay open after leaving the screen.
		hideKeypad();
	}

	private void hideKeypad() {
		InputMethodManager inputManager = (InputMethodManager) this.getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Any view in the fragment's window gives a usable token; statusText is used here.
		inputManager.hideSoftInputFromWindow(statusText.getWindowToken(), 0);
	}
}
