/*
 * Watches the system call log and copies a finished call-through call into the app's own log. On
 * each change it reads the newest system entry. It stores the prepared CallLogEntry only when that
 * entry is outgoing and DialerService.CALLTHROUGH_CALL_MADE is set. It then clears that flag, so
 * the call is stored once, and sets DialerService.FLAG.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;

public class CallLogObserver extends ContentObserver {
	
	private Context context;
	/**
	 * Entry built elsewhere for the pending call; only its duration is filled in here.
	 */
	private CallLogEntry cle;
	
	public CallLogObserver(Handler handler, Context context, CallLogEntry cle) {
		super(handler);
		this.context = context;
		this.cle = cle;
	}
	
	@Override
	public void onChange(boolean selfChange) {
	    super.onChange(selfChange);
	    try {
	    	
			// Sorting by date, newest first, puts the call that just ended at the first row.
			Cursor managedCursor = this.context.getContentResolver().query( CallLog.Calls.CONTENT_URI, null, 
					null, null, android.provider.CallLog.Calls.DATE + " DESC");
			
			
			if(managedCursor != null){
				if(managedCursor.moveToFirst()){
					String callType = managedCursor.getString(managedCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE));
					// The type column is read as text and parsed; its value is compared with the
					// CallLog.Calls type constants.
					int dircode = Integer.parseInt(callType);
					String number = managedCursor.getString(managedCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
					long duration = managedCursor.getLong(managedCursor.getColumnIndex(android.provider.CallLog.Calls.DURATION));

					switch (dircode) {
			        case CallLog.Calls.OUTGOING_TYPE:
			        	if(DialerService.CALLTHROUGH_CALL_MADE == true)
			        	{
			        		// The duration comes from the system entry, in seconds; the app's log
			        		// holds milliseconds. The flag is cleared so later changes do not
			        		// store the same call again.
			        		cle.duration = duration * 1000;
				        	DataHelper.getInstance(context).createCallLog(cle);
				        	DialerService.CALLTHROUGH_CALL_MADE = false;
				        	DialerService.FLAG = true;
			        	}
			        	break;
			        case CallLog.Calls.MISSED_TYPE:
			          break;
					}
				}
				// The cursor is closed whether or not a row was found. Any exception in the query
				// or the parsing is swallowed, so the change is simply not recorded.
				managedCursor.close();
			}
		}catch(Exception ex){
		}
	}
}
