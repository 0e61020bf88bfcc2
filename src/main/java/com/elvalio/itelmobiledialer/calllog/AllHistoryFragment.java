/*
 * Shows the call and message history as a paged list grouped by day, with multi-select deletion.
 * onActivityCreated builds the adapter and posts the start of loader 0, whose background load asks
 * DataHelper for the newest NUM_COUNT * count rows and watches CALL_LOG_URI. onLoadFinished swaps
 * in the new cursor and raises count when the row total grew, and binding the last loaded row
 * restarts the loader for a bigger page until a load returns the same total. viewAllCheckboxes and
 * removeAllCheckboxes switch checkbox mode, ticked row ids collect in checkedItems, and the
 * take_action button deletes those rows and their files.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AllHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Static, so every instance shares it; newView passes it to getLayoutInflater.
     */
    private static Bundle savedInstanceState;
    private ListView callog = null;
    CallLogAdapter mAdapter;
    private Handler handler = null;
    /**
     * selection and view_y hold the first visible position and its pixel offset, recorded while
     * binding and restored in onLoadFinished so the list does not jump when a bigger page replaces
     * the cursor.
     */
    private int selection = 0;
    /**
     * Page multiplier: a load asks for NUM_COUNT * count rows, so 50 at first, then 100, 150 and
     * so on.
     */
    private int count = 1;
    private final int NUM_COUNT = 50;
    /**
     * num_row is the row count of the current cursor; prev_num_row is the count of the previous
     * load, and equal counts mean the table has no more rows.
     */
    private int num_row = 0, prev_num_row = 0;
    private int view_y = 0;
    /**
     * Set when a reload brought no new rows; while true, reaching the last row does not restart
     * the loader.
     */
    private boolean stop = false;
    private ArrayList<Long> checkedItems = null;   //list to keep track of checked call logs
    private boolean selectAll = false;
    private LinearLayout SelectAllHeader;
    private CheckBox selectAllCheckbox;
    private Cursor cursor = null;
    private boolean viewAllCheckboxesAllHistory = false;
    private ViewGroup layout = null;
    String mCurFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AllHistoryFragment.savedInstanceState = savedInstanceState;
        // Kept in a field because initViewElements later looks up the list view inside it.
        layout = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);

        Button deleteButton = layout.findViewById(R.id.take_action);
        deleteButton.setOnClickListener(this);

        SelectAllHeader = layout.findViewById(R.id.select_all_header);
        selectAllCheckbox = layout.findViewById(R.id.edit_option_select_all);

        // When ticked, collects the _id of each of the num_row rows loaded so far, not of rows
        // beyond the current page; unticking empties the selection.
        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (selectAllCheckbox.isChecked()) {
                        selectAllCheckbox.setChecked(true);
                        cursor.moveToFirst();
                        checkedItems.clear();
                        for (int i = 0; i < num_row; i++) {
                            checkedItems.add(cursor.getLong(cursor.getColumnIndex("_id")));
                            cursor.moveToNext();
                        }
                        cursor.moveToFirst();
                    } else {
                        selectAllCheckbox.setChecked(false);
                        checkedItems.clear();
                    }
                    // Redraws rows so each checkbox is set again from checkedItems in loadRowData.
                    mAdapter.notifyDataSetChanged();
                } catch (IllegalStateException e) {
                    Log.d("Error", "onClick: caught Illegal");
                }
            }
        });

        // Must exist before any row is bound or the button is pressed, both of which happen after
        // this method returns.
        checkedItems = new ArrayList<Long>();
        return layout;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AllHistoryFragment.savedInstanceState = savedInstanceState;
        // View setup waits until here so the activity is available as adapter context and for the
        // loader manager.
        initViewElements();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.context_menu_edit_options, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the row id CursorAdapter reads from the _id column; it is passed as a
        // one-element delimited list.
        if (item.getItemId() == R.id.delete_item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info != null) {
                // No adapter call follows; the list updates only if the content observer
                // registered on CALL_LOG_URI during loading fires.
                DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs("" + info.id);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void initViewElements() {
        handler = new Handler();
        callog = (ListView) layout.findViewById(R.id.list_call_logs);
        // Starts without a cursor; the first one arrives in onLoadFinished.
        mAdapter = new CallLogAdapter(null);
        callog.setAdapter(mAdapter);

        registerForContextMenu(callog);

        displayContacts();
    }

    private void displayContacts() {
        // Posting defers initLoader to a later pass of the main-thread message loop instead of
        // running it inside onActivityCreated.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same loader id 0 that loadRowData restarts, so every page load replaces this
                // loader's query.
                getLoaderManager().initLoader(0, null, AllHistoryFragment.this);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        return new SQLiteCursorLoader(getActivity()) {

            @Override
            public Cursor loadInBackground() {

                // Starts as the last delivered cursor, so when the query throws SQLException that
                // cursor is returned again.
                Cursor c = cursor;
                try {
                    // With count 3 this asks for 150 rows.
                    c = DataHelper.getInstance(getContext()).getCallLogs(NUM_COUNT * count);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (c != null) {
                    // Fills the row count here; the cursor and num_row fields are set in
                    // onLoadFinished on the UI thread, where select-all and loadRowData read them.
                    c.getCount();
                    // Ties the cursor to CALL_LOG_URI, the same URI onResume notifies, so changes
                    // there lead to a reload.
                    registerContentObserver(c, DataHelper.CALL_LOG_URI);
                }
                return c;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.cursor = cursor;
        // Read before the closed check, and used by paging and select-all.
        num_row = cursor.getCount();
        if (!cursor.isClosed())
            mAdapter.swapCursor(cursor);
        // Example: first load gives 50 rows against 0, so scroll is restored, count becomes 2 and
        // stop false; a later load asking for 150 that returns 73, the same as before, sets stop.
        // Reloads caused by content changes pass through here too.
        if (num_row != prev_num_row) {
            callog.setSelectionFromTop(selection, view_y);
            prev_num_row = num_row;
            count++;
            stop = false;
        } else {
            stop = true;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer reads it after the loader resets.
        mAdapter.swapCursor(null);
    }


    private void updateNumber(String number) {
        // The hosting activity's parent must be a RootActivity; otherwise the cast throws
        // ClassCastException, or a null parent gives NullPointerException.
        RootActivity parent = (RootActivity) (this.getActivity().getParent());
        parent.updateNumber(number);
    }

    /**
     * Binds one history row per cursor row and keeps contact names and photos per number for the
     * adapter's lifetime, so a later change to a contact is not seen until a new adapter is made.
     */
    private class CallLogAdapter extends CursorAdapter {

        /**
         * Misses are cached too: an empty name or a null bitmap is stored, so unknown numbers are
         * not looked up again.
         */
        private HashMap<String, String> nameCache = new HashMap<String, String>();
        private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

        public CallLogAdapter(Cursor cursor) {
            super(getActivity(), cursor, false);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * A row is a header when it is first or its formatted day differs from the row above; rows
         * at 23:50 and 00:10 the next day fall under separate headers.
         */
        public boolean isHeader(Cursor cursor) {
            int save = cursor.getPosition();
            String curDay = null;

            DateFormat dtfInput = new SimpleDateFormat("dd, MMM yyyy");
            curDay = dtfInput.format(cursor.getLong(cursor.getColumnIndex("date")));

            String prevDay = "";
            // For row 0, moveToPosition(-1) returns false, prevDay stays empty and the row is
            // always a header.
            if (cursor.moveToPosition(save - 1))
                prevDay = dtfInput.format(cursor.getLong(cursor.getColumnIndex("date")));

            // Restoring the position matters because loadRowData reads the same cursor right
            // after.
            cursor.moveToPosition(save);

            return prevDay.equalsIgnoreCase("") || !curDay.equalsIgnoreCase(prevDay);

        }


        private void loadRowData(final ViewHolder convertView, final Cursor cursor) {

            // Remember the scroll position so it can be restored after the next page loads
            selection = callog.getFirstVisiblePosition();
            View v = callog.getChildAt(0);
            // Pixel offset of the first child, or 0 when the list has no children yet.
            view_y = (v == null) ? 0 : v.getTop();

            if (viewAllCheckboxesAllHistory) {
                convertView.check.setVisibility(View.VISIBLE);
            } else {
                convertView.check.setVisibility(View.GONE);
                convertView.check.setChecked(false);
            }

            // Reaching the last loaded row triggers loading of the next page
            if (cursor.getPosition() == num_row - 1 && !stop) {
                getLoaderManager().restartLoader(0, null, AllHistoryFragment.this);
            }

            // viewType comes from isHeader, set freshly in bindView.
            if (convertView.viewType) {
                convertView.head.setVisibility(View.VISIBLE);

                DateFormat dtfInput = new SimpleDateFormat("dd, MMM yyyy");
                String date = dtfInput.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));

                // Labels compare formatted day strings; 86400000 ms is 24 hours, so "yesterday" is
                // the calendar day of now minus one day.
                if (date.equals(dtfInput.format(new Date())))
                    date = getString(R.string.today);
                else if (date.equals(dtfInput.format(new Date(System.currentTimeMillis() - 86400000))))
                    date = getString(R.string.yesterday);

                convertView.header.setText(date);


            } else {
                convertView.head.setVisibility(View.GONE);
            }


            final String number = cursor.getString(cursor.getColumnIndex("number"));
            final String duration = cursor.getString(cursor.getColumnIndex("duration"));
            final String content = cursor.getString(cursor.getColumnIndex("content"));
            final int type = cursor.getInt(cursor.getColumnIndex("type"));
            final long time = cursor.getLong(cursor.getColumnIndex("date"));
            // Stored on the holder so the checkbox listener can find the row id through the view
            // tag.
            convertView._id = cursor.getLong(cursor.getColumnIndex("_id"));

            // One database query per bind, for the count shown in the badge.
            int missedMessageCount = DataHelper.getInstance(getContext()).getMessageNotificationFromCallLogTable(number);
            if (missedMessageCount == 0) {
                convertView.notiCount.setVisibility(View.GONE);
                convertView.notiCount.setText("");
            } else {
                convertView.notiCount.setVisibility(View.VISIBLE);
                convertView.notiCount.setText(String.valueOf(missedMessageCount));
            }

            // Recycled views carry old checkbox state, so it is set again from checkedItems on
            // each bind.
            if (checkedItems.contains(convertView._id)) {
                convertView.check.setChecked(true);
            } else {
                convertView.check.setChecked(false);
            }

            convertView.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time)));

            // Type codes: 1 incoming, 0 outgoing, 2 missed, 3 outgoing callthrough, and 4 a
            // message handled below; any other value keeps the icon of the view's previous
            // binding.
            if (type == 1)
                convertView.type.setBackgroundResource(R.drawable.incoming);
            else if (type == 0)
                convertView.type.setBackgroundResource(R.drawable.outgoing);
            else if (type == 2)
                convertView.type.setBackgroundResource(R.drawable.missed);
            else if (type == 3) {
                convertView.type.setBackgroundResource(R.drawable.outgoing_callthrough);
            }


            // Posted to the main-thread handler, so the lookup runs after this bind returns.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    String name = "";

                    if (!nameCache.containsKey(number)) {
                        name = ContactEngine.getContactNamefromNumber(getActivity(), number);
                        nameCache.put(number, name);
                    } else
                        name = nameCache.get(number);

                    // With no contact name, the number takes the name slot and the "unknown" text
                    // takes the number slot.
                    if (name == null || name.equals("")) {

                        convertView.name.setText(number);
                        convertView.number.setText(getString(R.string.unknown));

                    } else {

                        convertView.name.setText(name);
                        convertView.number.setText(number);

                    }
                }
            });

            handler.post(new Runnable() {

                @Override
                public void run() {
                    Bitmap bitmap = null;
                    if (!imageCache.containsKey(number)) {
                        bitmap = ContactEngine.loadContactPhoto(getActivity(), number);
                        imageCache.put(number, bitmap);
                    } else
                        bitmap = imageCache.get(number);
                    if (bitmap == null) {
                        if (type == 4)
                            convertView.contactImage.setImageResource(R.drawable.broadcast_person_icon);
                        else
                            convertView.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);

                    } else {
                        convertView.contactImage.setImageBitmap(bitmap);
                    }
                }
            });

            // Message rows show their text in the duration field; text of 50 or more characters is
            // cut to 47 plus "...", so a 60-character message shows as 50 characters.
            if (type == 4) {
                if (content.contains("[file]:"))
                    convertView.duration.setText(getString(R.string.received_a_file));
                else
                    convertView.duration.setText((content.length() < 50) ? SmiledText.getSmiledText(getContext(), content) : SmiledText.getSmiledText(getContext(), content.substring(0, 47) + "..."));
                convertView.type.setBackgroundResource(R.drawable.sms_icon_for_broadcast);
            } else {
                // For call rows the duration column must hold a numeric string; otherwise
                // Long.parseLong throws NumberFormatException.
                convertView.duration.setText(Util.getDuration(Long.parseLong(duration)).toString());
            }

            // Tapping a message row opens its details with number and type; tapping a call row
            // passes the number to the dialer through updateNumber.
            convertView.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == 4) {
                        Intent i = new Intent(getActivity(), ShowSMSDetailsActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putString("number", number);
                        mBundle.putInt("type", type);
                        i.putExtras(mBundle);
                        startActivity(i);
                    } else {
                        updateNumber(number);
                    }
                }
            });
            convertView.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            // Reaches the row root two parents above the checkbox, where newView set the tag, so
            // the layout must keep that depth. The checks keep checkedItems free of duplicates,
            // and unticking any row unticks select-all.
            convertView.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    View item = (View) ((View) compoundButton.getParent()).getParent();
                    ViewHolder holder = (ViewHolder) item.getTag();
                    if (checkedItems.contains(holder._id) && !b) {
                        // holder._id is a long, so it is boxed and removed by value, not used as
                        // an index.
                        checkedItems.remove(holder._id);
                        if (selectAllCheckbox.isChecked()) {
                            selectAllCheckbox.setChecked(false);
                        }
                    } else if (!checkedItems.contains(holder._id) && b) {
                        checkedItems.add(holder._id);
                    }

                }
            });
        }

        @Override
        public void bindView(View convertView, Context context, final Cursor cursor) {
            if (cursor == null) {
                return;
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();

            // Recomputed on every bind because a recycled view may have shown a row from another
            // day.
            holder.viewType = isHeader(cursor);

            loadRowData(holder, cursor);


        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            LayoutInflater inflator = getLayoutInflater(AllHistoryFragment.savedInstanceState);
            View view = inflator.inflate(R.layout.calllog_items, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.check = (CheckBox) view.findViewById(R.id.item_select);
            viewHolder.content = (LinearLayout) view.findViewById(R.id.log_item);
            // Replaced by bindView, which runs after newView for the same row.
            viewHolder.viewType = isHeader(cursor);
            viewHolder.header = (TextView) view.findViewById(R.id.header);
            viewHolder.name = (TextView) view.findViewById(R.id.pcl_name);
            viewHolder.type = (ImageView) view.findViewById(R.id.pcl_type);
            viewHolder.number = (TextView) view.findViewById(R.id.pcl_number);
            viewHolder.time = (TextView) view.findViewById(R.id.pcl_time);
            viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            viewHolder.head = (LinearLayout) view.findViewById(R.id.header_spec);
            viewHolder.duration = (TextView) view.findViewById(R.id.pcl_duration);
            viewHolder.notiCount = (TextView) view.findViewById(R.id.noti_count);

            // The tag is read back in bindView and in the checkbox listener.
            view.setTag(viewHolder);

            return view;
        }


    }

    static class ViewHolder {

        public CheckBox check;
        TextView name, number, time, duration, header;
        ImageView type, contactImage;
        LinearLayout head, content;
        boolean viewType;
        String mob_number;
        long _id;
        TextView notiCount;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Builds a comma-separated id list; ids 12, 15 and 40 give "12,15,40".
            case R.id.take_action: {
                String deleteIdList = "";
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (deleteIdList.length() == 0) {
                        deleteIdList = deleteIdList + String.valueOf(checkedItems.get(i));
                    } else {
                        deleteIdList = deleteIdList + "," + String.valueOf(checkedItems.get(i));
                    }
                }

                // With select-all ticked the whole call-log table is deleted, including rows not
                // yet loaded into the list.
                if (selectAllCheckbox.isChecked()) {
                    deleteFilesUsingID(checkedItems);
                    DataHelper.getInstance(getActivity()).deleteAllCallLogs();
                } else {
                    deleteFilesUsingID(checkedItems);
                    DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(deleteIdList);
                }
                SelectAllHeader.setVisibility(View.GONE);
                selectAllCheckbox.setChecked(false);
                mAdapter.notifyDataSetChanged();
                // Also clears checkedItems and leaves checkbox mode; it does nothing if the mode
                // is already off.
                removeAllCheckboxes();
                break;
            }
        }
    }

    /**
     * Works as a toggle; checkbox mode turns on only when a loaded cursor has rows, and starts
     * with select-all unticked.
     */
    public void viewAllCheckboxes() {
        if (!viewAllCheckboxesAllHistory) {
            if (cursor != null && cursor.getCount() != 0) {
                viewAllCheckboxesAllHistory = true;
                SelectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckbox.setChecked(false);
                getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(R.drawable.trash_button_selector);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            removeAllCheckboxes();
        }
    }

    public void removeAllCheckboxes() {
        if (viewAllCheckboxesAllHistory) {
            viewAllCheckboxesAllHistory = false;
            checkedItems.clear();
            SelectAllHeader.setVisibility(View.GONE);
            getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(R.drawable.trash_button_selector);
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves checkbox mode and notifies CALL_LOG_URI, which makes the observed loader reload
        // the list.
        removeAllCheckboxes();
        getActivity().getContentResolver().notifyChange(DataHelper.CALL_LOG_URI, null);
    }

    /**
     * For each id, asks DataHelper for the stored file path and deletes that file; a failure, such
     * as new File on a null path throwing NullPointerException, is logged and the loop goes on.
     */
    public void deleteFilesUsingID(ArrayList<Long> itemsToDeleteFileOf) {
        for (int i = 0; i < itemsToDeleteFileOf.size(); i++) {
            String filePath = DataHelper.getInstance(getActivity()).getFilePath(itemsToDeleteFileOf.get(i));
            try {
                File file = new File(filePath);
                // The boolean result is ignored, so a missing file passes without notice.
                file.delete();
            } catch (Exception e) {
                Log.v("Robin", "File Delete Error: " + e.getMessage());
            }
        }
    }
}
