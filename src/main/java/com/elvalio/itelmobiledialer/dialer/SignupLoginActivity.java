/*
 * Logs in with a typed username and password by saving them to the "MobileDialer" preferences and
 * broadcasting "start_registration" to the dialer. The outcome comes back as a display status on
 * the dialpad intent action. A registered status clears the first-run flag and finishes with
 * RESULT_OK. An invalid-login status shows one alert per attempt, wipes the credentials and stops
 * registration. getSwitchResponse records whether any status arrived, and onPause wipes the saved
 * credentials when none has. Back opens an exit confirmation.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

/**
 * This activity asks the user username and password.
 */
public class SignupLoginActivity extends Activity {
	
	private static final String TAG = "SignupLoginActivity";
	
	/**
	 * Starts true so showProgressDialog does nothing until onResume has run.
	 */
	private boolean isPaused = true;
	
	/**
	 * TextField for username.
	 */
	private EditText userNameTextView;
	
	/**
	 * TextField for password.
	 */
	private EditText passwordTextView;
	
	private SharedPreferences preferences;
	
	/** Progress Dialog. */
	private ProgressDialog progressDialog;
	
	/**
	 * Set by any display status reply and reset by onCreate and each onOk; onPause reads it to
	 * decide whether to wipe credentials.
	 */
	private boolean getSwitchResponse = false;

	/**
	 * Limits the invalid-login alert to once per sign-in attempt, since the same status can arrive
	 * repeatedly.
	 */
	private boolean is_message_shown = false;

	private static final int EXIT = 3;
	
	/**
	 * Broadcast receiver. Receives registration status updates.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
					// Every status update counts as a response, including ones that are neither
					// registered nor invalid login.
					getSwitchResponse = true;
					String display_status = bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status");
					
					// Status text is matched case-insensitively against the localized resource
					// strings.
					if(display_status.equalsIgnoreCase(getResources().getString(R.string.registered))){
						hideProgressDialog();
						ITelMobileDialerGUI.FIRST_RUN = false;			
						// The first-run flag is persisted as false so that value survives a
						// restart.
						preferences.edit().putBoolean("first_launch", ITelMobileDialerGUI.FIRST_RUN).commit();
						finishActivity();
					}else if(display_status.equalsIgnoreCase(getResources().getString(R.string.invalid_login))){
						getSwitchResponse = true;
						if(is_message_shown == false){
							is_message_shown = true;
							
							hideProgressDialog();
							new AlertDialog.Builder(SignupLoginActivity.this)
							.setMessage("Invalid Login. Please try again.")
							.setCancelable(false)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
							
							// The rejected credentials are wiped and registration is stopped so
							// the dialer does not keep retrying them.
							preferences.edit().putString("username", "").putString("password", "").commit();
							stopSIPRegistration();
						}
						
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_fanytel_login);
		
		// Same preferences file that the signup and settings screens read and write.
		preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		
		final Button _backBtn = (Button) findViewById(R.id.back_button);
		_backBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Avenir_Light.otf"));
		final Button _loginBtn = (Button) findViewById(R.id.signin_button);
		_loginBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Avenir_Black.otf"));
		
		userNameTextView = (EditText) findViewById(R.id.username);
		passwordTextView = (EditText) findViewById(R.id.password);
		getSwitchResponse = false;
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        isPaused = false;
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        isPaused = true;
        // Leaving before any status reply, for example pressing home while the progress dialog is
        // up, blanks username and password even though registration was already requested.
        if(!getSwitchResponse){
        	Log.i("kendra-test", "make credentials empty");
        	preferences.edit().putString("username", "").putString("password", "").commit();
        }
        else{
        	Log.i("kendra-test", "make credentials not empty");
        }
    }
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);		
		super.onDestroy();
	}

	/**
	 * When User pressed 'Sign In' button this function is called.
	 * @param v 
	 */
	public void onOk(View v) {
		// The connection check runs before reading the fields, so offline taps never touch the
		// stored credentials.
		if(!Util.hasConnection(this)) {
			Util.showNoInternetDialog(this);
			return;
		}
		
		String userName = userNameTextView.getText().toString();
		String pass = passwordTextView.getText().toString();
		
		if (userName.length() == 0 || pass.length() == 0) {
			Toast.makeText(SignupLoginActivity.this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
			return;
		}
		final String username = userName;
		final String password = pass;
		// The credentials must be stored before the registration broadcast because the dialer
		// reads them from these preferences; phone is set to the unknown-caller-id string.
		preferences.edit().putString("username", username).putString("password",password).putString("phone", getString(R.string.unknown_callerid)).commit();
		// Both flags reset per attempt, so a new invalid login shows its alert again and onPause
		// again guards the new credentials.
		is_message_shown = false;
		getSwitchResponse = false;
		restartSipProvider();
		showProgressDialog();
	}
	
	/**
	 * Hides the progress dialog.
	 */
	private void hideProgressDialog() {
		// Also runs while paused, so the dialog does not stay open after the reply arrives.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
	}

	/**
	 * Shows the progress dialog.
	 */
	private void showProgressDialog() {
		// While paused no dialog is created, which leaves progressDialog null;
		// hideProgressDialog's null check covers that case.
		if(isPaused == false)
			progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);	
	}
	
	public void onBack(View v){
		// Returns to the entry screen and finishes this one.
		if (v.getId() == R.id.back_button) {
			startActivity(new Intent(this, SignupFanyTelActivity.class));
			finish();
		}	
	}
	
	/**
	 * Asks the dialer to restart SIP registration.
	 */
	private synchronized void restartSipProvider() {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private synchronized void stopSIPRegistration() {
		// Counterpart of restartSipProvider on the same action, carrying the "stop_registration"
		// key.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("stop_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back shows the EXIT dialog; every key, back included, returns false.
			showDialog(EXIT);
			return false;
   		}	
    	
   		return false;
   	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only EXIT builds a dialog; any other id returns null.
		switch (id) {
		case EXIT:
			return new AlertDialog.Builder(SignupLoginActivity.this).setIcon(R.drawable.icon)
					.setMessage(R.string.exit_confirmation)
					.setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							exit();
						}
					})
					.setNegativeButton(R.string.no_button, null).create();
		}

		return null;
	}
	
	/**
	 * Exit completely from the application.
	 */
	private void exit() {
		// Tells the splash screen to exit through a local broadcast, then closes this activity.
		Intent i = new Intent("splash_intent");
		i.putExtra("exit", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		finish();
	}
	
	
	private void finishActivity(){
		// RESULT_OK is set before finish so a caller that started this for a result sees the
		// success.
		setResult(Activity.RESULT_OK);
		finish();
	}

}
