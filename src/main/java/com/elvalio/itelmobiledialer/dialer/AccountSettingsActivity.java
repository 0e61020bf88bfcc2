/*
 * Lists caller IDs the user can pick from, namely the account's own number followed by the user's
 * DIDs kept in the local database, and handles logout. On the first visit a DIDAsyncTask fetch
 * runs; onUsersDidListResponse stores the returned DIDs, clears the first-visit flag and restarts
 * loader 0. The loader reads the DIDs, and onLoadFinished puts the account row in front before
 * giving the result to DidListAdapter. Picking a row saves it to preferences and sends unregister
 * and then start-registration broadcasts. Logout sends unregister and, one second later, wipes
 * data and credentials, stops registration and opens the signup screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Dialog;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.did.DID;
import com.elvalio.itelmobiledialer.did.DIDAsyncTask;
import com.elvalio.itelmobiledialer.did.OnDidResponseListener;
import com.elvalio.itelmobiledialer.pushhelper.PushStaticData;
import com.elvalio.itelmobiledialer.pushhelper.ShowSingleDialog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Configuration;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

public class AccountSettingsActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, OnDidResponseListener
{
    /**
     * Preference key under which the chosen row's id is saved alongside the number saved under
     * "phone".
     */
    public static final String SELECTED_DID_ID = "did_id";
    /**
     * Adapter position of the checked row; -1 means no row matched yet. bindView sets it when a
     * row's number equals selectedCallerID.
     */
    private int selectedCallerIdPosition = 0;
    private String selectedCallerID;
    private TextView userpin, versionText;
    private ListView listView;
    private TextView logout;
    private Handler handler;
    private boolean isDialogVisible;
    private SharedPreferences preferences;
    private CheckBox pushCheck;
    private DidListAdapter didListAdapter;
    private String TAG = AccountSettingsActivity.class.getSimpleName();
    private Cursor cursor = null;
    /**
     * Recreated in each onCreateLoader and filled with column 0 of every DID row; only its size is
     * logged.
     */
    private ArrayList<String> didIdsArrayList;

    /**
     * Runs one second after the unregister broadcast. It clears the database and blanks the
     * credentials, and sets show_login_page and first_in_settings to true so the login page shows
     * again and the next settings visit refetches DIDs. commit writes synchronously before the
     * activity finishes.
     */
    private Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            DataHelper.getInstance(AccountSettingsActivity.this).clearAllData();
            preferences.edit().putString("username", "").putString("password", "").
                    putBoolean("show_login_page", true).putBoolean("first_in_settings", true).commit();

            stopSIPRegistration();
            exit();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        // Bound to the main looper so the delayed logout work runs on the UI thread.
        handler = new Handler(this.getMainLooper());
        initView();
        // The adapter starts without a cursor; onLoadFinished supplies one.
        didListAdapter = new DidListAdapter(null);
        listView.addFooterView(new View(this), null, true);
        listView.setAdapter(didListAdapter);

        getLoaderManager().initLoader(0, null, AccountSettingsActivity.this);

        preferences = getSharedPreferences("MobileDialer", 0);

        // The flag defaults to true, so a fresh install or a logout triggers the fetch;
        // onUsersDidListResponse sets it to false.
        if (preferences.getBoolean("first_in_settings", true)) {
            new DIDAsyncTask(2, 1, "", this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        userpin.setText(preferences.getString("username", ""));
        versionText.setText(Configuration.VERSION);
        selectedCallerID = preferences.getString("phone", "Unknown");
        Log.d(TAG, "onCreate: " + selectedCallerID);
        // "Unknown" is the default when no caller ID was saved, so position 0, the account row
        // prepended in onLoadFinished, is checked. Otherwise the position stays -1 until bindView
        // finds the row whose number equals the saved one; a match on the third row gives 2.
        if (selectedCallerID.equals("Unknown")) {
            selectedCallerIdPosition = 0;
        } else {
            selectedCallerIdPosition = -1;
        }

        checkPush();

    }


    /**
     * Sets both the legacy app_package/app_uid extras and EXTRA_APP_PACKAGE, because different
     * Android versions read different ones.
     */
    private void goToNotificationSettings() {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);

        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

        startActivity(intent);

    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);
        userpin = (TextView) findViewById(R.id.userpin);
        versionText = (TextView) findViewById(R.id.version);

        logout = (TextView) findViewById(R.id.logout);
        pushCheck = (CheckBox) findViewById(R.id.push_check_box);

        logout.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader: ");
        didIdsArrayList = new ArrayList<>();

        return new CursorLoader(this, null, null, null, null, "ASC") {
            @Override
            public Cursor loadInBackground() {
                try {


                    cursor = DataHelper.getInstance(AccountSettingsActivity.this).
                            getUserDIDs();
                    // Walks every row to collect the ids, leaving the cursor past its end; the
                    // adapter repositions it for each row it binds.
                    while (cursor.moveToNext()) {
                        didIdsArrayList.add(cursor.getString(0));
                    }
                    Log.d(TAG, "loadInBackground: " + didIdsArrayList.size());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The notification URI makes the loader reload when a change is notified on the
                // DID table URI.
                if (cursor != null)
                    cursor.setNotificationUri(getContext().getContentResolver(), DataHelper.DID_TABLE_URI);

                return cursor;
            }
        };
    }


    private void showLogOutConfirmationDialog() {
        // Guards against opening a second confirmation on repeated taps; the dismiss listener
        // clears the flag after either OK or cancel.
        if (isDialogVisible) {
            return;
        }
        isDialogVisible = true;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the buy confirmation layout, blanking its number field and replacing the title
        // with the logout question.
        dialog.setContentView(R.layout.buy_confirmation_dialog);
        ((TextView) dialog.findViewById(R.id.number)).setText("");
        ((TextView) dialog.findViewById(com.hbb20.R.id.title)).setText(getString(R.string.log_out_confirmation));
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogOut();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                isDialogVisible = false;
            }
        });
        dialog.show();

    }

    private void doLogOut() {
        unregisterSipProvider();

        // The 1000 ms delay separates the unregister broadcast from the data wipe and the
        // stop_registration broadcast in logoutRunnable.
        handler.postDelayed(logoutRunnable, 1000);

    }

    private void exit() {
        Intent intent = new Intent(this, SignupFanyTelActivity.class);
        startActivity(intent);
        // Finishing means back from the signup screen does not return to these logged-out
        // settings.
        finish();
    }

    private synchronized void stopSIPRegistration() {

        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The extra's value is empty; the broadcast is identified by its key alone.
        intent.putExtra("stop_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished: ");
        // The account's own number is shown as the first selectable caller ID
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "didOwner", "didNumber"});
        // The column order matches the indexes bindView reads: 0 for the id and 2 for the number.
        // Because this row comes first in the MergeCursor, the account number is position 0 and
        // the DIDs start at 1.
        matrixCursor.addRow(new String[]{"-2", "-1", preferences.getString("username", "")});
        Cursor[] cursors = {matrixCursor, data};
        // MergeCursor skips a null entry, so when the load returned no cursor only the account row
        // is shown.
        MergeCursor mergeCursor = new MergeCursor(cursors);

        Log.d(TAG, "onLoadFinished: " + (data == null ? 0 : data.getCount()));
        didListAdapter.swapCursor(mergeCursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so the loader's old cursor is no longer used.
        didListAdapter.swapCursor(null);
    }

    public void onCancel(View v) {
        onBackPressed();
    }

    /**
     * This is an view.onClickListener type function
     * to redirect the event of different buttons to
     * different function accordingly
     *
     * @param view The clicked view.
     */
    @Override
    public void onClick(View view) {

        if (view == logout) {
            showLogOutConfirmationDialog();
        }

    }

    public static class ViewHolder {
        public TextView textView;
        public ImageView radio;
        public RelativeLayout root;
    }


    /**
     * Visible rows are returned as the live child at pos minus the first visible position; with
     * rows 3 to 7 on screen, pos 5 gives child 2. Off-screen positions get a fresh detached view
     * from the adapter, so changes to it do not reach the screen.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Saves the number and its id, then sends unregister and start-registration broadcasts so
     * registration resumes under the new caller ID. The static registration flag is cleared in
     * between so the status reads inactive until the new registration completes.
     */
    private void changeCurrentCallerId(String callerId, int position, String didId) {
        selectedCallerID = callerId;
        preferences.edit().putString("phone", callerId).commit();
        preferences.edit().putString(SELECTED_DID_ID, didId).commit();
        showCustomizedToast("Called ID changed to: " + callerId);
        unregisterSipProvider();
        SIPProvider.registrationFlag = false;

        restartRegistration();

        Log.d(TAG, "changeCurrentCallerId: " + preferences.getString("phone", "Unknown"));


    }

    private synchronized void unregisterSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private synchronized void restartRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showCustomizedToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

    }

    /**
     * The DID list, purchase, forwarding, unsubscribe and country callbacks are not used by this
     * screen and do nothing.
     */
    @Override
    public void onDIDListResponse(ArrayList<DID> didArrayList) {

    }

    @Override
    public void onBuyUsersDID(DID did) {

    }

    @Override
    public void onUsersDidListResponse(ArrayList<DID> usersDids) {
        Log.d(TAG, "onUsersDidListResponse: " + usersDids.size());
        // Each returned DID is written to the local database; restarting the loader afterwards
        // rereads the table, so the list shows them.
        for (int i = 0; i < usersDids.size(); i++) {
            DataHelper.getInstance(this).
                    createUserDidEntry(usersDids.get(i));
        }
        preferences.edit().putBoolean("first_in_settings", false).commit();
        getLoaderManager().restartLoader(0, null, AccountSettingsActivity.this);
    }

    @Override
    public void onForwardedNumberSet(String forwardedNumber) {

    }

    @Override
    public void onUnsubscribeDid(DID did) {

    }

    @Override
    public void onCountryListResponse(String[] strings,int []ids) {

    }

    private class DidListAdapter extends CursorAdapter {

        private LayoutInflater mInflater;

        public DidListAdapter(Cursor c) {
            // autoRequery is false; fresh data comes only through the loader swapping cursors.
            super(AccountSettingsActivity.this, c, false);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final ViewHolder holder = new ViewHolder();
            View view = mInflater.inflate(R.layout.did_nav_drawer_list_items, null);
            holder.textView = (TextView) view.findViewById(R.id.did_no);
            holder.radio = (ImageView) view.findViewById(R.id.radio_image);
            holder.root = (RelativeLayout) view.findViewById(R.id.root_layout);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            final int position = cursor.getPosition();
            // Reads column 2 for the number and column 0 for the id, matching the merged account
            // row and the DID rows.
            final String didNumber = cursor.getString(2);
            final String didID = cursor.getString(0);
            // On the first bind after onCreate, this lets the saved caller ID select its own row.
            if (didNumber.equals(selectedCallerID))
                selectedCallerIdPosition = position;

            holder.textView.setText(didNumber);
            if (position == selectedCallerIdPosition)
                holder.radio.setImageResource(R.drawable.radio_on_fanytel);
            else
                holder.radio.setImageResource(R.drawable.radio_off_fanytel);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: " + selectedCallerIdPosition);


                    // Tapping the already-checked row does nothing. Otherwise the old row's radio
                    // is switched off, the new one on, and the choice is persisted;
                    // notifyDataSetChanged then rebinds every row against the new selection.
                    if (position != selectedCallerIdPosition) {
                        if (selectedCallerIdPosition != -1) {
                            View viewByPosition = getViewByPosition(selectedCallerIdPosition, listView);
                            ImageView radioImage = (ImageView) viewByPosition.findViewById(R.id.radio_image);
                            radioImage.setImageResource(R.drawable.radio_off);
                        }
                        selectedCallerIdPosition = position;
                        holder.radio.setImageResource(R.drawable.radio_on);
                        changeCurrentCallerId(didNumber, position, didID);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public void checkPush() {
        LinearLayout disablePush = (LinearLayout) findViewById(R.id.ll_push);
        String deviceName = Build.MODEL;
        Log.e("push: ", "device name: " + deviceName);
        // The push row is hidden when PushStaticData says no popup should be shown; a tap on the
        // row opens a single popup dialog.
        if (!PushStaticData.shouldShowPushNotificationPopup(this)) {
            disablePush.setVisibility(View.GONE);
        }
        disablePush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSingleDialog sd = new ShowSingleDialog();
                sd.showSinglePopup(AccountSettingsActivity.this);

            }
        });
    }
}
