/*
 * Lets the user change the password kept in the "MobileDialer" preferences. onCreate reads the
 * saved password once and shows the saved username. The save button runs validate, and only if
 * every check passes does showDialog(0) ask for confirmation. Confirming writes the new password
 * and finishes with RESULT_OK, while a failed check clears all three fields. onResume hides the
 * soft keyboard and reports the resume to ApplicationState, and onUserLeaveHint reports the pause.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

/**
 * Activity for Setting Change.
 */
public class SettingsChangeActivity extends Activity {
	
	/**
	 * SharedPreferences variable.
	 */
	private SharedPreferences preferences;
	
	/**
	 * String representing the password.
	 */
	private String pass;
	
	/**
	 * Editor for the current password.
	 */
	private EditText currentPassword = null;
	
	/**
	 * Editor for the new password.
	 */
	private EditText newPassword = null;
	
	/**
	 * Editor for retyping the password.
	 */
	private EditText retypePassword = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_change_layout);
		
		currentPassword = (EditText) findViewById(R.id.cur_pass);
		newPassword = (EditText) findViewById(R.id.new_pass);
		retypePassword = (EditText) findViewById(R.id.retype_pass);
		
		preferences = this.getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// Read once here, so validate compares against the value saved when the screen opened; a
		// missing entry gives "", which can never match because an empty current password is
		// rejected first.
		pass = preferences.getString("password", "");
		
		TextView regiTextValue = (TextView) findViewById(R.id.registered_number);
		String userName = preferences.getString("username", "");
		regiTextValue.setText(userName);
		EditText secur_code_et = (EditText) findViewById(R.id.cur_pass);
		secur_code_et.clearFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		hideKeypad();
		ApplicationState.activityResumed();
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		ApplicationState.activityPaused();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every id gets this same confirmation dialog; onClick only ever requests id 0.
		Dialog dialog = new AlertDialog.Builder(SettingsChangeActivity.this).setIcon(R.drawable.icon)
				.setMessage("Do you really want to Change your current password?")
				.setTitle("Continue?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// commit writes synchronously, so the new password is stored before the
						// activity finishes and returns RESULT_OK.
						preferences.edit().putString("password", newPassword.getText().toString()).commit();
						setResult(Activity.RESULT_OK);
						finish();
					}
				})
				
				.setNegativeButton("No", null)
				.create();
		
		return dialog;
	}
	
	/**
	 * Only the cancel and save ids are handled; any other view id does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
			finish();
			break;
		case R.id.save_button:
			if (validate()) showDialog(0);
			else {
				// Any failed check wipes all three fields, so the user must retype the current
				// password too.
				currentPassword.setText("");
				newPassword.setText("");
				retypePassword.setText("");
			}
			break;
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure with a single toast; for example current
	 * "abc" against saved "abd" shows only "does not match", and a mismatched retype is only
	 * reported once all fields are non-empty.
	 */
	public boolean validate() {
		if ((currentPassword.getText() == null) || currentPassword.getText().toString().equals("")) {
			Toast.makeText(this, "Current password can not be empty.", Toast.LENGTH_SHORT).show();
			return false;
		}

		if ((currentPassword.getText() == null) || !currentPassword.getText().toString().equals(pass)) {
			Toast.makeText(this, "Current password does not match.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if ((newPassword.getText() == null) || newPassword.getText().toString().equals("")) {
			Toast.makeText(this, "New password can not be empty.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if ((retypePassword.getText() == null) || retypePassword.getText().toString().equals("")) {
			Toast.makeText(this, "Please retype new password.", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!retypePassword.getText().toString().equals(newPassword.getText().toString())) {
			Toast.makeText(this, "Passwords do not match.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}

	private void hideKeypad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentPassword.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(newPassword.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(retypePassword.getWindowToken(), 0);
	}
}
