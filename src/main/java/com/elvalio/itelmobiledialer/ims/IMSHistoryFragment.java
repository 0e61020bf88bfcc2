/*
 * Lists the message log under day headers, with a search box that filters it; tapping an entry
 * opens a message screen. Loader 0 loads either all message logs or a search result, depending on
 * the current search text, and typing restarts the loader through onQueryTextChange. Several
 * fields link the steps. bindView records the first visible position and its offset,
 * loadInBackground stores the row count in num_row, and onLoadFinished restores the scroll
 * position and sets stop when a reload brings no change in count. Binding the last row restarts
 * the loader while stop is false, so reloads repeat until the count settles. The adapter caches
 * contact names and photos per number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class IMSHistoryFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private ViewGroup layout = null;
	private Handler handler = null;
	private EditText search;
	private ListView imsHistory;
	private Bundle savedInstanceState = null;
	private ScrollManager mScrollManager;
	private CursorAdapter adapter;
	/**
	 * selection and view_y hold the first visible row and its top offset in pixels; bindView
	 * captures them, and onLoadFinished restores them after a load that changed the row count.
	 */
	private int selection = 0;
	private int count = 1;
	private final int NUM_COUNT = 50;
	/**
	 * num_row is written by loadInBackground on the loader thread and read by bindView and
	 * onLoadFinished on the UI thread; prev_num_row is the count at the last load that changed it.
	 */
	private int num_row = 0;
	private int prev_num_row = 0;
	private int view_y = 0;
	/**
	 * Set after a load whose count matched the previous one; while true, binding the last row no
	 * longer restarts the loader.
	 */
	private boolean stop = false;

	/**
	 * Holds the current search text, or null; null or "" selects the full message log.
	 */
	String mCurFilter;

	static class ViewHolder {
		TextView header;
		TextView name;
		TextView number;
		TextView time;
		TextView message;
		ImageView type;
		TextView notification;
		LinearLayout head, content;
		ImageView contactImage;
	}

	public static Fragment newInstance(Context context) {
		Fragment f = new IMSHistoryFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The search box listener is attached as soon as the view exists, so every keystroke goes
		// to onQueryTextChange.
		layout = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
		search = (EditText) layout.findViewById(R.id.searchText);
		search.addTextChangedListener(new SearchTextWatcher());

		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		// If a loader with id 0 already exists, initLoader reuses it and its last result.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		handler = new Handler();
		// The list is looked up here, after onCreateView; bindView and onLoadFinished both use
		// imsHistory.
		imsHistory = (ListView) layout.findViewById(R.id.ims_history);
		adapter = new IMSHistoryAdapter(null);
		mScrollManager = new ScrollManager(adapter);
		imsHistory.setOnScrollListener(mScrollManager);
		imsHistory.setAdapter(adapter);

	}

	@Override
	public void onResume() {

		super.onResume();
		// The keyboard of the search box is hidden both when the fragment comes back and when it
		// leaves.
		hideKeypad();
	}

	@Override
	public void onPause() {

		super.onPause();
		hideKeypad();
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new SQLiteCursorLoader(getActivity()) {
			@Override
			public Cursor loadInBackground() {
				Cursor c = null;

				try {
					// The filter is reread from the box, so the query always matches the visible
					// text: "ab" runs SearchMessage("ab"), and empty text runs getMessageLogs.
					if (search != null)
						mCurFilter = search.getText().toString();
					if (mCurFilter == null || mCurFilter.equals(""))
						c = DataHelper.getInstance(getActivity()).getMessageLogs();
					else
						c = DataHelper.getInstance(getActivity()).SearchMessage( mCurFilter);
				} catch (SQLException e) {
					e.printStackTrace();
					c = null;
				}
				if (c != null) {
					// num_row changes only on a successful query; after a SQLException it keeps
					// its earlier value.
					num_row = c.getCount();
					registerContentObserver(c, DataHelper.MESSAGE_URI);
				}
				return c;
			}
		};
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// Worked case: prev 50, load returns 60, so the scroll position is restored, prev becomes
		// 60 and stop is false; the next load also returns 60, so stop turns true. A first load of
		// 0 rows equals the initial prev of 0 and sets stop at once.
		if (num_row != prev_num_row) {
			imsHistory.setSelectionFromTop(selection, view_y);
			prev_num_row = num_row;
			count++;
			stop = false;
		} else
			stop = true;
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	private class SearchTextWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each keystroke passes the whole current text, not just the changed span.
			onQueryTextChange(search.getText().toString());

		}
	}

	public boolean onQueryTextChange(String newText) {
		// Update the search filter and restart the loader to do a new query
		// with this filter.
		String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		// Don't do anything if the filter hasn't actually changed.
		if (mCurFilter == null && newFilter == null) {
			return true;
		}
		if (mCurFilter != null && mCurFilter.equals(newFilter)) {
			return true;
		}
		mCurFilter = newFilter;
		// restartLoader drops the running load and queries again; the query text itself is read
		// again from the box in loadInBackground.
		getLoaderManager().restartLoader(0, null, this);
		return true;
	}

	private void hideKeypad() {

		// The fragment must be attached and onCreateView must have run, since both getActivity and
		// search are dereferenced.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	private class IMSHistoryAdapter extends CursorAdapter {
		/**
		 * Caches keyed by number hold null results too, so a number with no contact is not looked
		 * up again; nothing here clears them while the adapter lives.
		 */
		private HashMap<String, String> nameCache;
		private HashMap<String, Bitmap> imageCache;

		public IMSHistoryAdapter(Cursor cursor) {
			super(getActivity(), cursor, false);
			nameCache = new HashMap<String, String>();
			imageCache = new HashMap<String, Bitmap>();
		}

		/**
		 * Decides whether this row starts a new day by comparing its date, formatted to the day,
		 * with the previous row's. At position 0, moveToPosition(-1) fails and prevDate stays "",
		 * so the first row always gets a header.
		 */
		public boolean isHeader(Cursor c) {

			int position = c.getPosition();
			String prevDate = "";
			SimpleDateFormat df = new SimpleDateFormat("dd, MMM yyyy");
			String currentDate = df
					.format(c.getLong(c.getColumnIndex("date")));

			if (c.moveToPosition(position - 1)) {
				prevDate = (df.format(c.getLong(c
						.getColumnIndex("date"))));

			}
			// The cursor is moved back so that the caller's reads of this row stay on this row.
			c.moveToPosition(position);

			if (prevDate.equalsIgnoreCase("")
					|| !currentDate.equalsIgnoreCase(prevDate))
				return true;
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {

			// Returning false tells the ListView that items may be disabled; isEnabled is not
			// overridden here, so each row still reports enabled.
			return false;
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			// The scroll position is captured before any restart, so onLoadFinished can bring the
			// list back to the same spot.
			selection = imsHistory.getFirstVisiblePosition();
			View v = imsHistory.getChildAt(0);
			view_y = (v == null) ? 0 : v.getTop();

			// reload when the last row is bound, until the row count stops changing
			if (c.getPosition() == (num_row - 1) && !stop)
				getLoaderManager().restartLoader(0, null, IMSHistoryFragment.this);
			ViewHolder holder = (ViewHolder) view.getTag();
			final String number = c.getString(c
					.getColumnIndex("number"));
			String message = c.getString(c
					.getColumnIndex("messagecontent"));
			final int type = c.getInt(c
					.getColumnIndex("messagetype"));
			long time = c.getLong(c.getColumnIndex("date"));
			final long _id = c.getLong(c.getColumnIndex("_id"));

			// Rows on the same day as the row above hide their header block with GONE.
			if (isHeader(c)) {

				holder.head.setVisibility(View.VISIBLE);
				SimpleDateFormat df = new SimpleDateFormat("dd, MMM yyyy");

				String date = df.format(time);
				String today = df.format(new Date());
				// Yesterday is now minus 24*60*60*1000 ms, formatted to the day; a header equal to
				// today or yesterday shows the localized word, and any other day keeps the "dd,
				// MMM yyyy" text.
				String yesterday = df.format(new Date(System
						.currentTimeMillis() - 24 * 60 * 60 * 1000));
				if (date.equals(today))
					date = getString(R.string.today);
				else if (date.equals(yesterday))
					date = getString(R.string.yesterday);

				holder.header.setText(date);

			}

			else
				holder.head.setVisibility(View.GONE);

			// The time of day uses the default locale's short time format.
			holder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
					.format(new Date(time)));

			// message types: 1 incoming, 0 outgoing
			if (type == 1)
				holder.type.setBackgroundResource(R.drawable.ims_incoming);
			else if (type == 0)
				holder.type.setBackgroundResource(R.drawable.ims_outgoing);

			String name = null;
			// Each number triggers at most one contact lookup for the adapter's life; later binds
			// read the cached result, even when it is null.
			if (!nameCache.containsKey(number)) {
				name = ContactEngine.getContactNamefromNumber(getActivity(),
						number);
				nameCache.put(number, name);
			} else
				name = nameCache.get(number);

			// With no contact name, the number goes on the name line and the number line shows the
			// "unknown" string.
			if (name != null && !name.equals("")) {
				holder.name.setText(name);
				holder.number.setText(number);
			} else {
				holder.name.setText(number);
				holder.number.setText(getString(R.string.unknown));
			}

			Bitmap bitmap = null;
			// Photos are cached per number like names, with the placeholder used when none is
			// found.
			if (!imageCache.containsKey(number)) {
				bitmap = ContactEngine.loadContactPhoto(getActivity(), number);
				imageCache.put(number, bitmap);
			} else
				bitmap = imageCache.get(number);

			if (bitmap == null) {
				holder.contactImage
						.setImageResource(R.drawable.pic_phonebook_no_image);
			} else {
				holder.contactImage.setImageBitmap(bitmap);
			}

			holder.message.setText(SmiledText.getSmiledText(context, message));

			int num = DataHelper.getInstance(getActivity())
					.getMessageNotification(number);

			// Counts above zero are shown as text; zero or less hides the badge.
			if (num > 0) {
				holder.notification.setVisibility(View.VISIBLE);
				holder.notification.setText("" + num);
			} else
				holder.notification.setVisibility(View.GONE);

			// Only the content area is clickable, not the header; the intent carries this row's
			// _id and number.
			holder.content.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(),
							SendMessageActivity.class);

					i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					i.putExtra("_id", _id);
					i.putExtra("number", number);
					startActivity(i);
					DataHelper
							.getInstance(getActivity())
							.updateMessageNotification(number);
					((IMSFragmentActivity) getActivity())
							.showNotification();
				}
			});

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// The message text is later set into the view with id pcl_duration; header and content
			// are kept apart so bindView can show or hide the header.
			View convertView = getLayoutInflater(savedInstanceState).inflate(
					R.layout.ims_history_items, null);
			ViewHolder holder = new ViewHolder();
			holder.header = (TextView) convertView.findViewById(R.id.pcl_header);
			holder.name = (TextView) convertView.findViewById(R.id.pcl_name);
			holder.type = (ImageView) convertView.findViewById(R.id.pcl_type);
			holder.number = (TextView) convertView.findViewById(R.id.pcl_number);
			holder.time = (TextView) convertView.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) convertView
					.findViewById(R.id.contact_image);

			holder.message = (TextView) convertView
					.findViewById(R.id.pcl_duration);

			holder.notification = (TextView) convertView
					.findViewById(R.id.notification);
			holder.content = (LinearLayout) convertView
					.findViewById(R.id.pcl_content);
			holder.head = (LinearLayout) convertView.findViewById(R.id.header);
			convertView.setTag(holder);
			return convertView;
		}
	}

	public void onClick(View view) {

	}
}
