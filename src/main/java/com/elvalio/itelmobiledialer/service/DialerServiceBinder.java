/*
 * Binds a caller's Context to DialerService and hands out the service object once the connection
 * arrives. doBindService requests the bind only once and marks it bound at once, before any
 * connection exists. The connection callback stores the service and wakes a thread blocked in
 * getBoundedService through a shared lock. A disconnect clears both fields, so the next
 * doBindService binds again.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class DialerServiceBinder {
	/**
	 * Volatile because the connection callback writes these on the main thread while
	 * getBoundedService may read them from another thread.
	 */
	private volatile DialerService mBoundService = null;
	private volatile boolean mIsBound = false;
	private Context mContext = null;
	private Object mLock = new Object();

	public DialerServiceBinder(Context context) {
		mContext = context;
	}
	
	public DialerServiceBinder doBindService() {
		if (!mIsBound) {
			Log.d("DialerServiceBinder", "Requested for binding service");
			mContext.bindService(new Intent(mContext, DialerService.class), mConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
			Log.d("DialerServiceBinder", "Requested for binding service");
		} 
		return this;
	}

	public void doUnbindService() {
		if (mIsBound) {
			mContext.unbindService(mConnection);
			mIsBound = false;
			Log.d("DialerServiceBinder", "Service unbinded");
		}
	}
	
	/**
	 * Waits in one-second steps, at most 20, and then returns whatever the field holds, which can
	 * still be null. Returns null at once if no bind was requested. The callback arrives on the
	 * main thread, so only a caller on another thread can be woken early.
	 */
	public DialerService getBoundedService() {
		if (mIsBound) {
			Log.d("DialerServiceBinder", "Get bounded service");
			int counter = 0;
			while (mBoundService == null) {
				Log.d("DialerServiceBinder", "Service not yet connected");
				synchronized (mLock) {
					try {
						mLock.wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// give up after about 20 seconds of waiting
				if (++counter == 20) return mBoundService;
			}
			
			Log.d("DialerServiceBinder", "Returning service object");
			return mBoundService;
		} else {
			return null;
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((DialerService.ServiceBinder) service).getService();
			Log.d("DialerServiceBinder", "Service connected");
			
			synchronized (mLock) {
				try {
					mLock.notify();
					Log.d("DialerServiceBinder", "Releasing Service Lock");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d("DialerServiceBinder", "Service disconnected");
			mBoundService = null;
			mIsBound = false;
		}
	};
}
