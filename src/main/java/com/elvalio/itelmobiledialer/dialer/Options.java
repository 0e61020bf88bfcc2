/*
 * Lets the user view and save the dialer's username and password, which are kept in the
 * MobileDialer shared preferences, and shows the app version name. Saving requires both fields
 * unless the cached StunInfo, read from the serialized STUN_INFO.txt file, allows
 * auto-provisioning. After saving it broadcasts a request to restart SIP registration, finishes,
 * and clears the stored first-launch flag.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.ObjectInputStream;
import java.util.ArrayList;

public class Options extends Activity{
	private SharedPreferences settings;
	private EditText userNameTextView;
	private EditText passwordTextView;
	private TextView versionText;
	private String app_ver = "";
	private StunInfo stunInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		// The same preferences file that MorePageActivity.startRecharge reads the credentials
		// from.
		settings = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

		loadLastStunInfo();

		userNameTextView = (EditText) findViewById(R.id.username);
		passwordTextView = (EditText) findViewById(R.id.password);

		userNameTextView.setText(settings.getString("username", ""));
		passwordTextView.setText(settings.getString("password", ""));

		// If the package lookup fails, the version label stays empty.
		try {
			app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("OptionsTag", e.getMessage());
		}
		versionText = (TextView) findViewById(R.id.version_text);
		versionText.setText(app_ver);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause so ApplicationState tracks whether this screen is
		// in front.
		ApplicationState.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		ApplicationState.activityPaused();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Any read failure, such as a missing file or a class mismatch, leaves stunInfo null, which is
	 * then replaced by a default StunInfo, so it is never null afterwards.
	 */
	private void loadLastStunInfo() {
		stunInfo = null;

		try
		{
			ObjectInputStream ois = new ObjectInputStream(openFileInput("STUN_INFO.txt"));
			stunInfo = (StunInfo) ois.readObject();
			ois.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		if(stunInfo == null) {
			stunInfo = new StunInfo();
		}
	}

	public void onOk(View v) {
		String username = userNameTextView.getText().toString();
		String password = passwordTextView.getText().toString();

		// With auto-provisioning on, empty credentials are accepted and saved.
		if(!stunInfo.AUTO_PROVISION && (username.length() == 0 || password.length() == 0)) {
			Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
			return;
		}

		// The username is also stored as the phone; commit writes synchronously, so the values are
		// saved before the registration restart is requested.
		settings.edit().putString("username", username).putString("password", password).putString("phone", username).commit();


		restartSipProvider();

		setResult(Activity.RESULT_OK);
		finish();

		// finish() does not end this method, so the first-launch flag is still cleared and saved.
		ITelMobileDialerGUI.FIRST_RUN = false;
		settings.edit().putBoolean("first_launch", ITelMobileDialerGUI.FIRST_RUN).commit();
	}

	/**
	 * Nothing is saved; the fields are reset to the stored values before closing.
	 */
	public void onCancel(View v) {
		userNameTextView.setText(settings.getString("username", ""));
		passwordTextView.setText(settings.getString("password", ""));
		finish();
	}

	/**
	 * Returns the index of the first entry equal to region_code, and 0 both when the first entry
	 * matches and when none does.
	 */
	private int getIndex(ArrayList<String> carriers, String region_code) {
		for (int i = 0; i < carriers.size(); i++) {
			String carrier = carriers.get(i);
			if (carrier.equals(region_code)) {
				return i;
			}
		}
		return 0;
	}

	private synchronized void restartSipProvider(){

		// The same local action the IVR menu uses, with a "start_registration" extra instead.
		final Intent restartSipProviderIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		restartSipProviderIntent.putExtra("start_registration", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(restartSipProviderIntent);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		finish();
	}

	public void onRadioButtonClicked(View v) {
	}
}
