/*
 * Replaces the password kept under "password" in the "MobileDialer" preferences, but only after
 * the old password typed by the user matches the stored one. On success the new value is committed
 * and a "start_registration" broadcast asks the dialer to register again, then the dialogue
 * closes. If either field is empty or the old password does not match, a toast appears, both
 * fields are cleared and the dialogue stays open.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class PasswordChangeDialogue extends Activity
{

	private EditText oldPassView;
	private EditText newPassView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.dialogue_password_change);

		setTitle(R.string.change_password_title);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

		oldPassView = (EditText) findViewById(R.id.old_password);
		newPassView = (EditText) findViewById(R.id.new_password);

	}

	public void onCancel(View v)
	{
		finish();
	}

	public void onChangePassword(View v)
	{
		// changePassword gets both texts, but isValid reads the views again rather than using
		// these arguments.
		changePassword(oldPassView.getText().toString(), newPassView.getText().toString());
	}

	/* Private Methods */

	private boolean isValid()
	{
		// Both fields must be non-empty before the stored value is even read.
		if ((oldPassView.getText().length() != 0) && (newPassView.getText().length() != 0))
		{
			SharedPreferences pref = getSharedPreferences("MobileDialer", 0);

			// With no stored password, the default is the new text, so validation then passes only
			// when the two fields match.
			String existingPass = pref.getString("password", newPassView.getText().toString());

			if (existingPass.equals(oldPassView.getText().toString()))
			{
				return true;
			}
		}

		return false;
	}

	private void changePassword(String oldPass, String newPass)
	{
		if (isValid())
		{
			// commit writes synchronously, so the stored value is already updated when the
			// registration broadcast is sent.
			getSharedPreferences("MobileDialer", 0).edit().putString("password", newPass).commit();

			restartSipProvider();

			finish();
		}
		else
		{
			Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
			oldPassView.setText("");
			newPassView.setText("");
		}
	}

	private synchronized void restartSipProvider()
	{
		Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// Only the key matters; its value is empty.
		messageIntent.putExtra("start_registration", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
	}
}
