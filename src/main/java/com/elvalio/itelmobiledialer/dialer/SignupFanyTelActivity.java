/*
 * Entry screen that sends the user to number sign up, to number login, or through a Facebook
 * Account Kit phone login. For Account Kit, onActivityResult stores the token or authorization
 * code, plus the digits-only phone number in the token case, in the "MobileDialer" preferences. It
 * then shows a progress dialog and starts the signup, either through FacebookSignUpAsyncTask or a
 * local broadcast to the dialer. mMessageReceiver listens from onCreate to onDestroy for the reply
 * on the signup intent action. "pin_received" restarts SIP registration and closes the screen, and
 * "facebook_failed" shows its message. Back opens the EXIT dialog, which can broadcast an exit to
 * the splash screen.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.ButtonType;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.SkinManager;
import com.facebook.accountkit.ui.TextPosition;
import com.facebook.appevents.AppEventsLogger;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

/**
 * Entry activity offering sign up, login and Facebook Account Kit sign up.
 */
public class SignupFanyTelActivity extends Activity {

	/**
	 * Constant choice of signup path in onActivityResult: true runs FacebookSignUpAsyncTask, false
	 * broadcasts "signup_facebook" to the dialer instead.
	 */
	private static final boolean SIGN_UP_FACEBOOK_HTTP = true;

    
    /**
     * Request code used to match the Account Kit result in onActivityResult.
     */
    private static final int REQUEST_CODE_FACEBOOK_ACTIVITY = 101;
    private static final String TAG = "SignupFanyTelActivity";
    private boolean isActivityRunning = false;
    
    private ProgressDialog progressDialog;
    
    /**
     * Dialog id shared by onKeyDown and onCreateDialog.
     */
    private static final int EXIT = 3;
	private SharedPreferences pref;
	private TextView termsTextView;
    
    /**
     * Registered from onCreate to onDestroy, so a reply that arrives while paused is still handled.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
			// Only the signup intent action is handled; any other action is ignored.
			if(intent.getAction() == "com.elvalio.itelmobiledialer.signupintent") {
				Bundle bundle = intent.getExtras();
				if(bundle != null) {
					String st = bundle.getString("requesttype");
					// A received PIN ends the flow: the progress dialog is closed, the dialer is
					// told to start SIP registration, and this screen finishes.
					if("pin_received".equalsIgnoreCase(st)) {
						hideProgressDialog();
						restartSipRegistration();
                        SignupFanyTelActivity.this.finish();
					}

                    // Checked independently of "requesttype", so one broadcast can both finish the
                    // flow and show a failure message; the extra's value is the toast text.
                    if(bundle.containsKey("facebook_failed")){
                        String message = bundle.getString("facebook_failed");
                        hideProgressDialog();
                        Toast.makeText(SignupFanyTelActivity.this,message,Toast.LENGTH_SHORT).show();
                    }
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_activity_main);

		pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        Button signupWithNumber = (Button) findViewById(R.id.signup);
        signupWithNumber.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Avenir_Light.otf"));
        signupWithNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button finishes this activity after starting the next screen, so going back
                // from there does not return here.
                Intent i = new Intent(SignupFanyTelActivity.this,SignupActivity.class);
                startActivity(i);
                finish();
            }
        });

        Button loginWithNumber = (Button) findViewById(R.id.login_button);
        loginWithNumber.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Avenir_Light.otf"));
        loginWithNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SignupFanyTelActivity.this,SignupLoginActivity.class);
                startActivity(i);
                finish();
            }
        });


        termsTextView = findViewById(R.id.terms_text);
        String termsText = getResources().getString(R.string.agree_terms)+" <a href=\"https://dialer.example/terms-privacy-policy/\" >"+getResources().getString(R.string.terms_of_service)+"</a> ";
        // The string is parsed as HTML and LinkMovementMethod makes the anchor clickable inside
        // the TextView.
        termsTextView.setText(Html.fromHtml(termsText));
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setLinkTextColor(Color.parseColor("#ffffff"));
		// Registered in onCreate and removed in onDestroy, so replies are still handled while the
		// activity is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));

	}


    public void startFacebookLoginActivity(){
        // Configures Account Kit for phone login returning an access token and starts it for a
        // result under REQUEST_CODE_FACEBOOK_ACTIVITY.
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.PHONE,
                AccountKitActivity.ResponseType.TOKEN);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Only when no SIM is present is an initial phone number with this country code and an
        // empty number prefilled; with a SIM the builder keeps its own default.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            //has sim card
            Log.d(TAG, "onCreate: has sim yes");
        } else {
            //has no sim card
            Log.d(TAG, "onCreate: has sim no");
            configurationBuilder
                    .setInitialPhoneNumber(new PhoneNumber("961", "", null));
        }

        final MyAdvancedUIManager advancedUIManager = new MyAdvancedUIManager(
                ButtonType.CONFIRM,
                ButtonType.NEXT,
                LoginType.PHONE,
                TextPosition.BELOW_BODY,
                R.style.AppLoginTheme);

        SkinManager manager = new SkinManager(
                SkinManager.Skin.CLASSIC,
                getResources().getColor(R.color.colorPrimaryDark),
                R.drawable.signup_bg,
                SkinManager.Tint.BLACK,
                5.0);
        manager.setThemeId(R.style.AppLoginTheme);

        configurationBuilder.setDefaultCountryCode("961");

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        // The outcome arrives in onActivityResult with this request code.
        startActivityForResult(intent, REQUEST_CODE_FACEBOOK_ACTIVITY);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No result data means nothing to read, so the method returns before touching the request
        // code.
        if (data == null) {
            return;
        }

        if (requestCode == REQUEST_CODE_FACEBOOK_ACTIVITY) {
            AccountKitLoginResult loginResult = data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);
            String toastMessage;
            // Errors and cancellation stop here: no preferences are written and no signup starts.
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
            } else if (loginResult.wasCancelled()) {
                // nothing to do when the user cancelled
            } else {
                // Token path: the token is stored, then the account is fetched asynchronously, and
                // the signup starts only inside its onSuccess.
                if (loginResult.getAccessToken() != null) {
                    toastMessage = "Success:"
                            + loginResult.getAccessToken().getAccountId();


                    String accessToken = loginResult.getAccessToken().getToken();
                    Log.v("Robin", "Access Token received");
                    pref.edit().putString("facebook_access_token",accessToken).commit();

                    AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            // Get Account Kit ID
                            String accountKitId = account.getId();

                            Log.d(TAG, "onSuccess: "+account.getPhoneNumber().getPhoneNumber());

                            pref.edit().putString("signup_country_code",account.getPhoneNumber().getCountryCode()).commit();

                            // Get phone number
                            PhoneNumber phoneNumber = account.getPhoneNumber();
                            String phoneNumberString = phoneNumber.getCountryCode() + phoneNumber.getPhoneNumber();
                            Log.d(TAG, "onSuccess: username = "+phoneNumberString);

                            // replaceAll("\\D","") keeps digits only; for example country code
                            // "44" and number "7700 900" become "447700900", saved as both
                            // username and phone.
                            pref.edit().putString("username",phoneNumberString.replaceAll("\\D","")).putString("phone",phoneNumberString.replaceAll("\\D","")).commit();
                            // This dialog is closed only by the receiver's replies or by
                            // onDestroy.
                            showProgressDialog(getString(R.string.please_wait));


                            if(SIGN_UP_FACEBOOK_HTTP){
                                FacebookSignUpAsyncTask task = new FacebookSignUpAsyncTask(phoneNumberString.replaceAll("\\D",""),SignupFanyTelActivity.this);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }else {
                                sendIntentMessageToDialer("requesttype", "signup_facebook");
                            }
                            // The registration event is logged as soon as signup starts, before
                            // any reply arrives.
                            facebookEventRegistration();
                        }

                        // An account lookup failure is only logged, so no signup starts and no
                        // progress dialog is shown.
                        @Override
                        public void onError(AccountKitError accountKitError) {
                            // Handle Error
                            Log.d(TAG, "onError: "+accountKitError.getUserFacingMessage());
                        }
                    });
                } else {
                    toastMessage = String.format(
                            "Success:%s...",
                            loginResult.getAuthorizationCode());


                    // Authorization-code path: the code is stored and the dialer is asked to do
                    // the signup by broadcast, with no account lookup.
                    String needToSendToServer = loginResult.getAuthorizationCode();
                    Log.v("Robin", "Authorization Code received");
                    pref.edit().putString("facebook_authorization_code",needToSendToServer).commit();
                    showProgressDialog(getString(R.string.please_wait));

                    // Ask the dialer to sign up with the authorization code
                    sendIntentMessageToDialer("requesttype", "signup_facebook");
                }


            }


        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		isActivityRunning = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isActivityRunning = true;
	}

	
	@Override
	protected void onDestroy() {
        // Unregistering first stops replies from reaching the receiver while the activity is being
        // torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The dialog is dismissed before the window goes away.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only EXIT builds a dialog; any other id returns null.
		switch (id) {
		case EXIT:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon)
				.setMessage(R.string.exit_confirmation)
				.setTitle(R.string.exit_title)
				.setNegativeButton(R.string.yes_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						exit();
					}
				})
				.setPositiveButton(R.string.no_button, null)
				.create();
		}
		
		return null;
	}

	private void facebookEventRegistration()
	{
		Log.i(TAG," facebookEventRegistration ++");
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		Bundle parameters = new Bundle();
		// Reads the username written just before in onSuccess, so it holds the digits-only phone
		// number.
		parameters.putString("userName", pref.getString("username", ""));
		logger.logEvent("Registration Successful", parameters);
		Log.i(TAG," facebookEventRegistration --");
	}
	/**
	 * Send intent to the DialerGUI activity.
	 * 
	 * @param request Name of the request.
	 * @param value Value of the request.
	 */
	private void sendIntentMessageToDialer(String request,String value) {
		// Local broadcasts reach only receivers inside this app process.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(request, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Hides the progress dialog.
	 */
	private void hideProgressDialog() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}	
	}
	
	/**
	 * Shows progress dialog. 
	 */
	private void showProgressDialog(String message) {
		// Indeterminate and with an empty title; the reference is kept so hideProgressDialog and
		// onDestroy can dismiss it.
		progressDialog = ProgressDialog.show(this, "", message, true);
	}
	
	/**
	 * Show EXIT dialog when back button pressed.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event) {
    	// Back shows the EXIT dialog; every key, back included, returns false.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(EXIT);
			return false;
   		}	
    	
   	return false;
   	}
	
	/**
	 * Restart the SIP Registration.
	 */
	private synchronized void restartSipRegistration() {
		// Sends the same dialer action as sendIntentMessageToDialer, carrying the
		// "start_registration" key with an empty value.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Exit from the application.
	 */
	private void exit() {
		// Tells the splash screen to exit through a local broadcast, then closes this activity.
		Intent i = new Intent("splash_intent");
		i.putExtra("exit", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		finish();
	}
}
