/*
 * Backs a navigation drawer with three parts: a selectable list of the user's DIDs used as caller
 * ID, a do-not-disturb switch, and a fixed menu of actions. onCreateView reads the "MobileDialer"
 * preferences, builds the menu adapter, finds the enclosing DrawerLayout and starts loader 0. The
 * loader reads DIDs from DataHelper and keeps their ids in didIdsArrayList. onLoadFinished puts a
 * "No Caller ID" row first, and tapping a row's radio stores the chosen number and id in
 * preferences. Toggling the switch sends one DoNotDisturbAsynctask per stored id, and the
 * onEnable/onDisable callbacks save the outcome.
 */
package com.elvalio.itelmobiledialer.did;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.AccountSettingsActivity;
import com.elvalio.itelmobiledialer.dialer.FanytelWebActivity;
import com.elvalio.itelmobiledialer.dialer.RateListActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeOptionMoreActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.UserActivity;
import com.elvalio.itelmobiledialer.packages.PackageActivity;
import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.topup.Connector;
import com.elvalio.itelmobiledialer.topup.MobileTopUpMainActivity;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

/**
 * Serves as its own loader callbacks and as the listener for DID and do-not-disturb task results;
 * several of those callbacks have empty bodies.
 */
@TargetApi(11)
public class NavDrawerFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,SwitchButton.OnCheckedChangeListener, OnDidResponseListener, OnDoNotDisturbListener {
	public static final String WHATSAPP_SUPPORT_NUMBER="15550100100";
	/**
	 * Opened by openWhatsAppSupport as an ACTION_VIEW intent.
	 */
	public static final String WHATSAPP_SUPPORT_LINK="https://api.whatsapp.com/send?phone="+WHATSAPP_SUPPORT_NUMBER;
	private String TAG="NavDrawerFragment";
	private RelativeLayout navDrawerRoot, globalNumberLayout;
	/**
	 * Read in init to set the switch, and written only by onEnable and onDisable after a task
	 * succeeds.
	 */
	private final static String DO_NOT_DISTURB_ENABLED="do_not_disturb";
	/**
	 * Written by changeCurrentCallerId: the row's column 0 id, or "-1" when the No Caller ID row
	 * is chosen.
	 */
	private final static String SELECTED_DID_ID="did_id";
	private DrawerLayout mDrawerLayout;
	private ListView listView,listViewMore;
	private SwitchButton doNotDistSwitch;
	/**
	 * Mirrors the "phone" preference, where "Unknown" means no caller ID is chosen.
	 */
	private String selectedCallerID;
	/**
	 * Index in the merged cursor; 0 is the prepended No Caller ID row, so the first real DID is at
	 * 1.
	 */
	private int selectedCallerIdPosition=0;
	private OnGlobalLayoutClickListener onGlobalLayoutClickListener;

	private GridAdapter mGridAdapter;
	private StunInfo stunInfo;
	/**
	 * Holds the most recent cursor from loadInBackground.
	 */
	private Cursor cursor = null;
	private DidListAdapter didListAdapter;
	SharedPreferences preferences;
	private ArrayList<String> didIdsArrayList;
private boolean doNotDistSwitchLoaded;
	public void setOnGlobalLayoutClickListener(OnGlobalLayoutClickListener onGlobalLayoutClickListener){
		this.onGlobalLayoutClickListener=onGlobalLayoutClickListener;
	}
	public void closeDrawer(){
		if(mDrawerLayout!=null){
			mDrawerLayout.closeDrawer(Gravity.LEFT);

		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		final View v= inflater.inflate(
				R.layout.main_nav_drawer, container, false);
		// Must run before init, which reads "username" and the do-not-disturb flag from these
		// preferences.
		preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		selectedCallerID=preferences.getString("phone", "Unknown");
		stunInfo = SIPProvider.getStunInfo();

		init(v);
		initListeners();
		ArrayList<MenuItem> menuItems = loadMenuItems();
		mGridAdapter = new GridAdapter(getActivity(), menuItems);
		listViewMore.setAdapter(mGridAdapter);
		// Walks up the view parents to the first DrawerLayout; if there is none, mDrawerLayout
		// stays null and closeDrawer does nothing.
		if (container != null) {
			ViewParent parent = container.getParent();
			while (parent != null){
				if (parent instanceof DrawerLayout){
					mDrawerLayout = (DrawerLayout) parent;
					// setDrawerListener replaces any listener already set on that layout.
					mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
						@Override
						public void onDrawerOpened(View drawerView) {
							onShown();
						}

						@Override
						public void onDrawerClosed(View drawerView) {
							onHidden();
						}
					});
					break;
				}
				parent = parent.getParent();
			}
		}
		// Starts with no cursor; onLoadFinished supplies the merged cursor.
		didListAdapter=new DidListAdapter(null);
		listView.setAdapter(didListAdapter);
		listView.addFooterView(new View(getActivity()),null,true);
		// Loader id 0 with this fragment as callbacks, which leads to onCreateLoader and later to
		// onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
		return v;
	}
public void callFirstTimeAPI(){
	// The default of true lets the first call through; once the flag is committed as false, later
	// calls do nothing.
	if(preferences.getBoolean("first_time_for_did",true)){
		Log.i("did-debug","first time block called");
		// Passes this fragment, which implements OnDidResponseListener, alongside the task
		// arguments.
		new DIDAsyncTask(2,1,"",getActivity(),this).execute();
		preferences.edit().putBoolean("first_time_for_did",false).commit();
	}
}
	private void onShown() {

		Log.d(TAG, "onShown: ");
		// Reloads the stored number each time the drawer opens; "Unknown" moves the selection back
		// to the No Caller ID row.
		selectedCallerID=preferences.getString("phone", "Unknown");
		if(selectedCallerID.equals("Unknown")){
			selectedCallerIdPosition=0;
		}
	}


	private void onHidden() {
		Log.d(TAG, "onHidden: ");
	}

	private void initListeners() {
		navDrawerRoot.setOnClickListener(this);
		globalNumberLayout.setOnClickListener(this);
		// Uses the onCheckedChangeListener field, not this fragment's own empty onCheckedChanged.
		doNotDistSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	private void init(View v) {
		navDrawerRoot=v.findViewById(R.id.nav_drawer_root);
		globalNumberLayout=v.findViewById(R.id.global_number);


		((TextView) v.findViewById(R.id.user_number)).setText("User: "+preferences.getString("username",""));
		listView = (ListView) v.findViewById(R.id.listView);
		listViewMore = (ListView) v.findViewById(R.id.listViewMore);
		doNotDistSwitch=(SwitchButton) v.findViewById(R.id.do_not_disturb_switch);

		// Runs before initListeners attaches the switch listener, so setting the saved state here
		// starts no tasks.
		doNotDistSwitch.setChecked(preferences.getBoolean(DO_NOT_DISTURB_ENABLED, false));

		v.findViewById(R.id.number_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), FanytelWebActivity.class));
			}
		});

	}



	public interface OnGlobalLayoutClickListener{
		public void onGlobalLayoutClick();
	}
	@Override
	public void setSwitchStatus(String status) {

	}
	@Override
	public void onClick(View v) {
		if(v==navDrawerRoot){

		}else if(v==globalNumberLayout){
			// setOnGlobalLayoutClickListener must have been called before this view can be
			// clicked.
			onGlobalLayoutClickListener.onGlobalLayoutClick();
		}
	}

	@Override
	public void onCheckedChanged(SwitchButton v, boolean isChecked) {


	}





	@Override
	public void onUsersDidListResponse(ArrayList<DID> users) {
		Log.d(TAG, "onUsersDidListResponse: "+users.size());
		for(int i=0;i<users.size();i++){
			// Writes one DataHelper entry per DID received.
			DataHelper.getInstance(getActivity()).createUserDidEntry(users.get(i));
		}
	}



	@Override
	public void onDIDListResponse(ArrayList<DID> dids) {

	}

	@Override
	public void onForwardedNumberSet(String number) {

	}

	@Override
	public void onBuyUsersDID(DID u) {

	}
	@Override
	public void onUnsubscribeDid(DID u) {}

	@Override
	public void onCountryListResponse(String[] countryNames, int[] countryCodes) {

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Log.d(TAG, "onCreateLoader: ");
		// Refilled on the loader thread at each load with column 0 of each DID row, which is the
		// id the do-not-disturb requests use.
		didIdsArrayList=new ArrayList<>();
		// The overridden loadInBackground ignores the null URI, the projection and the "ASC" sort
		// passed here.
		return new CursorLoader(getActivity(), null, null, null, null, "ASC") {
			// When its content is notified, this observer forces a fresh load, and
			// loadInBackground runs again.
			private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

			@Override
			public Cursor loadInBackground() {
				try {
					cursor = DataHelper.getInstance(getActivity()).getUserDIDs();
				// Cleared before refilling so the ids from earlier loads do not pile up.
				didIdsArrayList.clear();
				// This loop leaves the cursor after its last row; CursorAdapter moves to each
				// position itself when binding.
				while (cursor.moveToNext()){
				didIdsArrayList.add(cursor.getString(0));
				}
					Log.d(TAG, "loadInBackground: "+didIdsArrayList.size());
				} catch (SQLException e1) {
					e1.printStackTrace();
				}

				if (cursor != null) {
					// A change notified on DID_TABLE_URI reaches the observer and reloads the
					// list.
					cursor.setNotificationUri(getActivity().getContentResolver(), DataHelper.DID_TABLE_URI);
					cursor.registerContentObserver(observer);
				}

				return cursor;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.d(TAG, "onLoadFinished: ");
		// Prepend a "No Caller ID" row so the user can clear the selection
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id","didOwner","didNumber"});
		matrixCursor.addRow(new String[] { "-1","-1", "No Caller ID" });
		Cursor[] cursors = { matrixCursor, data };
		Cursor cursor11=new MergeCursor(cursors);
		// Finds the row whose number equals the stored one; if no row matches,
		// selectedCallerIdPosition keeps its previous value.
		while (cursor11.moveToNext()){
			if(selectedCallerID.equals(cursor11.getString(2))){
				selectedCallerIdPosition=cursor11.getPosition();
			}
		}
		Log.d(TAG, "onLoadFinished: "+(data == null ? 0 : data.getCount()));

		// swapCursor returns the previous cursor rather than closing it.
		didListAdapter.swapCursor(cursor11);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		didListAdapter.swapCursor(null);
	}

	private class DidListAdapter extends CursorAdapter{
		private LayoutInflater mInflater;

		public DidListAdapter(Cursor c) {
			// Passing false turns off auto-requery; reloads come only from the loader.
			super(getActivity(), c,false);
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View v = mInflater.inflate(
					R.layout.did_nav_drawer_list_items, null);
			holder.textView = (TextView) v.findViewById(R.id.did_no);
			holder.radio=(ImageView)v.findViewById(R.id.radio_image);

			v.setTag(holder);
			return v;
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			// Matches the ListView position because the only footer comes after every cursor row.
			final int position=cursor.getPosition();
			final String didNumber=cursor.getString(2);
			final String didID=cursor.getString(0);
			// Rebinding also moves the selection onto whichever row shows the stored number.
			if(didNumber.equals(selectedCallerID)){
				selectedCallerIdPosition=position;
			}
			holder.textView.setText(didNumber);

			if(position==selectedCallerIdPosition){
				holder.radio.setImageResource(R.drawable.radio_on);
			}else{
				holder.radio.setImageResource(R.drawable.radio_off);
			}

			holder.radio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d(TAG, "onClick: "+selectedCallerIdPosition);
					// Tapping the row that is already selected does nothing.
					if(position!=selectedCallerIdPosition){
						int previousPosition=selectedCallerIdPosition;
						// If the previous row is off screen, getViewByPosition builds a detached
						// view, and the notifyDataSetChanged below redraws the visible rows
						// anyway.
						View v=getViewByPosition(previousPosition,listView);
						ImageView previousImageview=(ImageView)v.findViewById(R.id.radio_image);
						previousImageview.setImageResource(R.drawable.radio_off);

						selectedCallerIdPosition=position;
						holder.radio.setImageResource(R.drawable.radio_on);
						changeCurrentCallerId(didNumber,position,didID);
						// Rebinds the visible rows so every radio matches the new selection.
						DidListAdapter.this.notifyDataSetChanged();
					}

				}
			});

		}

	}

	private void changeCurrentCallerId(String didNumber, int position,String didID) {
		selectedCallerID=didNumber;
		// Position 0 is the No Caller ID row and stores "Unknown" and "-1"; for example, choosing
		// B at position 2 stores phone=B and did_id as B's column 0 id.
		if(position==0){
			preferences.edit().putString("phone", "Unknown").commit();
			preferences.edit().putString(SELECTED_DID_ID, "-1").commit();
			showCustomizedToast("Called ID removed");
		}else{
			preferences.edit().putString("phone", didNumber).commit();
			preferences.edit().putString(SELECTED_DID_ID, didID).commit();
			showCustomizedToast("Called ID changed to: "+ didNumber);
		}
		Log.d(TAG, "changeCurrentCallerId: "+preferences.getString("phone", "Unknown"));
	}

	private void showCustomizedToast(String message) {
		Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: ");
	}

	public static class ViewHolder {
		public TextView textView;
		public ImageView radio;

	}
	public void sendSupportMessage(){
		String appPackageName="com.facebook.orca";
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://m.me/examplepage")));
		}
		catch (Exception ex){
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setMessage("Please Install Facebook Messenger First to get support via Facebook Messenger").setCancelable(true);
			builder.setNeutralButton("Not Now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appPackageName)));
				}
			});
			AlertDialog dialog=builder.create();
			dialog.show();
		}

	}
	private void openWhatsAppSupport(){
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WHATSAPP_SUPPORT_LINK)));
	}
	/**
	 * Puts nothing into outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onEnable(boolean isSuccess) {
		Log.d(TAG, "onEnable: ");
		// Only a success writes the preference; on failure the stored do-not-disturb flag stays as
		// it was.
		if(isSuccess){
			preferences.edit().putBoolean(DO_NOT_DISTURB_ENABLED, true).commit();
			showCustomizedToast("'Do not Disturb' enabled ");
		}
	}

	@Override
	public void onDisable(boolean isSuccess) {
		Log.d(TAG, "onDisable: ");
		if(isSuccess){
			preferences.edit().putBoolean(DO_NOT_DISTURB_ENABLED, false).commit();
			showCustomizedToast("'Do not Disturb' disabled ");
		}
	}

	@Override
	public void onFailed(boolean doNotDisturbStatus) {
		Log.d(TAG, "onFailed: ");
		// Shows a toast only when doNotDisturbStatus is true.
		if(doNotDisturbStatus){
			showCustomizedToast("Failed");
		}
	}

	private SwitchButton.OnCheckedChangeListener onCheckedChangeListener=new SwitchButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(SwitchButton v, boolean isChecked) {
			Log.d(TAG, "onCheckedChanged: "+isChecked);
			// If no DIDs have loaded yet, toggling sends nothing. Otherwise it starts one task per
			// id, with a second argument of 0 when checked and 1 when unchecked; for 3 ids, only
			// the task for index 2 gets true as its last argument.
			if(didIdsArrayList!=null && didIdsArrayList.size()>0){
				for(int i=0;i< didIdsArrayList.size();i++){
					if(isChecked){
						DoNotDisturbAsynctask asynctask=new DoNotDisturbAsynctask(7,0,getActivity(),NavDrawerFragment.this, didIdsArrayList.get(i),i==didIdsArrayList.size()-1);
						asynctask.execute();
					}else{
						DoNotDisturbAsynctask asynctask=new DoNotDisturbAsynctask(7,1,getActivity(),NavDrawerFragment.this, didIdsArrayList.get(i),i==didIdsArrayList.size()-1);
						asynctask.execute();
					}



				}
			}




		}
	};
	/**
	 * Maps an adapter position to its on-screen child; for example, with first visible 3 and 5
	 * children the range is 3..7, so pos 5 gives child 2 and pos 9 gives a newly built view that
	 * is not attached.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	private ArrayList<MenuItem> loadMenuItems() {
		// Refreshed here because performAction reads stunInfo.TOPUP for action 3.
		stunInfo = SIPProvider.getStunInfo();
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		// The third argument is the actionID that getItemId returns and performAction switches on;
		// the list order sets the menu order.
		items.add(new MenuItem(R.string.menu_account_settings, R.drawable.drawer_account_settings_selector, 901));
		items.add(new MenuItem(R.string.menu_buy_credits, R.drawable.drawer_buy_credit_selector, 5));
		items.add(new MenuItem(R.string.menu_transfer_credit, R.drawable.drawer_transfer_credit_selector, 14));
		items.add(new MenuItem(R.string.menu_package, R.drawable.drawer_package_button_selector, 9));
		items.add(new MenuItem(R.string.menu_global_number, R.drawable.drawer_global_number_selector, 16));
		items.add(new MenuItem(R.string.menu_mobile_topup, R.drawable.drawer_topup_selector, 3));
		items.add(new MenuItem(R.string.menu_reports, R.drawable.drawer_reports_selector, 15));
		items.add(new MenuItem(R.string.menu_rates, R.drawable.drawer_rates_selector, 7));
		items.add(new MenuItem(R.string.menu_support, R.drawable.drawer_support_button_selector, 8));
		return items;
	}

	private void StartTopup() {
		((RootActivity) getActivity()).setTopupCredential();
		Intent i = new Intent(getActivity(), MobileTopUpMainActivity.class);
		startActivity(i);
	}

	private void hideMenuBar() {

	}

	private void showMenuBar() {

	}

	public class GridAdapter extends BaseAdapter {

		Context context;
		private LayoutInflater mInflater;
		private ArrayList<MenuItem> items;

		public GridAdapter(Context context, ArrayList<MenuItem> items) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.items = items;
		}

		public ArrayList<MenuItem> getItems() {
			return items;
		}

		public void setItems(ArrayList<MenuItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows, and getItem and getItemId return null and 0.
			if (items != null)
				return items.size();
			else
				return 0;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			if (items != null && position >= 0 && position < getCount()) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			if (items != null && position >= 0 && position < getCount()) {
				// Returns the item's actionID, not its position.
				return items.get(position).actionID;
			}
			return 0;
		}

		public void setItemsList(ArrayList<MenuItem> items) {
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches child views only when no recycled view is passed in.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.morepage_item_layout, parent, false);
				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.menu_icon);
				holder.menuLayout = (LinearLayout) convertView
						.findViewById(R.id.menu_layout);
				holder.versionLayout = (LinearLayout) convertView
						.findViewById(R.id.version_layout);
				holder.textTitle = (TextView) convertView.findViewById(R.id.menu_icon_text);
				holder.version = (TextView) convertView.findViewById(R.id.version);
				convertView.setTag(holder);
			} else {
				// ViewHolder here resolves to GridAdapter.ViewHolder, not the outer fragment's
				// ViewHolder.
				holder = (ViewHolder) convertView.getTag();
			}


			final MenuItem gridItems = items.get(position);

			setCatImage(gridItems.menuIconResID, holder, gridItems.menuName, position);
			holder.actionID = gridItems.actionID;
			// A new listener is made on every bind so that it captures this row's item.
			holder.menuLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performAction(gridItems.actionID);
				}
			});
			return convertView;
		}

		private void setCatImage(int resId, ViewHolder holder, String text, int position) {
			holder.imageView.setImageResource(resId);
			holder.textTitle.setTypeface(null, Typeface.NORMAL);
			holder.textTitle.setText(text);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.textTitle.setVisibility(View.VISIBLE);
		}

		public class ViewHolder {
			public ImageView imageView;
			public TextView textTitle;
			public LinearLayout menuLayout;
			public LinearLayout versionLayout;
			public TextView version;
			int actionID;
		}


		private void performAction(int id) {
			// Most actions need SIPProvider.registrationFlag; without it they show the no-internet
			// dialog or, for top-up, a toast.
			switch (id) {
				case 3:
					if (!SIPProvider.registrationFlag) {
						Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
					} else {

						// Top-up also needs both Connector.FLAG and stunInfo.TOPUP; otherwise it
						// shows the unavailable toast.
						if (Connector.FLAG && stunInfo.TOPUP) {
							StartTopup();
						} else {
							Toast.makeText(context, R.string.topup_not_available, Toast.LENGTH_LONG).show();
						}

					}
					break;
				case 5:
					if (!SIPProvider.registrationFlag) {
						Util.showNoInternetDialog(getActivity());
					} else {
						Intent intent2 = new Intent(getActivity(), RechargeOptionMoreActivity.class);
						startActivity(intent2);
					}
					break;
				case 900:
					startActivity(new Intent(context, AccountSettingsActivity.class));
					break;
				case 901:
					startActivity(new Intent(context, UserActivity.class));
					break;
				case 7:
					if (!SIPProvider.registrationFlag) {
						Util.showNoInternetDialog(getActivity());
					} else {
						startActivity(new Intent(context, RateListActivity.class));
					}
					break;

				case 8:
					openWhatsAppSupport();
					break;

				case 9:
					startActivity(new Intent(context, PackageActivity.class));
					break;

				case 11:
					startActivity(new Intent(context, FanytelWebActivity.class));
					break;
				case 14:
					((RootActivity) getActivity()).switchToMore();
					((RootActivity) getActivity()).removeNavDrawerIfOpened();
					break;
				case 15:
					if (!SIPProvider.registrationFlag) {
						Util.showNoInternetDialog(getActivity());
					} else {
						startActivity(new Intent(context, RechargeReportActivity.class));
					}
					break;
				case 16:
					if (!SIPProvider.registrationFlag) {
						Util.showNoInternetDialog(getActivity());
					} else {
						showMenuBar();
						// Like onClick, this needs the global layout listener to be set.
						onGlobalLayoutClickListener.onGlobalLayoutClick();
						}
					break;
				default:
					break;

			}
		}
	}

	public class MenuItem {
		private String menuName;
		private int menuIconResID;
		private int actionID;

		public MenuItem(int resid, int iconResID, int id) {
			// getString needs the fragment to be attached, so items are built only from
			// onCreateView.
			menuName = getString(resid);
			menuIconResID = iconResID;
			actionID = id;
		}

	}
}
