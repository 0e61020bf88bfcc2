/*
 * Plays the default ringtone for incoming calls and vibrates when the ringer settings call for it.
 * ring saves the current audio mode and switches to ringtone mode with the speaker on. stopRinging
 * either restores that saved mode or switches to in-communication mode, depending on isDirect.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public class Ringer {

	private Ringtone ringtone;
	private Vibrator vibrator;
	private AudioManager audioManager;
	private Context activity;
	private int audioMode;
	/**
	 * Static, so only one ring can run at a time across all Ringer instances; a second ring call
	 * returns at once.
	 */
	public static boolean RUNNING = false;
	/**
	 * Alternating off/on durations in ms, starting with off: 0 off, 200 on, 500 off, 500 on, 200
	 * off, repeated from index 0.
	 */
	private final static long[] pattern = new long[]{0, 200, 500, 500, 200};
	public Ringer(Context activity) {
		this.activity = activity;
		audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		
		vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Starts ringing
	 */
	public void ring() {
		if(RUNNING)
			return;
		RUNNING = true;
		
		audioManager.setStreamSolo(AudioManager.STREAM_RING , true);
		ringtone = RingtoneManager.getRingtone(activity,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		
		// The mode is saved before it is changed so that stopRinging(false) can put it back.
		audioMode = audioManager.getMode();
		audioManager.setMode(AudioManager.MODE_RINGTONE);
		
		if(ringtone != null)
			ringtone.play();
		

		if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER))
			vibrator.vibrate(pattern, 0);
		
		audioManager.setSpeakerphoneOn(true);
		
	}

	/**
	 * Stops ringing
	 */
	public void stopRinging(boolean isDirect) {
		
		if(isDirect)
	    {
			audioManager.setStreamSolo(AudioManager.STREAM_RING , false);
			// On API 11 and later a direct stop goes straight to communication mode instead of
			// restoring the saved mode.
			if (Build.VERSION.SDK_INT >= 11) 
			{
		    	audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	        }
	    }
		else
		{
			audioManager.setStreamSolo(AudioManager.STREAM_RING , false);
			audioManager.setMode(audioMode);
		}
		
		RUNNING =  false;

		// The speakerphone stays on if CallFrameGUIActivity.SPEAKER_FLAG is set.
		if(!CallFrameGUIActivity.SPEAKER_FLAG)
			audioManager.setSpeakerphoneOn(false);
		vibrator.cancel();
			
		if(ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
		
	}
}
