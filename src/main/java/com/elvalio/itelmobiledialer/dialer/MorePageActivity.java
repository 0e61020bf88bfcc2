/*
 * Shows a grid of "more" menu tiles and routes each tap to a screen, toast, local broadcast or web
 * fragment. The tile set and several actions depend on feature flags in the StunInfo snapshot
 * taken from SIPProvider. Most actions also need SIPProvider.registrationFlag to be set.
 * GridFragment loads the items, sizes the grid columns and attaches GridAdapter, whose image click
 * listeners call performAction with the tile's action ID. The static FRAGMENT_VALUE records
 * whether the reports web fragment is on top, and onKeyDown reads it to decide whether back pops
 * that fragment or returns the parent RootActivity to the dial pad.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.Connector;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;
import java.util.List;

public class MorePageActivity extends FragmentActivity {
	/**
	 * Action IDs are stored in MenuItem.actionID, returned by getItemId and matched in
	 * performAction; an ID with no case there makes a tap do nothing.
	 */
	public static final int INVITE_ACTION = 2;
	public static final int TOP_UP_ACTION = 3;
	public static final int VAS_ACTION = 4;
	public static final int RECHARGE_ACTION = 5;
	public static final int IVR_ACTION = 6;
	public static final int RATES_ACTION = 7;
	public static final int SUPPORT_ACTION = 8;
	public static final int PACKAGE_ACTION = 9;
	public static final int ABOUT_ACTION = 10;
	public static final int USER_ACTION = 11;
	public static final int CDR_ACTION = 11;
	public static final int BALANCE_TRANSFER_ACTION = 12;
	public static final int TRANSFER_HISTORY_ACTION = 13;
	public static final int TRANSFER_CREDIT_ACTION = 14;
	public static final int REPORTS_ACTION = 15;
	public static final int GLOBAL_NUMBER_ACTION = 16;
	public static final int VERSION_ACTION = 17;
	public static final int SMS_ACTION = 1;
	public static final int SETTINGS_ACTION = 900;
	public static final int ACCOUNT_SETTINGS_ACTION = 901;

	private ViewPager vPager;
	private PagerAdapter pAdapter;
    /**
     * Feature-flag snapshot, refreshed in onCreate and again on every loadMenuItems call;
     * performAction and onClick read TOPUP and SMS from it.
     */
    private StunInfo stunInfo;
	/**
	 * Static, so it is shared by every instance: 0 means the grid is showing, 1 means the reports
	 * WebViewFragment was pushed; set by REPORTS_ACTION and reset to 0 when back pops it.
	 */
	public static int FRAGMENT_VALUE;
    int webview=0;


	public class GridAdapter extends BaseAdapter {
		public class ViewHolder {
			public ImageView imageView;
			public TextView textTitle;
			/**
			 * Rewritten on every getView, so a recycled row dispatches the action of the item it
			 * now shows, not of the item it was first built for.
			 */
			int actionID;
		}

		private MenuItem[] items;
		private LayoutInflater mInflater;
		Context context;
		public GridAdapter(Context context, MenuItem[] objects) {
			super();
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context=context;
			this.items = objects;
		}


		public MenuItem[] getItems() {
			return items;
		}

		public void setItems(MenuItem[] items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null array is treated as an empty grid instead of throwing.
			if (items != null) {
				return items.length;
			}
			return 0;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}



		@Override
		public Object getItem(int position) {
			if (items != null && position>=0 && position< getCount()) {
				return items[position];
			}
			return null;
		}


		@Override
		public long getItemId(int position) {
			// The item ID is the tile's action ID; out-of-range or null input gives 0.
			if (items != null && position>=0 && position< getCount()) {
				return items[position].actionID;
			}
			return 0;
		}

		public void setItemsList(MenuItem[] mobDial) {
			items=mobDial;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflates and caches child lookups only for new rows; recycled rows reuse the
			// ViewHolder stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.morepage_item_layout, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.menu_icon);
				holder.textTitle = (TextView) convertView.findViewById(R.id.menu_icon_text);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Not bounds-checked like getItem; it relies on the grid only asking for positions
			// below getCount.
			MenuItem menu = items[position];
			setCatImage(menu.menuIconResID, holder, menu.menuName);
			holder.actionID = menu.actionID;
			// Only the icon is clickable; tapping the title text does nothing.
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finds the holder through the icon's parent instead of capturing the item, so
					// this needs the icon's direct parent to be the LinearLayout root that carries
					// the tag set above; any other nesting breaks the cast or yields no holder.
					ViewHolder temp = (ViewHolder) ((LinearLayout) v.getParent()).getTag();
					performAction(temp.actionID);
				}
			});

			return convertView;
		}


		/**
		 * Each gated case checks its conditions before launching and breaks after the first
		 * failing check, so only one toast appears.
		 */
		private void performAction(int actionId) {
			switch (actionId) {
				case SMS_ACTION:

					// The SMS feature flag is checked before registration, so when both fail the
					// user sees "not available" rather than "not registered".
					if(!stunInfo.SMS) {
						Toast.makeText(MorePageActivity.this, R.string.sms_not_available, Toast.LENGTH_SHORT).show();
						break;
					}

					if (SIPProvider.registrationFlag == false) {
						Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
						break;
					}

					Intent intent = new Intent(context, SMSHistoryFragmentActivity.class);
					startActivity(intent);
					break;

				case INVITE_ACTION:
					Intent inviteFriendsIntent = new Intent(context, InviteFriendsActivity.class);
					startActivity(inviteFriendsIntent);

					break;


				case TOP_UP_ACTION:
					if (SIPProvider.registrationFlag == false) {
						Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
						break;
					} else if(!Connector.FLAG || !stunInfo.TOPUP){
						Toast.makeText(context, R.string.topup_not_available, Toast.LENGTH_LONG).show();
						break;
					}

					StartTopup();

					break;

				case VAS_ACTION:
					Toast.makeText(MorePageActivity.this, "VAS_ACTION", Toast.LENGTH_LONG).show();

					break;

				case RECHARGE_ACTION:
					if (SIPProvider.registrationFlag == false) {
						Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
						break;
					}

					Intent intentRecharge = new Intent(MorePageActivity.this, RechargeOptionMoreActivity.class);
					startActivity(intentRecharge);

					break;

				case IVR_ACTION:
					if (SIPProvider.registrationFlag == false) {
						Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
					} else {
						// The IVR call is not started here; a local broadcast on the dialer GUI
						// action with a "callivr" extra asks a receiver to place it.
						final Intent intent_ivr = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						intent_ivr.putExtra("callivr", "");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent_ivr);
					}

					break;

				case RATES_ACTION:
					if (SIPProvider.registrationFlag == false) {
						Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
						break;
					}
					Intent rateActivity = new Intent(context, RateActivity.class);
					startActivity(rateActivity);

					break;

				case SUPPORT_ACTION:
					Toast.makeText(context, "SUPPORT_ACTION", Toast.LENGTH_LONG).show();

					break;

				case ABOUT_ACTION:
					startActivity(new Intent(context, RechargeOptionActivity.class));
					break;

				case TRANSFER_CREDIT_ACTION:
					if (SIPProvider.registrationFlag == false) {
						Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
						break;
					}

					Intent intentTransfer = new Intent(context, RechargeWEBActivity.class);
					startActivity(intentTransfer);
					break;

				case REPORTS_ACTION:

					Log.i("menu-test","Reports Action");


					// Set before the transaction so the next back key pops this fragment instead
					// of leaving for the dial pad.
					FRAGMENT_VALUE = 1;

					Bundle bundle = new Bundle();
		            bundle.putString("link","reports");

		            Fragment fragment = new WebViewFragment();
		            fragment.setArguments(bundle);
		            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		            fragmentTransaction.replace(R.id.fragment_container, fragment);
		            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            // Adding to the back stack lets onKeyDown's popBackStack restore the previous
		            // content of fragment_container.
		            fragmentTransaction.addToBackStack(null);
		            fragmentTransaction.commit();

					break;

				case SETTINGS_ACTION:
					// Settings opens without any registration check so credentials can still be
					// entered when not registered.
					startActivity(new Intent(context, Options.class));
					break;
				}
			}

		private void setCatImage(int imageId, ViewHolder holder, String title) {
			holder.imageView.setImageResource(imageId);
			holder.textTitle.setText(title);
		}
	}

	public class MenuItem {
		int actionID;
		private int menuIconResID;
		private String menuName;

		public MenuItem(int string, int imageid, int id) {
			// The label is resolved once, at construction, through the outer activity's getString;
			// concatenating with "" turns it into a String.
			this.menuName = "" + getString(string);
			this.menuIconResID = imageid;
			this.actionID = id;
		}
	}

	@SuppressLint("ValidFragment")
	public class GridFragment extends Fragment {

		/**
		 * Replaced by the array passed to the constructor; this is the array the adapter shows.
		 */
		MenuItem gridItems[] = new MenuItem[0];
		private GridAdapter mGridAdapter;
		private GridView mGridView;
		private Activity activity;
		private int columnWidth;

		public GridFragment(MenuItem[] arr, Activity activity) {
			super();
			gridItems = arr;
			this.activity = activity;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View inflatedView = inflater.inflate(R.layout.morepage_layout, container, false);

			mGridView = (GridView) inflatedView.findViewById(R.id.more_menu_list);

			return inflatedView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Also refreshes the outer stunInfo; the column layout is sized from this list's
			// count, while the adapter displays gridItems.
			ArrayList<MenuItem> menuItems = loadMenuItems();

			configureMorePage(menuItems);

			// Without an activity no adapter is attached and the grid stays empty.
			if (activity != null) {
				mGridAdapter = new GridAdapter(activity, gridItems);
				if (mGridView != null) {
					mGridView.setAdapter(mGridAdapter);
				}
			}
		}

		/**
		 * Column count follows the item count and orientation; example at density 2 on a 1080x1920
		 * portrait screen: h = 1920 − 110 = 1810, smallest 1080, extra 40, so 5 items give 2
		 * columns of 1080/2 − 40 = 500 px; in landscape 1920x1080, h = 970 is smallest, so 5 items
		 * give 3 columns of 1920/3 − 40 = 600 px. More than 12 items matches no branch and leaves
		 * the layout's own settings.
		 */
		@SuppressLint("NewApi")
		private void configureMorePage(ArrayList<MenuItem> menuItems) {
			int w, h;
			Display display = getWindowManager().getDefaultDisplay();

			// API 13 and later use getSize; older devices fall back to getWidth and getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				w = size.x;
				h = size.y;
			} else {
				w = display.getWidth();
				h = display.getHeight();
			}

			float scale = getResources().getDisplayMetrics().density;

			// 55 dp, converted to pixels, is taken off the height before width and height are
			// compared, which also decides the orientation test below.
			h -= (int) (55 * scale);

			float smallest = (w > h) ? h : w;
			float largest = (w < h) ? h : w;

			int extra = (int) (20 * scale);

			if (menuItems.size() <= 4) {
				columnWidth = (int) ((smallest / 2) - extra);
				mGridView.setNumColumns(2);
				mGridView.setColumnWidth(columnWidth);
			} else if (menuItems.size() > 4 && menuItems.size() <= 6) {
				// The width is the smaller side only in portrait, which gets fewer, wider columns.
				if (smallest == w) {
					columnWidth = (int) ((smallest / 2) - extra);
					mGridView.setNumColumns(2);
					mGridView.setColumnWidth(columnWidth);
				} else {
					columnWidth = (int) ((largest / 3) - extra);
					mGridView.setNumColumns(3);
					mGridView.setColumnWidth(columnWidth);
				}
			} else if (menuItems.size() > 6 && menuItems.size() <= 9) {
				columnWidth = (int) ((smallest / 3) - extra);
				mGridView.setNumColumns(3);
				mGridView.setColumnWidth(columnWidth);
			} else if (menuItems.size() > 9 && menuItems.size() <= 12) {
				if (smallest == w) {
					columnWidth = (int) ((smallest / 3) - extra);
					mGridView.setNumColumns(3);
					mGridView.setColumnWidth(columnWidth);
				} else {
					columnWidth = (int) ((largest / 4) - extra);
					mGridView.setNumColumns(4);
					mGridView.setColumnWidth(columnWidth);
				}
			}
		}
	}

	/**
	 * Settings always comes first; top-up and VAS appear only when their feature flags are set, so
	 * the list holds 5 to 7 tiles in this order.
	 */
	private ArrayList<MenuItem> loadMenuItems() {
        stunInfo = SIPProvider.getStunInfo();

		ArrayList<MenuItem> menuItems = new ArrayList<>();
		menuItems.add(new MenuItem(R.string.menu_settings, R.drawable.more_settings_selector, SETTINGS_ACTION));


		if(stunInfo.TOPUP) {
            menuItems.add(new MenuItem(R.string.menu_topup, R.drawable.more_topup_selector, TOP_UP_ACTION));
        }

		if(stunInfo.VAS) {
            menuItems.add(new MenuItem(R.string.menu_vas, R.drawable.vas, VAS_ACTION));
        }

		menuItems.add(new MenuItem(R.string.menu_transfer_credit, R.drawable.more_transfer_credit_selector, TRANSFER_CREDIT_ACTION));
		menuItems.add(new MenuItem(R.string.menu_reports, R.drawable.more_reports_selector, REPORTS_ACTION));
		menuItems.add(new MenuItem(R.string.menu_recharge, R.drawable.more_recharge_selector, RECHARGE_ACTION));
		menuItems.add(new MenuItem(R.string.menu_rates, R.drawable.more_rates_selector, RATES_ACTION));

		return menuItems;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_page_fanytel);
        // Loaded here so onClick can test the TOPUP flag before any grid fragment has loaded
        // items.
        stunInfo = SIPProvider.getStunInfo();
	}

    /**
     * Returns true for every key, so every key press is consumed here; back either returns the
     * parent to the dial pad (value 0) or resets the flag and pops the reports fragment (value 1).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if(FRAGMENT_VALUE==0){
                switchToDialPad();
            }else if(FRAGMENT_VALUE==1){
					FRAGMENT_VALUE = 0;
					getSupportFragmentManager().popBackStack();
            }
        }
        return true;
    }



	/**
	 * Requires this activity to be hosted inside a RootActivity, because the parent is cast to it.
	 */
	private void switchToDialPad() {
		((RootActivity) getParent()).switchToDialPad();
	}


	/**
	 * The parent's top-up credentials are set before the report screen starts.
	 */
	private void StartTopup() {
        ((RootActivity)getParent()).setTopupCredential();
		Intent intentmain = new Intent(MorePageActivity.this, TopUpLogReportActivity.class);
		startActivity(intentmain);
	}

	/**
	 * Reads the credentials that Options.onOk saves in the MobileDialer preferences (empty strings
	 * when none are saved) and opens the billing login URL built from them with ACTION_VIEW.
	 */
	private void startRecharge() {
		SharedPreferences sp = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		String username = sp.getString("username", "");
		String password = sp.getString("password", "");

		String billURL = SIPProvider.BILLING_URL + "Login.do?" + "username=" + username + "&" + "password=" + password;

		Intent billIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(billURL));

		startActivity(billIntent);
	}

	/**
	 * Click handler for the layout's own buttons, dispatched by view ID; unlike the grid, transfer
	 * credit passes online_payment=false, recharge report has no registration check, and support
	 * goes to the messenger link.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.settings:
				startActivity(new Intent(this, Options.class));
				break;

			case R.id.top_up:
				if (SIPProvider.registrationFlag == false) {
					Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
					break;
				}

				if(!Connector.FLAG || !stunInfo.TOPUP) {
					Toast.makeText(MorePageActivity.this, R.string.topup_not_available, Toast.LENGTH_LONG).show();
					break;
				}

				StartTopup();

				break;
			case R.id.recharge:
				if (SIPProvider.registrationFlag == false) {
					Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
					break;
				}

				startActivity(new Intent(MorePageActivity.this, RechargeOptionMoreActivity.class));
				break;
			case R.id.transfer_credit:
				if (SIPProvider.registrationFlag == false) {
					Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
					break;
				}

				Intent intent = new Intent(MorePageActivity.this, RechargeWEBActivity.class);
				intent.putExtra("online_payment", false);
				startActivity(intent);
				break;

			case R.id.recharge_report:
				android.content.Intent purchase2 = new android.content.Intent(MorePageActivity.this, RechargeReportWEBActivity.class);
				startActivity(purchase2);
				break;

			case R.id.rates:
				if (SIPProvider.registrationFlag == false) {
					Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
					break;
				}
				Intent rateActivity = new Intent(MorePageActivity.this, RateActivity.class);
				startActivity(rateActivity);
				break;
			case R.id.support:
				sendSupportMessage();
				break;
		}
	}


	/**
	 * startActivity throws when no installed app handles the messenger URI; the catch turns that
	 * into a dialog whose OK opens the store page and whose "Not Now" just dismisses it.
	 */
	public void sendSupportMessage(){
		try{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://m.me/sample.support")));
		}
		catch (Exception e)
		{
			// Messenger is not installed: offer to open its store page
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please Install Facebook Messenger First to get support via Facebook Messenger")
					.setCancelable(true);
			builder.setNeutralButton("Not Now",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			});
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca")));
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
	}


	/**
	 * Same flow as the no-argument overload; the View parameter lets a layout's onClick attribute
	 * call it.
	 */
	public void sendSupportMessage(View v){
		try{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://m.me/sample.support")));
		}
		catch (Exception e){

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please Install Facebook Messenger First to get support via Facebook Messenger")
					.setCancelable(true);
			builder.setNeutralButton("Not Now",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			});
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca")));
				}
				});
			AlertDialog alert = builder.create();
		    alert.show();

		}
	}

	private class PagerAdapter extends FragmentStatePagerAdapter {
		private List<GridFragment> fragments;

		public PagerAdapter(FragmentManager fm, List<GridFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		// Returns the fragment to display for a particular page.
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			// One page is reported, so the pager only ever requests fragments.get(0), whatever the
			// list size.
			return 1;
		}
	}
}
