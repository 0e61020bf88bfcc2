/*
 * Shows the user's mobile top-up history from the local database and keeps the status of pending
 * top-ups current by polling a server connection. Loader 0 queries DataHelper.getTopUpLogs in the
 * background, and the result is handed to a sectioned adapter that puts date headers between the
 * rows. While the activity is resumed, a handler runs every five seconds; when pending IDs exist
 * it sends a status check over the shared Connector socket. The TOP_UP_CHECK_STATUS receiver
 * writes the returned statuses into the database and stops polling once nothing is pending. The
 * static Connector.dialog progress dialog and the pendingTopUpList array are shared between these
 * paths.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Acts as its own loader callback, so the loader created in onCreate delivers its cursor straight
 * into the adapter.
 */
public class TopUpLogReportActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private CursorAdapterWithSection adapter;
    private DataHelper dbHelper;
    /**
     * Cached in each row view's tag; viewType records which row kind (header or item) the holder
     * was last filled for, so a recycled view of the other kind gets its child views looked up
     * again.
     */
    static class ViewHolder {
        int viewType;
        ImageView type;
        TextView time;
        TextView name;
        TextView duration;
        TextView number;
        ImageView contactImage;
        /**
         * Database id of the bound row, copied from the cursor's _id column on every item bind.
         */
        long _id;
    }

    /**
     * List positions count both section headers and data rows; the parent class builds the header
     * positions from the datetime column it is given.
     */
    private class CursorAdapterWithSection extends CursorAdapterWithTimedSectionHeader {
        public CursorAdapterWithSection(Cursor c, String datetimeFieldName) {
            super(c, datetimeFieldName);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The view type chosen by the parent decides between a top-up row and a date header.
            int type = getItemViewType(position);
            // With an empty cursor no row is built, and the recycled view (possibly null) is
            // returned unchanged.
            if (cursor.getCount() <= 0)
                return convertView;

            if (type == TYPE_ITEM) {
                ViewHolder vh;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.mtu_log_items, null);
                    vh = new ViewHolder();
                    vh.viewType = type;
                    convertView.setTag(vh);

                    vh.name = (TextView) convertView.findViewById(R.id.pcl_name);
                    vh.type = (ImageView) convertView.findViewById(R.id.pcl_type);
                    vh.number = (TextView) convertView.findViewById(R.id.pcl_number);
                    vh.time = (TextView) convertView.findViewById(R.id.pcl_time);
                    vh.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                    vh.duration = (TextView) convertView.findViewById(R.id.pcl_duration);
                }
                else {
                    vh = (ViewHolder) convertView.getTag();

                    if (vh.viewType != type) {
                        vh.viewType = type;

                        vh.name = (TextView) convertView.findViewById(R.id.pcl_name);
                        vh.type = (ImageView) convertView.findViewById(R.id.pcl_type);
                        vh.number = (TextView) convertView.findViewById(R.id.pcl_number);
                        vh.time = (TextView) convertView.findViewById(R.id.pcl_time);
                        vh.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                        vh.duration = (TextView) convertView.findViewById(R.id.pcl_duration);
                    }
                }

                // skip the section headers that precede this row
                cursor.moveToPosition(position - upToSeperatorCount.get(position));

                // The cursor now sits on the data row. For example, list position 5 with two
                // headers before it maps to cursor row 3. Columns are looked up by name on each
                // bind.
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                long datetime = cursor.getLong(cursor.getColumnIndex("date"));

                // A contact lookup runs on every bind. When a name is found, it is shown with the
                // number below it; otherwise the number takes the name slot and the second line
                // reads "unknown".
                String name = ContactEngine.getContactNamefromNumber(TopUpLogReportActivity.this, number);

                if (name != null && !name.equals("")) {
                    vh.name.setText(name);
                    vh.number.setText(number);
                } else {
                    vh.name.setText(number);
                    vh.number.setText(R.string.unknown);
                }

                String tmp = "";
                // Only the short time of day is shown here, because the date is carried by the
                // section header above the row.
                DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
                tmp = format.format(new Date(datetime));
                vh.time.setText(tmp);


                // Status 1 is success and 0 is failure. Any other value, such as 2, gets the
                // pending icon.
                if (status == 1) {
                    vh.type.setBackgroundResource(R.drawable.ic_mtu_success);

                }
                else if(status == 0) {
                    vh.type.setBackgroundResource(R.drawable.ic_mtu_failure);

                }
                else {
                    vh.type.setBackgroundResource(R.drawable.ic_mtu_pending);

                }

                // A null photo URI means no contact picture exists, so the phonebook placeholder
                // is shown instead.
                Uri imageUri = ContactEngine.getPhotoUri(TopUpLogReportActivity.this, number);

                if (imageUri == null)
                    vh.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                else
                    vh.contactImage.setImageURI(imageUri);

                // The duration text view is reused for the amount, which is appended to the
                // localized label with no separator added.
                vh.duration.setText(getString(R.string.amount)+amount);

                vh._id = cursor.getLong(cursor.getColumnIndex("_id"));

            } else {
                ViewHolder vh;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.mtu_log_header, null);
                    vh = new ViewHolder();
                    vh.viewType = type;
                    convertView.setTag(vh);

                    vh.time = (TextView) convertView.findViewById(R.id.pcl_header);
                }
                else {
                    vh = (ViewHolder) convertView.getTag();

                    if (vh.viewType != type) {
                        vh.viewType = type;

                        vh.time = (TextView) convertView.findViewById(R.id.pcl_header);
                    }
                }

                // The header text comes from the parent's per-position separator data built from
                // the date column.
                vh.time.setText(seperatorData.get(position));
            }

            return convertView;
        }

        /**
         * Rebuilds the section layout from the "date" column of the new cursor, then refreshes the
         * list; a null cursor clears it.
         */
        public void swapCursor(Cursor c) {
            super.swapCursor(c, "date");
            notifyDataSetChanged();
        }
    }

    private ListView list;
    private Cursor cursor = null;

    private Connector connector;
    private Handler handler;

    private Dialog messageDialog;
    private Button dialogueOkBtn;
    private TextView dialogueTvMessage;
    private TextView dialogueTvTitle;

    //for checking pending log report
    private long delay = 5*1000;
    /**
     * IDs of the top-ups still pending in the database. They are read in onResume and re-read
     * after each status broadcast. An empty array stops the poll from sending requests.
     */
    private String [] pendingTopUpList;
    private String latestPendingTopUpId;

    private Handler pendingLogReportHandler;
    /**
     * Reposts itself every delay milliseconds whether or not anything is pending. Only onPause or
     * the status receiver, once the pending list is empty, removes it.
     */
    private Runnable pendingLogReportRunnable = new Runnable() {
        @Override
        public void run() {
            if(pendingTopUpList.length > 0) {
                LoadTopUpHistoryData();
            }

            pendingLogReportHandler.postDelayed(pendingLogReportRunnable,delay);
        }
    };

    /**
     * The handler must exist before onCreate calls setBalance and setRegistrationButton, because
     * both post to it.
     */
    private void initViewElements(){
        connector = Connector.getInstance(this);
        dbHelper = DataHelper.getInstance(this);
        handler = new Handler();
        list = (ListView) findViewById(R.id.topup_history);
        // The adapter starts with no cursor until the loader delivers one.
        adapter = new CursorAdapterWithSection(null, "date");
        list.setAdapter(adapter);
        setUpDialog();
    }

    /**
     * The message and title views are found through com.hbb20.R ids, so dialog_for_top_up_response
     * must contain views with those ids.
     */
    private void setUpDialog(){

        messageDialog = new Dialog(this);
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.setContentView(R.layout.dialog_for_top_up_response);
        dialogueTvMessage = (TextView) messageDialog.findViewById(com.hbb20.R.id.message);
        dialogueTvTitle = (TextView) messageDialog.findViewById(com.hbb20.R.id.title);
        dialogueOkBtn = (Button) messageDialog.findViewById(R.id.ok_btn);

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Marks the app as paused in the shared ApplicationState when the user navigates away, for
        // example with Home.
        ApplicationState.activityPaused();
    }

    /**
     * No implemented interface declares this method. It handles the new_topup button and treats
     * cancel_topup and back_button alike by closing the activity.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.new_topup: {
                if (!Util.isInternetAvailable(this)) {
                    Util.showNoInternetDialog(this);
                    return;
                }

                // The connection check and reconnect run in doInBackground. From that thread,
                // MobileTopUpActivity is started on success; on failure the shared progress dialog
                // is dismissed and the toast is posted through handler to the main thread.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        //for reconnecting if possible
                        if(!connector.isConnected()){
                            connector.createConnection();
                        }

                        if(connector.isConnected()){
                            Intent intent = new Intent(TopUpLogReportActivity.this,MobileTopUpActivity.class);
                            startActivity(intent);
                        }else {
                            Connector.dialog.dismiss();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TopUpLogReportActivity.this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return null;
                    }
                };
                task.execute();
            }
            break;
            case R.id.cancel_topup:
            case R.id.back_button: {
                finish();
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Lets the window draw the status bar background so the color set below, on API 21 and
        // above, takes effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }

        setContentView(R.layout.mtu_log);
        initViewElements();

        // Receives balance and registration-state updates sent on this local action. It is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // Seeds the header with the current static values before any update broadcast arrives.
        setBalance(ITelMobileDialerGUI.balance);
        setRegistrationButton(SIPProvider.registrationFlag);
        // Loader id 0 is the only loader used; onDestroy destroys it.
        getSupportLoaderManager().initLoader(0, null, this);

        Intent intent = getIntent();
        // A launch carrying a "number" extra immediately opens MobileTopUpActivity for that number
        // on top of this log.
        if(intent.hasExtra("number")){
            Intent mobileTopUpIntent = new Intent(this,MobileTopUpActivity.class);
            mobileTopUpIntent.putExtra("number",intent.getStringExtra("number"));
            startActivity(mobileTopUpIntent);
        }



    }

    @Override
    protected void onResume() {
        // The pending list is re-read on every resume. The last ID becomes the one whose final
        // status the result dialog reports, and polling starts only when at least one top-up is
        // pending.
        pendingTopUpList = dbHelper.getPendingTopUpID();

        //for checking pending logReport
        pendingLogReportHandler = new Handler();
        if(pendingTopUpList.length > 0) {
            latestPendingTopUpId = pendingTopUpList[pendingTopUpList.length-1];
            pendingLogReportHandler.postDelayed(pendingLogReportRunnable,delay);
        }

        ApplicationState.activityResumed();

        //for top up log report check
        IntentFilter intentFilter = new IntentFilter();
        // Status results are only applied while resumed, because the receiver is registered here
        // and unregistered in onPause.
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
        registerReceiver(receiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        // Stops the five-second poll on the handler created in onResume, so no status requests are
        // sent while paused.
        pendingLogReportHandler.removeCallbacks(pendingLogReportRunnable);
        super.onPause();
    }

    /**
     * Reports the outcome of the latest pending top-up: status 0 shows the failure text and
     * colors, and any other status shows success. Nothing is shown when no pending ID was captured
     * in onResume.
     */
    private void showDialogForPendingUpdate(){
        if(latestPendingTopUpId != null) {
            if(dbHelper.getTopUpStatus(latestPendingTopUpId) == 0){
                dialogueTvMessage.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.top_up_failed_text_color));
                dialogueTvTitle.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.top_up_failed_text_color));
                dialogueTvMessage.setText("Topup Failed");
                dialogueTvTitle.setText("FAILED");
            }else {
                dialogueTvMessage.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.top_up_success_text_color));
                dialogueTvTitle.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.top_up_success_text_color));
                dialogueTvMessage.setText("Topup Successful");
                dialogueTvTitle.setText("SUCCESS");
            }
            dialogueOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each response entry's ID and status are strings parsed with Integer.parseInt, so a
            // non-numeric value throws NumberFormatException before the dialog is dismissed.
            if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")){
                int topUpID, topUpStatus;
                for(int i = 0;i<connector.topupStatusResponse.size();i++){
                    topUpID = Integer.parseInt(connector.topupStatusResponse.get(i).topUpID);
                    topUpStatus = Integer.parseInt(connector.topupStatusResponse.get(i).statusID);
                    dbHelper.updateTopUpLog(topUpID,topUpStatus);
                }

                Connector.dialog.dismiss();

                // The dialog appears only on the transition from some pending to none. For
                // example, 2 pending before and 0 after shows it, while 0 before and 0 after does
                // not.
                int pendingTopUpCount = pendingTopUpList.length;
                pendingTopUpList = dbHelper.getPendingTopUpID();

                if(pendingTopUpList.length == 0 && pendingTopUpCount > 0){
                    showDialogForPendingUpdate();
                }

                // With nothing left pending, the repeating poll is cancelled even while the
                // activity stays resumed.
                if(pendingTopUpList.length == 0) {
                    pendingLogReportHandler.removeCallbacks(pendingLogReportRunnable);
                }
            }
        }
    };

    /**
     * Replaces the shared progress dialog and then, off the main thread, reconnects if needed and
     * sends one status request with every pending ID and the user ID. The dialog is closed by the
     * TOP_UP_CHECK_STATUS receiver, or here when nothing is pending or the connection fails.
     */
    public void LoadTopUpHistoryData() {

        new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                Connector.dialog.dismiss();
                // Cancelable, so the user can dismiss the wait if no status broadcast arrives.
                Connector.dialog = ProgressDialog.show(TopUpLogReportActivity.this, getString(R.string.getting_data), getString(R.string.please_wait));
                Connector.dialog.setCancelable(true);
            }

            @Override
            protected String doInBackground(String... params) {
                if(!connector.isConnected()){
                    connector.createConnection();
                }

                if(connector.isConnected()) {
                    if (pendingTopUpList.length > 0)
                        TopUpEngine.sendCheckTopupStatusRequest(connector.getSocket(), pendingTopUpList, Connector.userID);
                    else{
                        Connector.dialog.dismiss();
                    }
                }else {
                    Connector.dialog.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TopUpLogReportActivity.this,R.string.update_failed_alert,Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return null;
            }
        }.execute("");
    }

    @Override
    public void onBackPressed() {
        // Logout runs on its own thread because it uses the socket. The password is hashed with
        // md5_1 over the login challenge, user ID and password concatenated in that order. The
        // connection is closed even when the logout is not sent, and exceptions are only printed.
        Connector.dialog.dismiss();
        Thread logout =  new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connector.isConnected()) {
                        TopUpEngine.sendLogoutRequest(connector.getSocket(), Connector.userID, TopUpEngine.md5_1(connector.loginChallengePassword+Connector.userID+Connector.password));
                    }
                    connector.closeConnection();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        logout.start();
        // The activity finishes at once, without waiting for the logout thread to complete.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored. When both keys are present, only the balance
            // update is applied.
            Bundle bundle = intent.getExtras();

            if (bundle == null)
                return;

            if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                TopUpLogReportActivity.this.setBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                TopUpLogReportActivity.this.setRegistrationButton(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            }

        }
    };

    /**
     * Posting through handler lets background threads call this. The text lands in the view with
     * the com.hbb20.R info id.
     */
    public void setBalance(String balance) {
        final String text = balance;
        handler.post(new Runnable() {

            @Override
            public void run() {
                ((TextView) findViewById(com.hbb20.R.id.info)).setText(text);
            }
        });
    }


    public void setRegistrationButton(boolean success) {

        // The active drawable marks a successful registration, and the inactive one is shown
        // otherwise.
        final int id = success ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {

            @Override
            public void run() {
                ((ImageView) findViewById(R.id.registration_status))
                        .setBackgroundResource(id);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query runs in loadInBackground, and getCount forces it to execute there rather than
        // on the main thread. The cursor is then registered against TOP_UP_LOG_URI. The result is
        // stored in the activity's cursor field, so after an SQLException the previous load's
        // cursor, or null the first time, is returned.
        return new SQLiteCursorLoader(this) {

            @Override
            public Cursor loadInBackground() {
                try {
                    cursor = DataHelper.getInstance(getContext()).getTopUpLogs();
                } catch (SQLException se) {
                    se.printStackTrace();
                }

                if (cursor != null) {
                    // forces the query to run in the background
                    cursor.getCount();
                    registerContentObserver(cursor, DataHelper.TOP_UP_LOG_URI);
                }

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each finished load rebuilds the sections and redraws the list.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the adapter on reset keeps it from holding a cursor the loader is releasing.
        adapter.swapCursor(null);
    }
}
