/*
 * Handles push broadcasts with the c2dm RECEIVE action, but only for a logged-in user, judged by
 * non-empty stored credentials. A type "1" push is a message, and one whose CallID is already
 * stored is dropped. A file marker either starts an image download or saves the leading text.
 * Plain text is saved and notified unless it repeats the previous sender and text, kept in a
 * separate preference file. A type "0" push sets isPushCall and starts DialerService.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.ims.DownloadBroadcastImage;
import com.elvalio.itelmobiledialer.util.CustomNotification;

public class GCMMessageReceiver extends WakefulBroadcastReceiver {
	private static final String TAG="GCMMessageReceiver";
	public static String PUSH_SENDER="push_sender";
	public static String PUSH_CALLID="push_callid";
	public static String PUSH_TEXT="push_text";
	private SmsLogEntry smsLogEntry = null;

	/**
	 * Static, so it is visible across the process; this receiver only ever sets it to true.
	 */
	public static boolean isPushCall = false;
	 private SharedPreferences preferences;

		/**
		 * Returns an empty string when nothing is stored; preferences is assigned in onReceive, so
		 * these getters work only after it runs.
		 */
		public String getUsername() {
			return preferences.getString("username", "");
		}

		public String getPassword() {
			return preferences.getString("password", "");
		}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("amrahat","onReceive: ");
		Log.d("amrahat","onReceive: 2");
		
		String message = null;
		String type = null;
		String number = null;
		String callerId = null;
		

		preferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		
		
		
		// Keeps the last plain message and its sender so an immediate repeat can be skipped.
		SharedPreferences sp = context.getSharedPreferences("prevmsgpref",Context.MODE_PRIVATE);
		String prevmsg= sp.getString("prevmsg","");
		String prevfrom = sp.getString("prevfrom", "");

		if(intent.getAction() != null && intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			
			type = intent.getStringExtra("type");
			number = intent.getStringExtra("number");
			message = intent.getStringExtra("message");
			callerId = intent.getStringExtra("CallID");
			Log.d("debug", "received message action "+type+" "+number+" "+message);
			
			// Types other than "0" and "1" are ignored.
			if(type != null) {				
				if(type.equals("1")) {
					if (!isLoggedIn()) {
						return;
					}
					
					
					if(DataHelper.getInstance(context).doesMessageExist(callerId)){
						return;
					}
					
					if(message.contains("file:{{")){
						
						// For "Look file:{{pic.jpg}}", start is 5 and the name begins at 12, after
						// the seven-character marker. end is the first '}' at 19, giving fileName
						// "pic.jpg" and textWithFile "Look ". A missing brace returns without
						// saving anything.
						int start = message.indexOf("file:{{");
						int end = message.indexOf("}", start);
						
						if(start == -1 || end == -1)
							return ;
						
						String textWithFile = message.substring(0,start);
						
						
						String fileName = message.substring(start+7, end);
						
						Log.i("saugatha", "fileName = "+fileName);
						Log.i("saugatha", "textWithFile = "+textWithFile);
						// A name containing a dot goes to the download task with the stored
						// credentials, CallID and sender; otherwise only the leading text is
						// saved, as type 3.
						if(fileName.length() >0 && fileName.contains(".")){
							preferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
							
							
							DownloadBroadcastImage downloadImage = new DownloadBroadcastImage(context, number, textWithFile, true);
							downloadImage.execute(fileName,getUsername() ,  getPassword() , callerId , number);
						}
						
						else{
							if (smsLogEntry==null) smsLogEntry = new SmsLogEntry();

							smsLogEntry.number = number;
							smsLogEntry.time = System.currentTimeMillis();
							smsLogEntry.content = textWithFile;
							smsLogEntry.type = 3;
							smsLogEntry.callId = callerId;
							
							// The notification is shown even when the entry was not inserted.
							if(!DataHelper.getInstance(context).doesMessageExist(callerId)){
								DataHelper.getInstance(context).createCallLogForBroadCast(smsLogEntry);
							}
							CustomNotification.getNotificationInstance(context).showIMNotiication(number, textWithFile, callerId);
							
							Log.d(TAG, "onReceivesms:  "+DataHelper.getInstance(context).getUnreadMessageCount());
							
						}
						
					}else{
						
						Log.i("saugatha-notification", "BroadcastReceiver from = "+number);
						Log.i("saugatha-notification", "BroadcastReceiver message = "+message);
						Log.i("saugatha-notification", "BroadcastReceiver callerId = "+callerId);
						
						// skip a repeat of the previous message from the same sender
						if(!(prevfrom.equals(number) && prevmsg.equals(message))){
							
							SmsLogEntry smsLogEntry = new SmsLogEntry();
							smsLogEntry.number = number;
							smsLogEntry.time = System.currentTimeMillis();
							smsLogEntry.content = message;
							smsLogEntry.type = 4;
							smsLogEntry.callId = callerId;
							if(!DataHelper.getInstance(context).doesMessageExist(callerId)){
								DataHelper.getInstance(context).createCallLogForBroadCast(smsLogEntry);
							}
							CustomNotification.getNotificationInstance(context).showIMNotiication(number, message, callerId);
							
						}
						
						// Written for repeats too, so the check always compares against the latest
						// push.
						sp.edit().putString("prevmsg", message).commit();
						sp.edit().putString("prevfrom", number).commit();
							
					}
					Log.d(TAG, "onReceivesms:  "+DataHelper.getInstance(context).getUnreadMessageCount());
				} else if(type.equals("0")) {
					if (!isLoggedIn()) {
						return;
					}
					
					isPushCall = true;
					Intent serviceIntent = new Intent(context, DialerService.class);
					serviceIntent.putExtra("got_push", "");
					context.startService(serviceIntent);
				}
			}
		}
	}
	
	/**
	 * True only when both the stored username and password are non-empty.
	 */
	private boolean isLoggedIn() {
		String myusername = getUsername();
		String mypassword = getPassword();
		Log.d(TAG, "isLoggedIn: "+myusername);
		if(myusername.length()!=0&&mypassword.length()!=0){
			return true;
		}else{
			return false;
		}
	}
}
