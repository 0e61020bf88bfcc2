/*
 * Shows an incoming-call prompt over the lock screen with the caller's contact name, and passes
 * the user's answer to the dialer as a local broadcast on the "dialerguiintent" action. The
 * broadcast carries an "acceptcall" or "rejectcall" extra holding the number. Accepting also opens
 * CallFrameGUIActivity. While open, the prompt listens on the dialer's own broadcast action so the
 * dialer can close it. Pressing Back or leaving the screen counts as rejecting, unless the call
 * was already accepted.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class IncomingCallDialogue extends Activity
{
	private SharedPreferences pref;
	private String phone;
	/**
	 * Set only by onYes, after starting the call screen, so the user-leave hint that accepting
	 * produces does not also send a reject.
	 */
	private boolean flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, and the icon set below depends on it.
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);

		this.setContentView(R.layout.dialogue_incoming);

		this.setTitle(com.hbb20.R.string.app_name);

		TextView tv = (TextView) findViewById(R.id.msg);

		Intent i = getIntent();
		// Every later message to the dialer carries this value unchanged; it is null when the
		// extra is absent.
		phone = i.getStringExtra("phonenumber");
		tv.setText(getString(R.string.incoming_call_from) + ContactEngine.getContactNamefromNumber(this, phone));

		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		// Registered for the whole life of the activity and unregistered in onDestroy, so the
		// dialer can close the prompt at any time.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		// These flags let the prompt appear over the keyguard, wake the screen and keep it on
		// while the call waits.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		// Re-enables the keyguard on close, because FLAG_DISMISS_KEYGUARD lifted it while the
		// prompt was shown.
		KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock mLock = mKeyGuardManager.newKeyguardLock("MyApp");
		mLock.reenableKeyguard();

	}

	// Closes the dialogue when the dialer broadcasts "stop_dialogue"
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle b = intent.getExtras();
			// Only the presence of the key matters and its value is ignored; other broadcasts on
			// the same action leave the prompt open.
			if ((b != null) && b.containsKey("stop_dialogue"))
			{
				finish();
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// The matching activityPaused call is made in onUserLeaveHint, not in onPause.
		ApplicationState.activityResumed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		ApplicationState.activityPaused();
		// Home or any other user-driven exit rejects the call unless it was accepted first.
		if (!flag)
		{
			onNo(null);
		}
	}

	public void onYes(View v)
	{
		Intent i = new Intent(IncomingCallDialogue.this, CallFrameGUIActivity.class);
		i.putExtra("from_dialer", "incoming");
		i.putExtra("number", phone);
		i.putExtra("fromDialogue", true);
		startActivity(i);
		// The call screen is started before the dialer is told to accept.
		sendIntentMessageToDialer("acceptcall", phone);
		flag = true;
		finish();
	}

	public void onNo(View v)
	{
		// Also reached from Back and from onUserLeaveHint, so every exit that is not an accept
		// sends exactly this reject.
		sendIntentMessageToDialer("rejectcall", phone);
		finish();
	}

	/**
	 * URL-encodes the number as UTF-8, so "+123" becomes "%2B123"; it returns null only if the
	 * encoding throws.
	 */
	private static String processNumber(CharSequence number)
	{
		try
		{
			return URLEncoder.encode(number.toString(), "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back rejects the call and consumes the event. Every other key returns false without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onNo(null);
			return true;
		}
		return false;
	}

	private void sendIntentMessageToDialer(String key, String phonenumber)
	{
		// This action differs from the one the receiver listens on, so the prompt never receives
		// its own messages.
		Intent incomingCallIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		incomingCallIntent.putExtra(key, phonenumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(incomingCallIntent);
	}
}
