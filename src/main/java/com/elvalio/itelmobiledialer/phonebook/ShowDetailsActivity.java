/*
 * Shows one contact's details: photo, name, phone numbers, favourite star, account balance and
 * registration icon. onCreate reads the contact from the intent extras, asks ContactEngine for its
 * numbers and photo, and binds the numbers to a list. Tapping a number either returns it as the
 * activity result, when PhoneBookFragmentActivity.forContactPick is set, or sends a local
 * broadcast asking the dialer to start a call. The star button writes the opposite STARRED value
 * to the contacts provider and then re-reads the provider to redraw itself. A gesture detector
 * tracks vertical drags in the pixel offset held by constant.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.PhoneName;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.topup.Connector;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class ShowDetailsActivity extends Activity implements OnClickListener, OnGestureListener{
	
	public static final int KEY_CODE = 100;
	private static final String tag = "ShowDetailsActivity";
	private ImageButton favorite = null;
	private String name = null;
	private String lookup = null;
	/**
	 * Set from the "_id" extra, which falls back to -1 when it is absent. It is used as the
	 * contact id for favourites, phone numbers and the photo.
	 */
	private Long _id = null;
	/**
	 * Starts empty, so onClick can strip non-digits before any row has been tapped.
	 */
	private String selectedNumber = "";
	
	private LinearLayout showOptionsLayout = null;
	private LinearLayout showDetailsLayout = null;
	private ImageButton callButton = null;
	private ImageButton smsButton = null;
	private ImageButton imsButton = null;
	
	private ImageView contactImgView;
	private float screenHeight;
	private float screenWidth;
	private float height;
	/**
	 * Pixel offset that onTouchEvent sets to half of (height minus the minimum image height) and
	 * that onScroll lowers in 5dp steps.
	 */
	private int constant;
	private Bitmap bitmap = null, croppedBitmap = null;
	private boolean isScrolling = false;
	/**
	 * Given in dp and converted with convertDpToPixel before it is used.
	 */
	private static final int minimumImageHeight = 160;
	private ListView phones;
	private Handler handler;
	private GestureDetector mDetector;
	private Connector connector;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Window window = this.getWindow();
		// Lets the window draw its own status bar background; setStatusBarColor is only called on
		// API 21 and later.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if(Build.VERSION.SDK_INT >= 21)
    		window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		
		
		setContentView(R.layout.phonebook_show_details);
		// Bound to the main looper, so setBalance and setRegistrationButton touch their views on
		// the UI thread whatever thread calls them.
		handler = new Handler(getMainLooper());
		
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		_id = intent.getLongExtra("_id", -1);
		lookup = intent.getStringExtra("lookup");
		Log.i("dev-test", "ShowDetailsActivity name " + name);
		Log.i("dev-test", "ShowDetailsActivity _id " + _id);
		
		showOptionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
		callButton = (ImageButton) showOptionsLayout.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);
		smsButton = (ImageButton) showOptionsLayout.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);
		// SMS and IMS buttons stay hidden and the options panel starts hidden; onBackPressed
		// closes the panel if it is visible.
		smsButton.setVisibility(View.GONE);
		imsButton = (ImageButton) showOptionsLayout.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);
		imsButton.setVisibility(View.GONE);
		showOptionsLayout.setVisibility(View.GONE);
		
		showDetailsLayout = (LinearLayout) findViewById(R.id.show_details);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		favorite = (ImageButton) findViewById(R.id.fav);
		favorite.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// Toggles by reading the current star state from the provider and writing the
				// opposite value, selecting the row by Contacts._ID.
				if(!ContactEngine.isFavourite(ShowDetailsActivity.this, "" + _id))
				{
					ops.add(ContentProviderOperation.newUpdate(Contacts.CONTENT_URI)
	                        .withSelection(Contacts._ID +"=?",new String[]{String.valueOf(_id)})
	                        .withValue(Contacts.STARRED,"1").build());
					Log.d("Favourite", "Adding");
				}
				else 
				{
					ops.add(ContentProviderOperation.newUpdate(Contacts.CONTENT_URI)
	                        .withSelection(Contacts._ID +"=?",new String[]{String.valueOf(_id)})
	                        .withValue(Contacts.STARRED,"0").build());
					Log.d("Favourite", "Removing");
				}
				// A failed batch is only printed; loadFavButton then re-reads the provider, so the
				// icon shows the state that was actually stored.
				try
				{
	            	ShowDetailsActivity.this.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	            	Log.d("Status", "Successfull");
	            }
				catch (Exception e)
				{
	            	e.printStackTrace();
	            }
				loadFavButton();
			}
		});
		// Draws the initial star state before any click.
		loadFavButton();
		
		ArrayList<PhoneName> AllNumber = ContactEngine.getPhonesFromID(ShowDetailsActivity.this, _id.toString());
		Display display = getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		// Uses Display.getSize on API 13 and later and the older getWidth/getHeight below that.
		if (Build.VERSION.SDK_INT >= 13)
		{
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		else 
		{
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		mDetector = new GestureDetector(this, this);
		contactImgView = (ImageView) findViewById(R.id.contact_image);
		// Falls back to the person_icon_large drawable when there is no photo URI, or when the
		// stream can't be opened or decoded, because decodeStream returns null for a null or
		// unreadable stream.
		Uri uri = ContactEngine.getPhotoUriNew(this, _id);
		if(uri == null)
		{
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.person_icon_large);
		}
		else
		{
			BufferedInputStream in = null;
			try
			{ 
				in = new BufferedInputStream(getContentResolver().openInputStream(uri));
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}

			bitmap = BitmapFactory.decodeStream(in);
			if(bitmap == null)
			{
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.person_icon_large);
			}
		}

		contactImgView.setImageBitmap(bitmap);
		
		TextView displayName = (TextView) findViewById(R.id.display_name);
		
		this.phones = (ListView) findViewById(R.id.phoneno);
		
		displayName.setText(name);
		phones.setAdapter(new CustomArrayAdapter(this, R.layout.phonebook_number_row, AllNumber));
		
		// Shows the balance and registration flag held in static fields at creation time; later
		// updates come through the two setter methods.
		setBalance(ITelMobileDialerGUI.balance);
		setRegistrationButton(SIPProvider.registrationFlag);
		findViewById(R.id.back).setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
        });
	}

	@Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Reports a pause only when the user leaves, for example with the Home key, rather than in
        // every onPause.
        ApplicationState.activityPaused();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ApplicationState.activityResumed();
    }
	
	private void loadFavButton()
	{
		boolean fav = false;
		try
		{
			// Any exception from the lookup is logged and treated as not a favourite.
			fav = ContactEngine.isFavourite(ShowDetailsActivity.this, "" + _id);
		}
		catch(Exception e)
		{
			Log.e(tag, "Could not load favourite data. cause (" + e.getMessage() + ")");
		}
		if(fav)
		{
			favorite.setBackgroundResource(R.drawable.favorit_down);
		}
		else
			favorite.setBackgroundResource(R.drawable.favorit_up);
	}
	
	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// The first back press closes the options panel and makes the list clickable again; only a
		// press with the panel hidden finishes the activity.
		if(showOptionsLayout.getVisibility() == View.VISIBLE)
		{
			showOptionsLayout.setVisibility(View.GONE);
			phones.setClickable(true);
		}
		else
			super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		// Strips every non-digit, e.g. "+44 20 7946 0000" becomes "442079460000", before any
		// action key is sent.
		selectedNumber = selectedNumber.replaceAll("\\D", "");
		switch (v.getId()) 
		{
		// Each option button sends its own action key with the number and then finishes the
		// activity.
		case R.id.call_button:
			sendIntentMessageToDialer("startcall", selectedNumber);
			ShowDetailsActivity.this.finish();
			Log.d("Call", selectedNumber);
			break;
		case R.id.sms_button:
			sendIntentMessageToDialer("startsms", selectedNumber);
			ShowDetailsActivity.this.finish();
			Log.d("Call", selectedNumber);
			break;
		case R.id.ims_button:
			sendIntentMessageToDialer("startims", selectedNumber);
			ShowDetailsActivity.this.finish();
			Log.d("Call", selectedNumber);
			break;
		default:
			break;
		}
	}
	
	private void sendIntentMessageToDialer(String key, String value)
	{
		// The dialer tells actions apart by the extra key ("startcall", "startsms", "startims");
		// the value is the number.
		Intent intentSend = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intentSend.putExtra(key,value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentSend);
	}
	
	/**
	 * Cached in each row's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder
	{
		TextView number;
		TextView type;
		ImageView inaani;
		String moNumber;
		int subscriptionState;
		ImageButton mtuButton;
		View border;
	}
	
	private class CustomArrayAdapter extends ArrayAdapter<PhoneName>
	{
		public CustomArrayAdapter(Context context, int textViewResourceId, ArrayList<PhoneName> objects)
		{
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.phonebook_number_row, parent, false);
				holder = new ViewHolder();
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.type = (TextView) convertView.findViewById(R.id.type);
				holder.inaani = (ImageView) convertView.findViewById(R.id.callfree);
				holder.mtuButton = (ImageButton) convertView.findViewById(R.id.mtu_button);
				holder.border = convertView.findViewById(R.id.border_me);
				
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
			
			// Holder fields are overwritten on every bind, so a recycled row's click listener
			// reads the number of the item it now shows.
			holder.moNumber = getItem(position).number;
			holder.number.setText(getItem(position).number);
			holder.type.setText(getItem(position).type);
			holder.subscriptionState = getItem(position).state;
			holder.inaani.setImageResource(R.drawable.ic_phonebook_transparent);
			
			// In contact-pick mode the per-row call button and its border are hidden.
			if(PhoneBookFragmentActivity.forContactPick)
			{
				holder.mtuButton.setVisibility(View.GONE);
				holder.border.setVisibility(View.GONE);
			}
			
			convertView.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Reads the holder back from the clicked row's tag instead of capturing it, so
					// the current number is used.
					ViewHolder holder = (ViewHolder) v.getTag();
					selectedNumber = holder.moNumber;
					if(PhoneBookFragmentActivity.forContactPick)
					{
						Log.i("dev-contact-pick", "[ShowDetailsActivity] for contactPick");
						Intent intent = new Intent();
						// Returns digits only under the "result" key with RESULT_OK.
						intent.putExtra("result",selectedNumber.replaceAll("\\D",""));
						setResult(RESULT_OK,intent);
						finish(); // finish your activity
					}
					else
					{
						Log.e("dev-test-contact", "selectedNumber to call " + selectedNumber);
						// Outside pick mode a row tap broadcasts "startcall" and, unlike the
						// option buttons, leaves this activity open.
						sendIntentMessageToDialer("startcall", selectedNumber.replaceAll("\\D", ""));
					}
					
				}
			});
			
			final ViewHolder h = holder;
			holder.mtuButton.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Takes the number from the displayed text rather than holder.moNumber, again
					// digits only.
					selectedNumber = h.number.getText().toString().replaceAll("\\D", "");
					sendIntentMessageToDialer("startcall", selectedNumber);
				}
			});
		
			return convertView;
		}
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			intent.getExtras();
		}
    };
    
	public void setBalance(String balance)
	{
		// Copied into a final local so the posted Runnable can capture it.
		final CharSequence balanceText = balance;
		handler.post(new Runnable()
		{
            @Override
            public void run()
            {
            	TextView textView = (TextView) findViewById(R.id.info);
            	textView.setText(balanceText);
            }
        });
	}
	
	public void setRegistrationButton(boolean isAccountRegistered)
	{
		final int id;
		// Chooses the active or inactive drawable before posting, so the Runnable only applies the
		// chosen id.
		if(isAccountRegistered)
			id = R.drawable.active;
		else
			id = R.drawable.inactive;
		handler.post(new Runnable()
		{
            @Override
            public void run()
            {
            	ImageView registrationStatus = (ImageView)findViewById(R.id.registration_status);
            	registrationStatus.setBackgroundResource(id);
            }
        });
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// When the finger lifts after a drag, constant is recomputed; e.g. height 800 px on a 320
		// dpi screen gives 160dp = 320 px, so (800 − 320) / 2 = 240.
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			Log.d("Debug", "on Up");
			if(isScrolling)
			{
				isScrolling = false;
				constant = (int)((height - ShowDetailsActivity.convertDpToPixel(minimumImageHeight, this)) / 2);
			}
		}
		// Every touch is passed to the detector so onScroll sees drags.
		return this.mDetector.onTouchEvent(event);
	}
	
	public static float convertDpToPixel(float dp, Context context)
	{
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Scales by densityDpi/160 with a floor of 1 px; e.g. 5dp at 480 dpi gives 15 px, while
	    // 0.2dp at 160 dpi gives 0.2 and is raised to 1.
	    float px = dp * (metrics.densityDpi / 160f);
	    if(px < 1)
			px = 1;
	    return px;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returning true marks the down event as handled.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		isScrolling = true;
		
		// shrink the offset in 5dp steps while dragging downwards
		int factor = (int) convertDpToPixel(5, this);
		// distanceY is the previous y minus the current y, so it is negative while dragging
		// downwards. Subtracting only while constant ≥ factor keeps it from going negative: with
		// factor 15 and constant 20 it drops to 5 and then stays there.
		if(distanceY < 0 && constant >= factor)
		{
			constant -= factor;
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return true;
	}
	
	private void setTopUpCredentials()
	{
		
		// Sets the top-up credentials only when both the stored username and the stored password
		// are non-empty; the connector instance is fetched either way.
		SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
		String userName = mSharedPreferences.getString("username", "");
		String password = mSharedPreferences.getString("password", "");
    	if(userName.length() > 0 && password.length() > 0)
    	{
			Connector.setCredential(userName, password,
					new InetSocketAddress(Util.getIpFromInt(SIPProvider.getStunInfo().mobileTopUpServerIP),
					SIPProvider.getStunInfo().mobileTopUpServerPort) .getAddress().getHostAddress(),
					SIPProvider.getStunInfo().mobileTopUpServerPort);
    	}
    	connector = Connector.getInstance(this);
	}
	
	private String getFormattedNumber(String number)
	{
		// Removes one international prefix, checked in the order "+", "00", "011": "+8801711"
		// becomes "8801711", "0044" becomes "44" and "01144" becomes "44"; null gives an empty
		// string.
		if(number == null)
			return "";
		else if(number.startsWith("+"))
			number = number.substring(1);
		else if(number.startsWith("00"))
			number = number.substring(2);
		else if(number.startsWith("011"))
			number = number.substring(3);
		
		return number;
	}
}
