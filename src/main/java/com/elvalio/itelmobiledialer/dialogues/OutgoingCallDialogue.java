/*
 * Asks whether an outgoing number should be dialled through this app or through the system dialer.
 * Yes brings RootActivity to the front and broadcasts a "startcall" extra with only the number's
 * digits on the dial-pad action. No, and also Back, passes the URL-encoded number to ACTION_CALL
 * and clears DialerService.FLAG. Both paths finish the dialogue.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OutgoingCallDialogue extends Activity
{
	private SharedPreferences pref;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.dialogue_outgoing);
		this.setTitle(com.hbb20.R.string.app_name);
		TextView tv = (TextView) findViewById(R.id.msg);
		Intent i = getIntent();
		phone = i.getStringExtra("phonenumber");
		// Unlike the title, this prompt text is fixed English and not a string resource.
		tv.setText("Do you want to make this call using " + getString(com.hbb20.R.string.app_name));
		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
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
		// Reports a pause only on a user-driven leave, not in onPause.
		ApplicationState.activityPaused();
	}

	public void onYes(View v)
	{
		Intent i = new Intent(OutgoingCallDialogue.this, RootActivity.class);
		// SINGLE_TOP reuses a RootActivity already at the top instead of stacking a new instance.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(i);
		// "\\D" removes every non-digit, so "+1 (555) 123-4567" is sent as "15551234567".
		sendIntentMessageToDialer("startcall", phone.replaceAll("\\D", ""));
		finish();
	}

	public void onNo(View v)
	{
		Intent i = new Intent(Intent.ACTION_CALL);
		// Encoding keeps characters such as '+' intact in the URI, so "+123" becomes "tel:%2B123".
		i.setData(Uri.parse("tel:" + processNumber(phone)));
		startActivity(i);
		// Cleared only on this path; onYes leaves it unchanged.
		DialerService.FLAG = false;
		finish();
	}

	/**
	 * UTF-8 URL encoding of the number; returns null only if the encoding throws.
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
		// Back does not cancel the call; it is still placed through the system dialer.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onNo(null);
			return true;
		}
		return false;
	}

	private void sendIntentMessageToDialer(String key, String phonenumber)
	{
		// Goes to the dial-pad action, not the "dialerguiintent" action used by the other
		// dialogues.
		Intent incomingCallIntent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		incomingCallIntent.putExtra(key, phonenumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(incomingCallIntent);
	}
}
