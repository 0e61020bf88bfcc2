/*
 * Shows one contact's message thread. onCreate reads the number from the launching Intent into the
 * static field number, wires the views and starts a loader that queries that contact's SMS rows in
 * the background. onLoadFinished swaps the cursor into SMSAdapter, which inflates sent or received
 * rows, splits message text from "[file]:" attachment paths, sizes image thumbnails and sets up a
 * shared long-press popup. A local broadcast receiver updates the balance text and registration
 * icon through the Handler, and the send button broadcasts the typed text to the dialer rather
 * than sending it here. A "status" extra of 3 sets fromCallLog, which hides the sending controls
 * and gives every row the received layout.
 */
package com.elvalio.itelmobiledialer.sms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.asyncloading.ImageCache;
import com.elvalio.itelmobiledialer.asyncloading.ImageDimension;
import com.elvalio.itelmobiledialer.asyncloading.ImageResizer;
import com.elvalio.itelmobiledialer.asyncloading.MessageThumbnailImageFetcher;
import com.elvalio.itelmobiledialer.customview.RecyclingImageView;
import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;

// Sub Activity to List SMS messages.
public class ShowSMSDetailsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, android.widget.PopupWindow.OnDismissListener
{
	private static final String TAG = "ShowSMSDetailsActivity";

	/**
	 * Values returned by getItemViewType; with getViewTypeCount at 2, the list recycles sent and
	 * received rows separately, so a view inflated from one layout is never bound as the other.
	 */
	private static final int VIEW_TYPE_SENT = 0;
	private static final int VIEW_TYPE_RECEIVED = 1;


	private MessageThumbnailImageFetcher mImageFetcher;
	private Bitmap mPlaceHolder;

	private RelativeLayout mSMSSendLayout;

	private LruCache<String, ImageDimension> mImageDimenCache;
	/**
	 * Subtracted from the display width in onCreate to get calculatedMaxWidth; for example, a 1080
	 * px display at density 3 gives 1080 - 450 = 630 px.
	 */
	private static float MAX_IMAGE_WIDTH_IN_DP = 150;
	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Used as the side of the square box for a missing attachment and as the width given to the
	 * thumbnail fetcher.
	 */
	private int mDefaultImageThumbnailWidth; //a quarter of the display width

	/**
	 * Count of entries, not bytes; once 100 paths are stored, the least recently used dimension is
	 * dropped.
	 */
	private static final int MAX_NUMBER_OF_CACHED_DIMENSIONS = 100; //to save measuring image dimensions again

	private int calculatedMaxWidth;
	private int displayWidth;
	private int displayHeight;

	private Handler handler;

	/**
	 * One popup is shared by all rows; each long press reconfigures it before showing it.
	 */
	public PopupWindow popupWindow;
	private Rect location_he;
	private Rect location_me;
	/**
	 * Pixel offsets filled by setOffsetsForPopUpWindowPosition; leftOffset and
	 * offsetForPopupWindow shift the popup in the long-click handler.
	 */
	private int offsetForPopupWindow;
	private int leftOffset;
	private int rightOffset;
	private int topOffset;

	/**
	 * row_count is written by the loader's background thread and compared with prev_row_count on
	 * the main thread; selection and view_y hold the first visible row and its top offset so each
	 * reload can restore the scroll.
	 */
	private int row_count = 0;
	private int selection=0;
	private int view_y=0;
	private final int NUM_MSG = 20;
	private int prev_row_count = 0;

	private SMSAdapter mAdapter;
	private ListView smsList = null;

	private Bundle bundle;
	private TextView title;

	/**
	 * Read and cleared in every onLoadFinished; while true, the next load scrolls to the full row
	 * count instead of row 20.
	 */
	public static boolean new_sms = false;
	/**
	 * Set when a load returns the same row count as the one before; bindView restarts the loader
	 * only while this is false.
	 */
	private boolean stop = false;

	/**
	 * Static, so every instance shares it; the loader query, thread delete, call button and
	 * notification update all use it. If the Intent has no extras it keeps its last value.
	 */
	public static String number = "";
	/**
	 * These fields are written by a row's long-click handler just before the popup is shown, and
	 * describe the pressed message.
	 */
	public static long delete_time;
	public static String number_to_delete;
	public static  long message_id;

	private TextView contactNumber;
	private TextView contactName;
	private ImageView contactImage;
	private Button deleteThread;

	private ImageView emoticonButton;
	private boolean emoState = false;
	private GridView emoPad;
	private EditText sms_message;

	public static String message_to_copy = "";

	/**
	 * Boxed Boolean, so it is set to false before the adapter is created; unboxing a null here
	 * would throw in the adapter's methods.
	 */
	private Boolean fromCallLog;
	/**
	 * Row index the list jumps to after a load whose row count changed.
	 */
	private int position = 0;
	DataHelper dbhelper;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.delete_item:
			{
				// The menu info id is the row's _id from the cursor; broadcast rows live in the SMS
				// table too.
				AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				if (adapterContextMenuInfo != null)
				{
					// The delete call takes a delimited list of IDs, so the single row id is
					// turned into a one-element string.
					DataHelper.getInstance(ShowSMSDetailsActivity.this).deleteSMSLogsByDelimitedIDs(adapterContextMenuInfo.id + "");
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		// Returning true marks the selection as handled so the menu does not pass it on.
		return true;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Window window = getWindow();

		// Drawing the system bar backgrounds and clearing translucency are both needed for
		// setStatusBarColor to take effect; that call exists only from API 21, hence the version
		// check.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (android.os.Build.VERSION.SDK_INT >= 21)
		{
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}

		setContentView(R.layout.sms_show_details_layout);

		// Created before the adapter so a long press on any row always finds the popup.
		popupWindow = new PopupWindow(this);
		popupWindow.setOnDismissListener(this);

		fromCallLog = false;

		handler = new Handler();
		dbhelper = DataHelper.getInstance(this);

		contactName = (TextView) findViewById(R.id.contact_name);
		contactImage = (ImageView) findViewById(R.id.contact_image);
		contactNumber = (TextView) findViewById(R.id.contact_number);
		deleteThread = (Button) findViewById(R.id.delete_sms_thread);

		mSMSSendLayout = (RelativeLayout) findViewById(R.id.sm_send_layout);

		sms_message = (EditText) findViewById(R.id.sms_message_text);
		title = (TextView) findViewById(com.hbb20.R.id.title);
		emoPad = (GridView) findViewById(R.id.emo_pad);

		configureEmoPad();

		emoticonButton = (ImageView) findViewById(R.id.button_emoticon);

		// Retrieve the Bundle
		bundle = getIntent().getExtras();
		if (bundle != null)
		{
			if (bundle.containsKey("status"))
			{
				long status = bundle.getLong("status");
				// A status of 3 marks a thread opened from the call log, which cannot be replied
				// to from here.
				if (status == 3L)
				{
					this.fromCallLog = true;
				}
			}

			if (fromCallLog)
			{
				// Hides the call button and the whole compose area for call-log threads.
				findViewById(R.id.call_from_sms).setVisibility(View.GONE);
				mSMSSendLayout.setVisibility(View.GONE);
			}

			number = bundle.getString("number");
			String name = ContactEngine.getContactNamefromNumber(this, bundle.getString("number"));
			// Falls back to showing the raw number when no contact name matches.
			if (!TextUtils.isEmpty(name))
			{
				title.setText(name);
			} else
			{
				title.setText(bundle.getString("number"));
			}
			contactImage.setImageURI(ContactEngine.getPhotoUri(this, bundle.getString("number")));
			contactNumber.setText(bundle.getString("number"));
		}

		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver outlives the activity.
		LocalBroadcastManager.getInstance(this).
				registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		//Initialize
		smsList = (ListView) findViewById(R.id.sms_list);
		// The adapter starts with no cursor; onLoadFinished supplies one.
		mAdapter = new SMSAdapter(null);
		smsList.setAdapter(mAdapter);

		//Loader
		getSupportLoaderManager().initLoader(0, null, this);

		deleteThread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataHelper.getInstance(getApplicationContext()).deleteSMSLogsByContactNumber(number);
				finish();
			}
		});

		if (SIPProvider.currentBalance != null)
		{
			setBalance(ITelMobileDialerGUI.balance);
		}
		else
		{
			setBalance(ITelMobileDialerGUI.balance);
		}
		// Shows the current registration flag; later changes arrive through mMessageReceiver.
		setRegistrationButton(SIPProvider.registrationFlag);

		this.displayWidth = ImageResizer.getDisplayWidth(this);
		this.displayHeight = ImageResizer.getDisplayHeight(this);
		this.calculatedMaxWidth = this.displayWidth - (int) ImageResizer.convertDpToPixel(MAX_IMAGE_WIDTH_IN_DP, this);
		// For example, a 1080 px wide display gives a 270 px square thumbnail.
		this.mDefaultImageThumbnailWidth = getDisplayWidth() / 4;

		mPlaceHolder = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_medium);

		// The ImageFetcher takes care of loading images into our ImageView
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);

		// Set memory cache to 10% of app memory
		cacheParams.setMemCacheSizePercent(0.1f);
		mImageFetcher = new MessageThumbnailImageFetcher(this, mDefaultImageThumbnailWidth, 0);
		mImageFetcher.setLoadingImage(mPlaceHolder);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(true);

		//Capitalize the first letter of the last word
		TextWatcher tw = new TextWatcher()
		{
			int mStart=0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Records where the edited range ends, used later to place the caret.
				mStart = start+count;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String newWord = "";
				String pre = s.toString();
				if(pre.length()>=1)
				{
					if(pre.length() > 1 && pre.contains(" "))
					{
						pre = s.toString().substring(0, s.toString().lastIndexOf(" ")+1);
						if(pre.length()==s.length())
						{
							newWord = pre;
						}
						else
						{
							String temp = s.toString().substring(s.toString().lastIndexOf(" ")+1);
							String upper = temp.substring(0,1).toUpperCase()+temp.substring(1);
							newWord = pre +upper;
						}
					}
					else
					{

						String upper = pre.substring(0,1).toUpperCase()+pre.substring(1);
						newWord = upper;
					}
				}
				CharSequence pre2 =sms_message.getText().toString();

				// Text is only set again when it differs; the setText below re-enters this
				// watcher, which then finds the text equal and stops, so the loop runs once.
				if (!newWord.equals(pre2))
				{
					// One-shot listener: setText has already moved mStart to the end of the new
					// text, so this puts the caret there and then removes itself.
					sms_message.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s)
						{
							sms_message.setSelection(mStart);
							sms_message.removeTextChangedListener(this);
						}
					});
					sms_message.setText(newWord);
				}

			}
		};
		sms_message.addTextChangedListener(tw);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Loader<Cursor> loader = new SQLiteCursorLoader(ShowSMSDetailsActivity.this)
		{
			@Override
			public Cursor loadInBackground()
			{
				Cursor data = null;
				try{
					// Queries rows for the static number; the notification URI and content
					// observer tie the cursor to DataHelper.SMS_LOG_URI so changes to the SMS log
					// reach this loader.
					data = dbhelper.getSmsLogsByContact(number);
					data.setNotificationUri(getContentResolver(), DataHelper.SMS_LOG_URI);
					registerContentObserver(data, DataHelper.SMS_LOG_URI);
				}
				catch(SQLException e)
				{
					// On a query error data stays null, row_count keeps its previous value and the
					// null cursor is returned; swapCursor treats it as an empty list.
					e.printStackTrace();
				}

				if(data!=null)
				{
					// Read later on the main thread in onLoadFinished to decide where to scroll.
					row_count = data.getCount();
				}

				return data;
			}
		};
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data)
	{
		mAdapter.swapCursor(data);

		// Restores the row and offset captured during the last binding, so a reload keeps the
		// user's place.
		smsList.setSelectionFromTop(selection, view_y);
		Log.d("New Message", ""+new_sms);
		// For example, 35 rows with no new message jump to row 20, 12 rows jump to row 12, and 35
		// rows after a new message jump to row 35.
		if(row_count > 20 && !new_sms)
		{
			position = 20;
		}

		else
		{
			position = row_count;
		}

		new_sms = false;
		Log.d("Position", ""+position);
		// The first load always differs, since prev_row_count starts at 0. The scroll is posted so
		// it runs after the list has laid out the new cursor.
		if(row_count!=prev_row_count)
		{
			smsList.post(new Runnable() {
				@Override
				public void run() {
					Log.d("Going to position", ""+position);
					smsList.setSelection(position);
					smsList.clearFocus();
				}
			});
			// Keeps the restart chain in bindView running; once a load returns an unchanged count,
			// stop becomes true and it ends.
			prev_row_count = data.getCount();
			stop = false;
		}
		else
		{
			stop = true;
		}

		DataHelper.getInstance(getApplicationContext()).updateMessageNotificationFromCallLogTable(number);
	}

	/**
	 * Converts dp to pixels at the current density; for example, 40 dp at density 2 gives an
	 * offset of -80 px.
	 */
	private void setOffsetsForPopUpWindowPosition()
	{
		this.offsetForPopupWindow = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				getResources().getDisplayMetrics());
		this.rightOffset = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190,
				getResources().getDisplayMetrics());
		this.leftOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
				getResources().getDisplayMetrics());
		this.topOffset = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{
		mAdapter.swapCursor(null);
	}

	public void onBack(View view)
	{
		onBackPressed();
	}

	public void onCallClick(View v)
	{
		sendIntentMessageToDialer("startcall", number);
	}

	private void sendIntentMessageToDialer(String intentType, String number)
	{
		Intent dialerGUIintent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		dialerGUIintent.putExtra(intentType, number);
		LocalBroadcastManager.getInstance(this).sendBroadcast(dialerGUIintent);
	}

	/**
	 * Returns the view's bounds in screen coordinates, or null when the view is null or reading
	 * its location throws.
	 */
	public Rect locateView(View v)
	{
		int[] location = new int[2];

		if (v == null)
			return null;
		try
		{
			v.getLocationOnScreen(location);
		} catch (NullPointerException npe)
		{
			return null;
		}
		Rect location_temp = new Rect();

		location_temp.left = location[0];
		location_temp.top = location[1];
		location_temp.right = location_temp.left + v.getWidth();
		location_temp.bottom = location_temp.top + v.getHeight();

		return location_temp;
	}

	public void onDismiss()
	{

	}

	public void onEmoClick(final int id)
	{
		// Looks up the emoticon by id and appends its shortcut text; setTextKeepState keeps the
		// field's state. The capitalising watcher also sees this change.
		Emoticon emo = SmiledText.id_map.get(id);
		sms_message.setTextKeepState(sms_message.getText() + emo.short_cut);
	}

	/**
	 * Backs the emoticon grid, one cell per Emoticon in the list it is given.
	 */
	public class EmoAdapter extends BaseAdapter
	{
		private ArrayList<Emoticon> menuItems;

		public EmoAdapter(ArrayList<Emoticon> menuItems)
		{
			this.menuItems = menuItems;
		}

		@Override
		public int getCount()
		{
			return menuItems.size();
		}

		@Override
		public Emoticon getItem(int position)
		{
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int id)
		{
			// The position doubles as the item id.
			return id;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			EmoHolder holder;
			View rowView;
			final Emoticon emoticon = getItem(position);

			// Inflates only when there is no recycled cell; the holder stored in the tag spares
			// repeated findViewById calls.
			if (convertView == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				rowView = inflater.inflate(R.layout.emoticons_layout, null);

				holder = new EmoHolder();
				holder.emoName = (TextView) rowView.findViewById(R.id.emo_shortcut);
				holder.emoIcon = (ImageView) rowView.findViewById(R.id.emo_icon);

				rowView.setTag(holder);
			} else
			{
				rowView = convertView;
				holder = (EmoHolder) rowView.getTag();
			}

			holder.emoIcon.setImageResource(emoticon.icon);
			holder.emoName.setText(emoticon.short_cut);

			// Re-attached on every bind so a recycled cell inserts the emoticon it now shows.
			rowView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onEmoClick(emoticon.id);
				}
			});

			return rowView;
		}
	}

	private static class EmoHolder
	{
		ImageView emoIcon;
		TextView emoName;

	}

	public void setBalance(final String balance)
	{
		// Posts to the Handler made in onCreate, so the TextView is updated on the main thread
		// even when called from the receiver.
		handler.post(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(com.hbb20.R.id.info)).setText(balance);
			}
		});
	}

	public void setRegistrationButton(final boolean registration)
	{
		// Picks the active or inactive icon, then applies it on the main thread like setBalance.
		final int id = (registration == true) ? R.drawable.active : R.drawable.inactive;
		handler.post(new Runnable() {
			@Override
			public void run() {
				((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(id);
			}
		});

	}
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				// Each Intent updates one thing; if both keys are present, only the balance is
				// applied.
				if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
				{
					setBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				} else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
				{
					setRegistrationButton(bundle
							.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Paired with activityResumed in onResume so ApplicationState tracks whether the user is
		// on this screen.
		ApplicationState.activityPaused();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ApplicationState.activityResumed();
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters before super.onDestroy, matching the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@SuppressLint("NewApi")
    private void configureEmoPad()
	{
		Display display = getWindowManager().getDefaultDisplay();
		int width;
		if (android.os.Build.VERSION.SDK_INT >= 13)
		{
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else
		{
			width = display.getWidth(); // Deprecated
		}

		float den = getResources().getDisplayMetrics().density;

		// Gives each cell about 50 dp; for example, 1080 px at density 3 gives 1080 / 150 = 7.2,
		// so 7 columns.
		int columns = (int) (width / (den * 50));
		emoPad.setNumColumns(columns);
		emoPad.setAdapter(new EmoAdapter(SmiledText.emoticons));
	}

	@Override
	public void onBackPressed()
	{

		// Back first closes the emoticon pad; only when it is hidden does the activity finish.
		if(emoPad.getVisibility() == View.VISIBLE)
		{
			emoState = false;
			emoPad.setVisibility(View.GONE);
		}
		else
			super.onBackPressed();

	}

	/**
	 * Caches a row's child views; newView stores it as the row's tag and bindView reads it back.
	 */
	static class ViewHolder
	{
		View sms_content;
		TextView pcl_time;
		ImageView pcl_type;
		TextView content_text;
		RelativeLayout message_multimedia;
		ImageView profileImage;
	}

	private class SMSAdapter extends CursorAdapter
	{
		/**
		 * Contact photos keyed by number; a null photo is stored too, so later rows skip the
		 * ContactEngine lookup. It grows as long as the adapter lives.
		 */
		private HashMap<String, Bitmap> imageCache;

		public SMSAdapter(Cursor c)
		{
			super(ShowSMSDetailsActivity.this, c, true);

			// The dimension cache is created here, before any row is bound, because
			// setImageThumbnail reads it during bindView.
			mImageDimenCache = new LruCache<String, ImageDimension>(MAX_NUMBER_OF_CACHED_DIMENSIONS);

			imageCache = new HashMap<String, Bitmap>();
		}

		@Override
		public int getItemViewType(int position) {
			Cursor item = (Cursor) getItem(position);
			return getItemViewType(item);
		}

		/**
		 * Direction 0 is a sent message and any other value is received; call-log threads always
		 * count as received.
		 */
		private int getItemViewType(Cursor item) {
			if(!fromCallLog) {
				int direction = item.getInt(item.getColumnIndex("key_sms_sent_or_received"));

				if (direction == 0) {
					return VIEW_TYPE_SENT;
				} else {
					return VIEW_TYPE_RECEIVED;
				}
			} else {
				return VIEW_TYPE_RECEIVED;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor)
		{
			final ViewHolder holder = (ViewHolder) view.getTag();
			// Captures the current scroll on every bind so the next onLoadFinished can restore it.
			selection = smsList.getFirstVisiblePosition();
			View childAt = smsList.getChildAt(0);
			view_y = childAt == null ? 0 : childAt.getTop();

			final String content = cursor.getString(cursor.getColumnIndex("content"));
			final Long time = cursor.getLong(cursor.getColumnIndex("date"));
			final short type = cursor.getShort(cursor.getColumnIndex("type"));
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			final String number = cursor.getString(cursor.getColumnIndex("number"));

			final int sentOrReceived;

			if(!fromCallLog)
			{
				sentOrReceived = cursor.getInt(cursor.getColumnIndex("key_sms_sent_or_received"));
				Log.d(TAG, "loadRowData: sentOrReceived " + sentOrReceived);
				if(sentOrReceived == 1) {
					holder.profileImage.setVisibility(View.VISIBLE);
					loadContactPhoto(number, holder);
				} else {
					holder.profileImage.setVisibility(View.GONE);
				}
			} else  {
				sentOrReceived = 1;
				//守卫策略：当没有进行 if 中的代码段时，变量 sentOrReceived 不会自动赋值成功，从而导致编译器报错
			}


			String smsContent = content;
			String imageUrl = null;

			Log.i("sms-broadcast" , "content = "+content);

			// Splits on the marker: "hello[file]:/a.jpg" gives the text "hello" and the path
			// "/a.jpg", while "[file]:/a.jpg" gives empty text, so the text view is hidden.
			if(content.contains("[file]:")) {
				String s = "\\[file\\]:";
				String[] splits = smsContent.split(s);
				if(splits.length > 1) {
					smsContent = splits[0];
					imageUrl = splits[1];
					if(smsContent.equals("")) {
						holder.content_text.setVisibility(View.GONE);
					} else {
						holder.content_text.setVisibility(View.VISIBLE);
						holder.content_text.setText(SmiledText.getSmiledText(context, smsContent));
					}
				}
			} else {
				holder.content_text.setVisibility(View.VISIBLE);
				holder.content_text.setText(SmiledText.getSmiledText(context, smsContent));
			}

			// A path means a thumbnail; whether the file exists decides between a sized image and
			// a placeholder.
			if(imageUrl != null) {
				holder.message_multimedia.setVisibility(View.VISIBLE);
				final File image = new File(imageUrl);
				setImageThumbnail(holder.message_multimedia, imageUrl, image.exists());
			} else {
				holder.message_multimedia.setVisibility(View.GONE);
			}

			// The stored date is milliseconds since the epoch, shown in the default locale's
			// format.
			Date date = new Date(time);
			String dateDetail = date.toLocaleString();
			holder.pcl_time.setText(dateDetail);

			// Type 1 shows the failed icon, 2 shows pending, and any other type shows success.
			if (type == 1)
			{
				holder.pcl_type.setImageResource(R.drawable.ims_sending_failed);
			} else if (type == 2)
			{
				holder.pcl_type.setImageResource(R.drawable.ims_sending_pending);
			} else
			{
				holder.pcl_type.setImageResource(R.drawable.sms_successful_new);
			}

			// A type-4 row hides the compose area and call button for the whole screen, not just
			// for this row.
			if (type == 4)
			{
				mSMSSendLayout.setVisibility(View.GONE);
				findViewById(R.id.call_from_sms).setVisibility(View.GONE);
			}

			// Binding row 0 restarts the loader while stop is false, so reloads repeat until two
			// loads in a row return the same count.
			if (cursor.getPosition() == 0 && stop == false)
			{
				getSupportLoaderManager().restartLoader(0, null, ShowSMSDetailsActivity.this);
			}

			// Captures this row's values. In SMS threads only sent rows (0) get the delete button;
			// call-log threads always get it and are flagged as broadcast.
			holder.sms_content.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					if (!fromCallLog)
					{
						if(sentOrReceived == 0)
						{
							popupWindow.showDeleteButton();
						}
						else
						{
							popupWindow.hideDeleteButton();
						}

						popupWindow.setFromBroadCast(false);
					}
					else
					{
						popupWindow.showDeleteButton();
						popupWindow.setFromBroadCast(true);
					}
					location_he = locateView(holder.sms_content);
					message_to_copy = holder.content_text.getText().toString();
					number_to_delete = number;
					delete_time = time;
					message_id = id;

					// Places the popup at the bubble's left edge plus leftOffset, 25 px above its
					// top plus offsetForPopupWindow.
					popupWindow.showAtLocation(holder.content_text, Gravity.NO_GRAVITY, location_he.left + leftOffset, (location_he.top - 25) + offsetForPopupWindow);

					// Returning false leaves the long click unconsumed, so other long-click
					// handling can still run.
					return false;
				}
			});
		}

		private void loadContactPhoto(final String number, final ViewHolder holder) {
			// Runs later on the main thread; the first lookup per number fills imageCache, and
			// later ones read from it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Bitmap photo;
					if (!imageCache.containsKey(number)) {
						photo = ContactEngine.loadContactPhoto(ShowSMSDetailsActivity.this, number);
						imageCache.put(number, photo);
					} else {
						photo = imageCache.get(number);
					}
					if (photo == null) {
						holder.profileImage.setImageResource(R.drawable.pic_phonebook_no_image);
					} else {
						holder.profileImage.setImageBitmap(photo);
					}
				}
			});
		}

		/**
		 * Chooses the layout from the direction column; this must stay in line with
		 * getItemViewType so recycled rows keep the right layout.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view;
			if (fromCallLog)
			{
				// same style for sent and received message
				view = getLayoutInflater().inflate(R.layout.sms_show_details_layout_row, null);
			} else
			{
				int sentOrReceived = cursor.getInt(cursor.getColumnIndex("key_sms_sent_or_received"));
				Log.d(TAG, "newView: sentOrReceived " + sentOrReceived);
				if(sentOrReceived==1)
				{
					view = getLayoutInflater().inflate(R.layout.sms_show_details_layout_row, null);
				}
				else
				{
					view = getLayoutInflater().inflate(R.layout.sms_show_details_layout_row_sent, null);
				}
			}

			ViewHolder holder = new ViewHolder();
			holder.sms_content = view.findViewById(R.id.sms_content);
			holder.content_text = (TextView) view.findViewById(R.id.content_text);
			holder.pcl_time = (TextView) view.findViewById(R.id.pcl_time);
			holder.pcl_type = (ImageView) view.findViewById(R.id.pcl_type);
			holder.profileImage = (ImageView) view.findViewById(R.id.profile_image);
			holder.message_multimedia = (RelativeLayout) view.findViewById(R.id.message_multimedia);

			view.setTag(holder);

			return view;
		}
	}

	/**
	 * Closes the pad, then broadcasts non-blank text to the dialer with a "sendsms" marker, a
	 * one-element recipient array and the text, and clears the field. Text that is blank or only
	 * whitespace sends nothing and stays in the field.
	 */
	public void onClick(View v)
	{
		emoState = false;
		emoPad.setVisibility(View.GONE);

		if (sms_message.getText().toString().trim().length() > 0)
		{
            /* Code to send text */
			String extraText = sms_message.getText().toString();
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			intent.putExtra("sendsms", "");
			String tos1[] =  {contactNumber.getText().toString()};
			intent.putExtra("to1", tos1);
			intent.putExtra("compose", extraText);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			sms_message.setText("");
		}
	}
	private void sendSMSMessage() {
	}

	public String getUnicodeString(String ustring)
	{
		String utf8String = "";
		try
		{
			// Encodes to UTF-8 and decodes it back; for well-formed text the result equals the
			// input. On an exception it returns "".
			utf8String = new String(ustring.getBytes("UTF8"),"UTF8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return utf8String;
	}

	// Escapes every character as a four-digit hex unicode escape sequence.
	public String escapeUnicodeText(String input)
	{
		StringBuilder b = new StringBuilder(input.length());
		Formatter f = new Formatter(b);
		for (char c : input.toCharArray())
		{
			f.format("\\u%04x", (int) c);
		}
		return b.toString();
	}

	/**
	 * Sizes the box to fit calculatedMaxWidth and half the display height. For example, with a max
	 * width of 630 and a display height of 1920, a 1260x2000 image scales by 0.5 to 1000 high, is
	 * capped at 960 (factor 0.48) and becomes 605 wide. A 300x200 image becomes 630x420.
	 */
	private void setImageThumbnail(final RelativeLayout thumbnailContainer, final String imageUrl, final boolean isFileExists)
	{
		thumbnailContainer.setVisibility(View.VISIBLE);
		ImageView thumbnailImage = new RecyclingImageView(ShowSMSDetailsActivity.this);
		RelativeLayout.LayoutParams rlp;
		float sizeMultiplier = 1.0f;
		if (isFileExists)
		{
			ImageDimension imageDimension = getImageDimenFromMemCache(imageUrl);
			if (imageDimension == null)
			{
				imageDimension = ImageResizer.getImageDimensions(imageUrl);
				addImageDimenToMemCache(imageUrl, imageDimension);
			}

			float scaleFactor = (float) calculatedMaxWidth / imageDimension.imageWidth;
			int height = (int) Math.ceil(imageDimension.imageHeight * scaleFactor);
			int width = calculatedMaxWidth;
			float heightScaleFactor = 1.0f;

			if (height > (int) (0.5 * displayHeight))
			{
				height = (int) (0.5 * displayHeight);
				heightScaleFactor = (float) height / imageDimension.imageHeight;
				width = (int) Math.ceil(imageDimension.imageWidth * heightScaleFactor);
			}

			// Images shrunk in either direction are decoded at 40% of the target size.
			if (scaleFactor < 1 || heightScaleFactor < 1) {
				sizeMultiplier = 0.4f;
			}


			rlp = new RelativeLayout.LayoutParams(width, height);
		} else
		{
			int length = mDefaultImageThumbnailWidth;
			rlp = new RelativeLayout.LayoutParams(length, length);
		}

		thumbnailImage.setLayoutParams(rlp);
		thumbnailImage.setScaleType(ImageView.ScaleType.FIT_XY);
		// Clears any thumbnail left from a recycled row so the container holds only this one.
		thumbnailContainer.removeAllViews();
		thumbnailContainer.addView(thumbnailImage);

		if (isFileExists) {
			Log.d("", "Size multi " + sizeMultiplier);
			// Loads a 20% preview first, then the image at sizeMultiplier of the box size; a load
			// failure shows file_broken.
			Glide.with(this)
					.load(imageUrl)
					.crossFade()
                .error(R.drawable.file_broken)
					.sizeMultiplier(sizeMultiplier)
					.thumbnail(0.2f)
					.into(thumbnailImage);

			// Opens the file through a FileProvider content URI with a read grant, because the
			// viewer app cannot be handed a plain file path.
			thumbnailImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Create a new Intent object
					Intent mediaIntent = new Intent();
					// Set the action of the Intent
					mediaIntent.setAction(android.content.Intent.ACTION_VIEW);
					// Set the data and type of the Intent
					mediaIntent.setDataAndType(FileProvider.getUriForFile(ShowSMSDetailsActivity.this,
							getPackageName() + ".fileprovider", new File(imageUrl)), "image/*");
					mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// Start the Activity
					startActivity(mediaIntent);
				}
			});
		} else {
			// A missing file shows the placeholder bitmap in the square box.
			thumbnailImage.setImageBitmap(mPlaceHolder);
		}
	}

	private void addImageDimenToMemCache(String key, ImageDimension value)
	{
		// Stores only missing keys, so an existing entry is never replaced.
		if (getImageDimenFromMemCache(key) == null)
		{
			mImageDimenCache.put(key, value);
		}
	}

	private ImageDimension getImageDimenFromMemCache(String key)
	{
		return mImageDimenCache.get(key);
	}

	/**
	 * Returns the width in pixels, using getSize from API 13 on and the older getWidth before
	 * that.
	 */
	private int getDisplayWidth()
	{
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width;
		if (android.os.Build.VERSION.SDK_INT < 13)
		{
			width = display.getWidth();
		} else
		{
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		return width;
	}
}
