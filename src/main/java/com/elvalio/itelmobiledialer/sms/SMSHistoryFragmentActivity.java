/*
 * Shows the stored SMS conversations as a paged list grouped under date headers, with an edit mode
 * for ticking conversations and deleting them. The loader asks DataHelper for count*50 rows.
 * onLoadFinished swaps that cursor into the adapter and advances count when the load brought more
 * rows. When the adapter binds the last loaded row, it restarts the loader to fetch the next page.
 * The cursor field, checkedItems, num_row and the saved scroll position are shared by the loader
 * callbacks, the adapter and the click handlers. onResume starts a remote history task when a
 * billing URL is set, then notifies the SMS log URI so the list reloads.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.did.SMSHistoryApiTask;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SMSHistoryFragmentActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = "SMSHistoryFragmentActiv";
    private static final String NEW_SMS_FRAGMENT_TAG = "new_sms_fragment_tag";
    String mCurFilter;
    SMSHistoryAdapter mAdapter;
    ListView smslog;
    /**
     * Created in initViewElements and used to queue the contact name and photo lookups for each
     * bound row.
     */
    private Handler handler = null;
    /**
     * First visible position and its top offset, saved on every bind and restored after a new page
     * arrives so the list does not jump back to the top.
     */
    private int selection = 0;
    /**
     * Page counter, starting at 1, so the first load asks for 50 rows. It is incremented only
     * after a load that brought new rows, so the next query is already one page larger.
     */
    private int count = 1;
    private final int NUM_COUNT = 50;
    /**
     * Row count of the latest cursor. prev_num_row holds the count from the previous load and is
     * compared with it to tell whether a load added rows.
     */
    private int num_row = 0;
    private int prev_num_row = 0;
    private int view_y = 0;
    /**
     * True once a load returned no extra rows; it blocks further page requests from the adapter
     * until a later load brings more.
     */
    private boolean stop = false;
    /**
     * Phone numbers ticked in edit mode. Rows are matched by number, so every row with that number
     * shows as ticked.
     */
    private ArrayList<String> checkedItems = null;
    private boolean selectAll = false;
    private ImageView delete_sms_log;
    private LinearLayout SelectAllHeader;
    private CheckBox selectAllCheckbox;
    private Cursor cursor = null;
    /**
     * Edit-mode flag; while false, every bound row hides and unticks its checkbox.
     */
    private boolean viewAllCheckboxesSMSLog = false;
    private SharedPreferences pref;
    private FragmentPagerAdapter adapter;
    private ViewPager viewPager;

    public SMSHistoryFragmentActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sms_history_layout_overlay);
        // Holds the username and password that onResume passes to the remote history task.
        pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        initViewElements();
    }

    private void handleTabbarLayout(boolean visible) {
        ((RootActivity) getParent()).showTabbarLayout(visible);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void initViewElements() {
        handler = new Handler();
        smslog = (ListView) findViewById(R.id.sms_history);
        // The adapter starts without a cursor; the first load finished by the loader supplies one.
        mAdapter = new SMSHistoryAdapter(null);
        smslog.setAdapter(mAdapter);
        smslog.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        smslog.setFastScrollEnabled(true);
        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getSupportLoaderManager().initLoader(0, null, this);

        delete_sms_log = (ImageView) findViewById(R.id.delete_sms_log);
        delete_sms_log.setOnClickListener(this);

        Button takeAction = (Button) findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);

        SelectAllHeader = (LinearLayout) findViewById(R.id.select_all_header);
        selectAllCheckbox = (CheckBox) findViewById(R.id.edit_option_select_all);

        // The click has already toggled the box, so isChecked gives the new state. The header
        // holding this box is only shown once viewAllCheckboxes found a non-empty cursor, so
        // cursor is set here. With num_row 120, the list is cleared and 120 numbers are added, one
        // per loaded row.
        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectAllCheckbox.isChecked() == true) {
                    selectAllCheckbox.setChecked(true);
                    cursor.moveToFirst();
                    checkedItems.clear();
                    int i = 0;
                    for (i = 0; i < num_row; i++) {
                        checkedItems.add(cursor.getString(cursor.getColumnIndex("number")));
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else {
                    selectAllCheckbox.setChecked(false);
                    checkedItems.clear();
                }

                // Rebinds the visible rows so their checkboxes follow the updated checkedItems.
                mAdapter.notifyDataSetChanged();
            }
        });
        // Created after the listener above is attached; that is enough because the listener only
        // reads it on a later click.
        checkedItems = new ArrayList<>();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        // There is only one Loader, so the ID is not checked.
        return new SQLiteCursorLoader(this) {

            @Override
            public Cursor loadInBackground() {
                // this is the place where you do the query of the database
                Cursor result = cursor;
                try {
                    // Each load asks for count * 50 rows starting from the first, so a later page
                    // re-queries every earlier row too. The cursor field is only set on the main
                    // thread in onLoadFinished, where select-all and edit mode read it.
                    result = DataHelper.getInstance(getContext()).getSmsLogsInThread(count * NUM_COUNT);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // A failed query returns the previous load's cursor again, null before the first
                // load. The observer is only registered when a cursor exists.
                if (result != null) {
                    Log.i("sms-test", "sms history count " + result.getCount());
                    // Ties the result to SMS_LOG_URI, the same URI that onResume notifies to force
                    // a reload.
                    this.registerContentObserver(result, DataHelper.SMS_LOG_URI);

                }

                return result;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);
        cursor = data;
        // A null cursor leaves num_row at its previous value.
        if (data != null) {
            num_row = data.getCount();
        }
        // more rows arrived: keep the scroll position and allow the next page;
        // otherwise there is nothing more to load
        if (num_row != prev_num_row) {
            smslog.setSelectionFromTop(selection, view_y);
            prev_num_row = num_row;
            count = count + 1;
            stop = false;
        } else stop = true;

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
        cursor = null;
    }


    /**
     * Cursor adapter created with autoRequery off; reloads come only from the loader. The name and
     * photo caches are keyed by number and kept for the adapter's lifetime.
     */
    public class SMSHistoryAdapter extends CursorAdapter {
        /**
         * Null photos are cached too; containsKey, not a null check, is what stops a repeated
         * lookup.
         */
        private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
        private HashMap<String, String> nameCache = new HashMap<String, String>();

        public SMSHistoryAdapter(Cursor c) {
            super(SMSHistoryFragmentActivity.this, c, false);
        }

        /**
         * A row starts a date group when it is the first row or its formatted day differs from the
         * row before. The cursor is moved back one row and then restored, because bindView keeps
         * reading the same cursor. At position 0, moveToPosition(-1) fails, previous_date stays
         * empty and the row becomes a header. Rows from days 3, 3 and 2 give headers on rows 0 and
         * 2.
         */
        public boolean isHeader(Cursor c) {

            int position = c.getPosition();
            final DateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
            String current_date = "";
            current_date = sdf.format(c.getLong(c.getColumnIndex("date")));
            String previous_date = "";
            if (c.moveToPosition(position - 1)) {
                previous_date = sdf.format(c.getLong(c.getColumnIndex("date")));
            }
            c.moveToPosition(position);

            if (previous_date.equalsIgnoreCase("") || !current_date.equalsIgnoreCase(previous_date)) {
                return true;
            }
            return false;
        }

        private void loadRowData(final ViewHolder holder, final Cursor cursor, View view) {
            // Saved on every bind so onLoadFinished can restore the scroll position after the next
            // page arrives.
            selection = smslog.getFirstVisiblePosition();
            View v1 = smslog.getChildAt(0);
            view_y = (v1 == null) ? 0 : v1.getTop();

            if (viewAllCheckboxesSMSLog == true) {
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.GONE);
                holder.check.setChecked(false);
            }

            // last loaded row reached: load the next page
            if (cursor.getPosition() == num_row - 1 && stop == false) {
                getSupportLoaderManager().restartLoader(0, null, SMSHistoryFragmentActivity.this);
            }

            if (holder.viewType == true) {
                holder.head.setVisibility(View.VISIBLE);
                final DateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
                String current_date = sdf.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
                // Formatted day strings are compared, so "today" covers the whole calendar day.
                // "Yesterday" is the day of the moment exactly 86,400,000 ms (24 hours) ago.
                if (current_date.equals(sdf.format(new Date()))) {
                    current_date = getString(R.string.today);
                } else if (current_date.equals(sdf.format(new Date(System.currentTimeMillis() - 86400000)))) {
                    current_date = getString(R.string.yesterday);
                }
                holder.header.setText(current_date);

            } else {
                holder.head.setVisibility(View.GONE);
            }

            final String number = cursor.getString(cursor.getColumnIndex("number"));
            final String content = cursor.getString(cursor.getColumnIndex("content"));
            final long status = cursor.getLong(cursor.getColumnIndex("type"));
            // Unread count per number, queried on every bind; 0 hides the badge.
            final int unread_msg = DataHelper.getInstance(getApplicationContext()).getMessageNotificationFromCallLogTable(number);

            if (unread_msg == 0) {
                holder.notiCount.setVisibility(View.GONE);
                holder.notiCount.setText("");
            } else {
                holder.notiCount.setVisibility(View.VISIBLE);
                holder.notiCount.setText(String.valueOf(unread_msg));
            }

            // Set before the checkbox state below, so a listener left from this view's previous
            // binding already resolves this row's number when setChecked fires it.
            holder.contactNumber = number;
            if (checkedItems.contains(number)) {
                holder.check.setChecked(true);
            } else {
                holder.check.setChecked(false);
            }

            final long date = cursor.getLong(cursor.getColumnIndex("date"));

            // Name lookup is posted to the handler rather than run inline. A null or empty name
            // shows the raw number as the name and the "unknown" string in the number field.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String name;
                    if (!nameCache.containsKey(number)) {
                        name = ContactEngine.getContactNamefromNumber(SMSHistoryFragmentActivity.this, number);
                        nameCache.put(number, name);
                    } else {
                        name = nameCache.get(number);
                    }

                    if (name == null || name.equals("")) {
                        holder.name.setText(number);
                        holder.number.setText(R.string.unknown);
                    } else {

                        holder.name.setText(name);
                        holder.number.setText(number);
                    }
                }
            });


            // Photo lookup, also posted and cached. Without a photo, rows of type 3 get the
            // broadcast icon and all others get the blank-contact image.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap image;
                    if (!imageCache.containsKey(number)) {
                        image = ContactEngine.loadContactPhoto(SMSHistoryFragmentActivity.this, number);
                        imageCache.put(number, image);
                    } else {
                        image = imageCache.get(number);
                    }

                    if (image == null) {
                        if (status == 3) {
                            holder.contactImage.setImageResource(R.drawable.broadcast_person_icon);
                        } else {
                            holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                        }
                    } else {
                        holder.contactImage.setImageBitmap(image);
                    }
                }
            });


            // Time only, in the locale's short format; the day is carried by the group header.
            holder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

            // Default icon, replaced for status 0 (sent) and 1 (failed); any other status keeps
            // it.
            holder.type.setBackgroundResource(android.R.drawable.sym_call_incoming);
            if (status == 0) {
                holder.type.setBackgroundResource(R.drawable.sms_successful);
            } else if (status == 1) {
                holder.type.setBackgroundResource(R.drawable.sms_failed);
            }

            Log.d(TAG, "loadRowData: status " + status);
            // File messages show a fixed label. Other text of 50 or more characters is cut to 47
            // characters plus "...", so a 60-character message shows as exactly 50 characters.
            if (content.contains("[file]:"))
                holder.duration.setText(getString(R.string.received_a_file));
            else
                holder.duration.setText((content.length() < 50) ? SmiledText.getSmiledText(SMSHistoryFragmentActivity.this, content) : SmiledText.getSmiledText(SMSHistoryFragmentActivity.this, content.substring(0, 47) + "..."));


            // Opens the detail screen with this row's number, text, status and date as extras.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(SMSHistoryFragmentActivity.this, ShowSMSDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("number", number);
                    bundle.putString("message", content);
                    bundle.putLong("status", status);
                    bundle.putLong("date", date);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            // The holder is reached through the checkbox's grandparent, whose tag is the row
            // holder, so the checkbox must sit two levels below the row root. Unticking one row
            // also unticks select-all; ticking only adds the number if it is not already present.
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    ViewHolder view = (ViewHolder) ((View) (buttonView.getParent().getParent())).getTag();
                    if (checkedItems.contains(view.contactNumber) && !isChecked) {
                        checkedItems.remove(view.contactNumber);
                        if (selectAllCheckbox.isChecked() == true) {
                            selectAllCheckbox.setChecked(false);
                        }
                    } else if (!checkedItems.contains(view.contactNumber) && isChecked) {
                        checkedItems.add(view.contactNumber);
                    }
                }
            });

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // A fresh header flag is computed on each bind because recycled views move between
            // rows.
            if (cursor == null)
                return;

            final ViewHolder holder = (ViewHolder) view.getTag();

            holder.viewType = isHeader(cursor);

            loadRowData(holder, cursor, view);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            final ViewHolder holder = new ViewHolder();

            View view = getLayoutInflater().inflate(R.layout.sms_history_items, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.viewType = isHeader(cursor);
            viewHolder.check = ((CheckBox) view.findViewById(R.id.item_select));
            viewHolder.header = ((TextView) view.findViewById(R.id.header));
            viewHolder.name = ((TextView) view.findViewById(R.id.pcl_name));
            viewHolder.type = ((ImageView) view.findViewById(R.id.pcl_type));
            viewHolder.number = ((TextView) view.findViewById(R.id.pcl_number));
            viewHolder.time = ((TextView) view.findViewById(R.id.pcl_time));
            viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            viewHolder.duration = ((TextView) view.findViewById(R.id.pcl_duration));
            viewHolder.head = (LinearLayout) view.findViewById(R.id.header_spec);
            viewHolder.notiCount = (TextView) view.findViewById(R.id.noti_count);


            view.setTag(viewHolder);
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * Cached child views of one row; viewType marks a row that shows a date header, and
     * contactNumber is the number currently bound to it.
     */
    static class ViewHolder {
        CheckBox check;
        TextView header;
        TextView name;
        TextView number;
        TextView time;
        TextView duration;
        TextView notiCount;
        ImageView type;
        ImageView contactImage;
        boolean viewType;
        String contactNumber;
        LinearLayout head;
        String mob_number;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_sms_log:
                viewAllCheckboxes();


                break;
            case R.id.take_action:
                // Joins the ticked numbers with commas; ["111","222"] becomes "111,222".
                String contactNumbers = "";
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (contactNumbers.length() == 0) {
                        contactNumbers += checkedItems.get(i);
                    } else {
                        contactNumbers += "," + checkedItems.get(i);
                    }
                }

                // When select-all is ticked, every SMS log is deleted, not only the loaded rows.
                if (selectAllCheckbox.isChecked())
                    DataHelper.getInstance(this).deleteAllSMSLogs();
                else
                    DataHelper.getInstance(this).deleteSMSLogsByDelimitedContactNumbers(contactNumbers);
                // Leaves edit mode and clears the selection after deleting.
                removeAllCheckboxes();
                break;
            case R.id.new_sms:
                removeAllCheckboxes();

                //show newsms fragment in overlay via a button click
                findViewById(R.id.navigation_layout).setVisibility(View.GONE);
                findViewById(R.id.new_sms_container).setVisibility(View.VISIBLE);
                findViewById(R.id.sms_history).setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().add(R.id.new_sms_container, new NewSMSFragment(), NEW_SMS_FRAGMENT_TAG).commit();
                break;
        }
    }


    /**
     * Toggles edit mode. Edit mode is entered only when the current cursor has at least one row; a
     * second press leaves it.
     */
    public void viewAllCheckboxes() {
        if (viewAllCheckboxesSMSLog == false) {
            if (cursor != null && cursor.getCount() != 0) {
                viewAllCheckboxesSMSLog = true;
                SelectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckbox.setChecked(false);
                findViewById(R.id.delete_sms_log).setBackgroundResource(R.drawable.trash_button_selector);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            removeAllCheckboxes();
        }
    }

    /**
     * Does nothing when edit mode is already off, so it is safe to call from onResume and the
     * click handlers.
     */
    public void removeAllCheckboxes() {
        if (viewAllCheckboxesSMSLog == true) {
            viewAllCheckboxesSMSLog = false;
            checkedItems.clear();
            SelectAllHeader.setVisibility(View.GONE);
            findViewById(R.id.delete_sms_log).setBackgroundResource(R.drawable.trash_button_selector);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The remote history task runs only when a billing URL is set. Missing credentials are
        // passed as empty strings.
        if (TextUtils.isEmpty(SIPProvider.getStunInfo().billingUrl) == false) {
            SMSHistoryApiTask cl = new SMSHistoryApiTask(pref.getString("username", ""), pref.getString("password", ""), 2, this);
            cl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  //run all parallel instead of one after another
        }
        removeAllCheckboxes();
        // Notifying the URI the loader's cursor is registered on makes the list reload, picking up
        // any rows the task stored.
        getContentResolver().notifyChange(DataHelper.SMS_LOG_URI, null);
    }

    /**
     * Back is always consumed: it first closes the navigation drawer if open, otherwise it
     * switches to the dial pad. Other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // getParent must be a RootActivity, so this screen works only when embedded in one.
            if (((RootActivity) getParent()).removeNavDrawerIfOpened())
                return true;

            switchToDialPad();
            return true;
        }
        return false;
    }

    private void switchToDialPad() {
        ((RootActivity) getParent()).switchToDialPad();
    }

    public void makeNavigationBarVisible() {
        findViewById(R.id.navigation_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.new_sms_container).setVisibility(View.GONE);
        findViewById(R.id.sms_history).setVisibility(View.VISIBLE);
        hideKeyboard(this);
    }

    /**
     * close keyboard if open
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
