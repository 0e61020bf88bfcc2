/*
 * Shows the subscriber list, one row per subscriber, with a display name, a presence icon, a
 * status note, a contact photo and an unread-message badge; tapping a row opens a message screen.
 * onCreate starts loader 0. Its background load asks DataHelper for the subscriber cursor, and
 * onLoadFinished and onLoaderReset swap that cursor into the adapter created in onActivityCreated.
 * onActivityCreated uses friendList, so onCreateView must have run first. Row views are built in
 * newView, which keeps their subviews in a ViewHolder tag, and are refilled from the current
 * cursor row in bindView.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class IMSFriendsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private ViewGroup layout = null;
	private DataHelper dbhelper;
	private IMSFriendsAdapter mAdapter;
	private ScrollManager mScrollManager;
	private Bundle savedInstanceState = null;
	private ListView friendList = null;

	/**
	 * Holds the subviews of one row. newView finds them once and stores the holder as the row's
	 * tag, so bindView can reuse them without calling findViewById again.
	 */
	static class ViewHolder {
		TextView name;
		TextView status;
		ImageView state;
		ImageView contactImage;
		TextView notification;
	}

	/**
	 * The context argument is not used; the fragment is returned without arguments.
	 */
	public static Fragment newInstance(Context context) {

		Fragment f = new IMSFriendsFragment();

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With a null parent, the layout params of the inflated root are not resolved against the
		// container.
		layout = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout,
				null);
		friendList = (ListView) layout.findViewById(R.id.friend_list);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// loadInBackground reads dbhelper, so the helper is assigned here, next to the adapter it
		// feeds.
		dbhelper = DataHelper.getInstance(getActivity());
		// The adapter starts with no cursor, so the list is empty until onLoadFinished hands it
		// one; ScrollManager wraps the same adapter as the list's scroll listener.
		mAdapter = new IMSFriendsAdapter(null);
		mScrollManager = new ScrollManager(mAdapter);
		friendList.setOnScrollListener(mScrollManager);
		friendList.setAdapter(mAdapter);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		// If a loader with id 0 already exists, initLoader reuses it and its last result instead
		// of starting a new query.
		getLoaderManager().initLoader(0, null, this);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new SQLiteCursorLoader(getActivity()) {

			@Override
			public Cursor loadInBackground() {

				Cursor c = null;

				try {
					// A SQLException is swallowed and turns into a null cursor, which the adapter
					// shows as an empty list.
					c = dbhelper.getSubsciber();
				} catch (SQLException e) {
					e.printStackTrace();
					c = null;
				}
				if (c != null) {
					// getCount is called here so the cursor does its counting work on the loader's
					// background thread.
					c.getCount();
					// Only a real cursor is tied to DataHelper.SUBSCRIBER_URI through the loader's
					// registerContentObserver.
					registerContentObserver(c, DataHelper.SUBSCRIBER_URI);
				}
				return c;
			}
		};
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor, unlike changeCursor, does not close the cursor it replaces.
		mAdapter.swapCursor(data);
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so no row is bound from a cursor the loader is releasing.
		mAdapter.swapCursor(null);
	}

	private class IMSFriendsAdapter extends CursorAdapter {

		public IMSFriendsAdapter(Cursor c) {
			// The false flag turns off the adapter's own auto-requery; fresh data arrives only
			// through the loader callbacks.
			super(getActivity(), c, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			ViewHolder holder = (ViewHolder) view.getTag();

			// Columns are looked up by name on every bind; all five must exist in the subscriber
			// cursor.
			final int id = c.getInt(c.getColumnIndex("_id"));
			final String number = c.getString(c
					.getColumnIndex("number"));
			String name = c.getString(c
					.getColumnIndex("name"));
			int state = c.getInt(c
					.getColumnIndex("presencestate"));
			String note = c.getString(c
					.getColumnIndex("presencenote"));

			// A null or empty name falls back to the number, so a row with name "" and number
			// "100" shows "100".
			if (name != null && !name.equals("")) {
				holder.name.setText(name);
			} else {
				holder.name.setText(number);
			}

			holder.status.setText(SmiledText.getSmiledText(context, note));
			// presence states: 1 online, 3 away, 2 busy, anything else offline
			if (state == 1) {
				holder.state
						.setBackgroundResource(android.R.drawable.presence_online);
			} else if (state == 3) {
				holder.state
						.setBackgroundResource(android.R.drawable.presence_away);
			} else if (state == 2) {
				holder.state
						.setBackgroundResource(android.R.drawable.presence_busy);
			} else {
				holder.state
						.setBackgroundResource(android.R.drawable.presence_offline);
			}

			// The photo is looked up by the row's _id during every bind, with a placeholder when
			// none is found.
			Bitmap bitmap = ContactEngine.loadContactPhoto(getActivity(), id);

			if (bitmap == null) {
				holder.contactImage
						.setImageResource(R.drawable.pic_phonebook_no_image);
			} else {
				holder.contactImage.setImageBitmap(bitmap);
			}
			int num = DataHelper.getInstance(getActivity())
					.getMessageNotification(number);

			String message = "" + num;
			// The badge shows counts above zero, e.g. 3 shows "3"; zero or less sets GONE so the
			// badge takes no space.
			if (num > 0) {
				holder.notification.setVisibility(View.VISIBLE);
				holder.notification.setText(message);
			} else {
				holder.notification.setVisibility(View.GONE);
			}

			// A new listener is set on each bind because rows are recycled; the final locals make
			// a click use the number of the row most recently bound to this view.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(),
							SendMessageActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					i.putExtra("number", number);
					startActivity(i);
					// After the message screen starts, the unread count for this number is reset
					// and the host activity refreshes its notification; the cast requires the host
					// to be an IMSFragmentActivity.
					DataHelper.getInstance(getActivity())
							.updateMessageNotification(number);
					((IMSFragmentActivity) getActivity()).showNotification();
				}
			});

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Rows are inflated with the fragment's inflater and a null parent, then tagged with
			// their ViewHolder.
			View convertView = getLayoutInflater(savedInstanceState).inflate(
					R.layout.ims_contact_row, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.state = (ImageView) convertView.findViewById(R.id.state);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.notification = (TextView) convertView
					.findViewById(R.id.notification);
			holder.contactImage = (ImageView) convertView
					.findViewById(R.id.contact_image);
			convertView.setTag(holder);
			return convertView;
		}
	}
}
