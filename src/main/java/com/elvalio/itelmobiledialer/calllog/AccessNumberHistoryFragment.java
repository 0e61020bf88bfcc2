/*
 * Shows a paged, date-grouped list of call-through call logs from DataHelper, lets a row tap send
 * its number to the parent RootActivity, and supports a checkbox selection mode. The loader fills
 * the shared cursor field and num_row in the background. onLoadFinished swaps the cursor into
 * CallLogAdapter and decides whether another page may be requested. Binding the last loaded row
 * restarts the loader with a larger row request. Row checkboxes, the select-all box and
 * take_action all read and write the shared checkedItems list of call log _id values.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AccessNumberHistoryFragment extends Fragment implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private CheckBox selectAllCheckbox;
    private LinearLayout SelectAllHeader;
    private boolean selectAll;
    private boolean viewAllCheckboxesAccessNumber;
    private ViewGroup layout = null;

    /**
     * Per-row cache of child views plus the bound row's _id and whether the row opens a new date
     * group (viewType true shows the header strip).
     */
    static class ViewHolder {
        long _id;
        String mob_number;

        boolean viewType;
        CheckBox check;
        LinearLayout content;
        ImageView type;
        TextView header;
        TextView name;
        TextView number;
        ImageView contactImage;
        TextView time;
        LinearLayout head;
        TextView duration;
    }

    private class CallLogAdapter extends CursorAdapter {
        /**
         * Both caches are keyed by phone number and also store null results, so containsKey
         * separates "looked up, nothing found" from "never looked up" and each number is resolved
         * once per adapter.
         */
        private HashMap<String, String> nameCache = new HashMap<String, String>();
        private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

        public CallLogAdapter(Cursor c) {
            super(getActivity(), c, false);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Compares this row's day with the previous row's day and then restores the cursor,
         * because bindView and newView expect the cursor to stay on the row being bound. At
         * position 0, moveToPosition(-1) fails and prevDateString stays empty, so the first row is
         * always a header. Rows dated 5 Mar, 5 Mar, 4 Mar give headers at positions 0 and 2.
         */
        public boolean isHeader(Cursor cursor) {
            int pos = cursor.getPosition();
            DateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
            String dateString = sdf.format(cursor.getLong(cursor
                    .getColumnIndex(CallLog.Calls.DATE)));
            String prevDateString = "";
            if (cursor.moveToPosition(pos - 1)) {
                prevDateString = sdf.format(cursor.getLong(cursor
                        .getColumnIndex(CallLog.Calls.DATE)));
            }
            cursor.moveToPosition(pos);
            return (prevDateString.equalsIgnoreCase("") || !dateString
                    .equalsIgnoreCase(prevDateString));
        }

        private void loadRowData(final ViewHolder vh, final Cursor cursor) {
            // Saves the first visible position and its top offset on every bind so onLoadFinished
            // can put the list back at the same scroll point after a reload.
            selection = callog.getFirstVisiblePosition();
            View v = callog.getChildAt(0);
            view_y = (v == null) ? 0 : v.getTop();

            if (viewAllCheckboxesAccessNumber) {
                vh.check.setVisibility(View.VISIBLE);
            } else {
                vh.check.setVisibility(View.GONE);
                vh.check.setChecked(false);
            }

            // Paging trigger: binding the last loaded row restarts the loader, which asks for one
            // more page of NUM_COUNT rows. stop is set by onLoadFinished once a reload brings no
            // new rows, so the list stops reloading at the end of the data.
            if (cursor.getPosition() == num_row - 1 && stop == false)
                getLoaderManager().restartLoader(0, null,
                        AccessNumberHistoryFragment.this);

            if (vh.viewType) {
                vh.head.setVisibility(View.VISIBLE);
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "dd, MMM yyyy");
                String date = dateFormat.format(new Date(cursor
                        .getLong(cursor.getColumnIndex(CallLog.Calls.DATE))));
                // The header shows "today" or "yesterday" when the formatted day matches now or
                // now minus 86,400,000 ms (24 hours). Otherwise it keeps the "dd, MMM yyyy" text.
                if (date.equals(dateFormat.format(new Date())))
                    date = getString(R.string.today);
                else if (date.equals(dateFormat.format(new Date(System
                        .currentTimeMillis() - (24 * 60 * 60 * 1000)))))
                    date = getString(R.string.yesterday);
                vh.header.setText(date);
            } else
                vh.head.setVisibility(View.GONE);

            final String number = cursor.getString(cursor
                    .getColumnIndex("number"));

            final String duration = cursor.getString(cursor
                    .getColumnIndex(CallLog.Calls.DURATION));

            int type = cursor.getInt(cursor
                    .getColumnIndex(CallLog.Calls.TYPE));
            long timeStamp = cursor.getLong(cursor
                    .getColumnIndex(CallLog.Calls.DATE));
            vh._id = cursor.getLong(cursor.getColumnIndex("_id"));

            // Checkbox state comes from checkedItems and not from the recycled view, so a reused
            // row shows the selection of the call it now displays.
            if (checkedItems.contains(vh._id)) {
                vh.check.setChecked(true);
            }else {
                vh.check.setChecked(false);
            }


            vh.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(new Date(timeStamp)));

            vh.type.setBackgroundResource(R.drawable.outgoing_callthrough);

            // Contact name lookup is posted to the handler and runs after the bind returns. With
            // no name found, the number goes in the name field and the second line reads
            // "unknown".
            handler.post(new Runnable() {
                public void run() {
                    String name = null;
                    if (!nameCache.containsKey(number)) {
                        name = ContactEngine.getContactNamefromNumber(
                                getActivity(), number);
                        nameCache.put(number, name);
                    } else
                        name = nameCache.get(number);
                    if (name == null || name.equals("")) {
                        vh.name.setText(number);
                        vh.number.setText(getString(R.string.unknown));
                    } else {
                        vh.name.setText(name);
                        vh.number.setText(number);
                    }
                }
            });

            // Photo lookup is posted the same way. A null photo, cached or fresh, falls back to
            // the placeholder image.
            handler.post(new Runnable() {
                public void run() {
                    Bitmap contactPhoto = null;
                    if (!imageCache.containsKey(number)) {
                        contactPhoto = ContactEngine.loadContactPhoto(
                                getActivity(), number);
                        imageCache.put(number, contactPhoto);
                    } else
                        contactPhoto = imageCache.get(number);
                    if (contactPhoto == null)
                        vh.contactImage
                                .setImageResource(R.drawable.pic_phonebook_no_image);
                    else
                        vh.contactImage.setImageBitmap(contactPhoto);
                }
            });

            // The duration column must parse as a long. A null or non-numeric value throws
            // NumberFormatException here.
            vh.duration.setText(Util.getDuration(Long.parseLong(duration))
                    .toString());
            vh.content.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // For the "unknown" number, the text currently shown in the name view is sent
                    // instead of the raw column value.
                    if (number.equalsIgnoreCase("unknown"))
                        updateNumber(vh.name.getText().toString());
                    else
                        updateNumber(number);
                }
            });

            vh.content.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    return false;
                }
            });

            vh.check
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            // Finds the row's ViewHolder through the checkbox's grandparent, so
                            // the checkbox must stay two levels below the row root that newView
                            // tags. Unchecking removes the id and clears select-all. Checking adds
                            // the id only if it is absent, so checkedItems holds no duplicates.
                            View v1 = (View) buttonView.getParent()
                                    .getParent();
                            ViewHolder holder = (ViewHolder) v1.getTag();
                            if (checkedItems.contains(holder._id)
                                    && isChecked == false) {
                                checkedItems.remove(holder._id);

                                if (selectAllCheckbox.isChecked()) {
                                    selectAllCheckbox.setChecked(false);
                                }
                            } else if (!(checkedItems.contains(holder._id))
                                    && isChecked == true) {
                                checkedItems.add(holder._id);

                            }

                        }
                    });
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null)
                return;

            final ViewHolder vh = (ViewHolder) view.getTag();
            // The header flag is recomputed on every bind, because a recycled view may now show a
            // row in a different date group.
            vh.viewType = isHeader(cursor);
            loadRowData(vh, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder vh = new ViewHolder();
            // Uses the static savedInstanceState captured in onCreateView. The row is inflated
            // without a parent, and the holder is stored as the view's tag for bindView and the
            // checkbox listener.
            LayoutInflater inflater = getLayoutInflater(savedInstanceState);
            View v = inflater.inflate(R.layout.calllog_items, null);
            vh = new ViewHolder();

            vh.check = (CheckBox) v.findViewById(R.id.item_select);
            vh.content = (LinearLayout) v.findViewById(R.id.log_item);
            vh.viewType = isHeader(cursor);
            vh.header = (TextView) v.findViewById(R.id.header);
            vh.name = (TextView) v.findViewById(R.id.pcl_name);
            vh.type = (ImageView) v.findViewById(R.id.pcl_type);
            vh.number = (TextView) v.findViewById(R.id.pcl_number);
            vh.time = (TextView) v.findViewById(R.id.pcl_time);
            vh.contactImage = (ImageView) v.findViewById(R.id.contact_image);
            vh.head = (LinearLayout) v.findViewById(R.id.header_spec);
            vh.duration = (TextView) v.findViewById(R.id.pcl_duration);
            v.setTag(vh);
            return v;
        }
    }

    private ListView callog = null;
    private Handler handler = null;
    /**
     * Static, so it is shared by every instance of this fragment and holds the bundle of the
     * latest onCreateView or onActivityCreated call.
     */
    private static Bundle savedInstanceState;
    private int selection = 0;
    /**
     * Page multiplier. Each load requests count * NUM_COUNT rows, so the requests are 50, then
     * 100, then 150 as count grows.
     */
    private int count = 1;
    private final int NUM_COUNT = 50;
    private ArrayList<Long> checkedItems;
    /**
     * num_row is the row count of the newest cursor and is written by the loader thread.
     * prev_num_row is the count of the load before it. Equal values mean the last reload added
     * nothing.
     */
    private int num_row = 0;
    private int prev_num_row = 0;
    private int view_y = 0;
    private boolean stop = false;
    /**
     * Latest cursor from the loader. Select-all and viewAllCheckboxes also read it, so both need a
     * load to have finished first.
     */
    private Cursor cursor = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AccessNumberHistoryFragment.savedInstanceState = savedInstanceState;
        layout = (ViewGroup) inflater.inflate(
                R.layout.calllog_main, null);
        Button take_action = (Button) layout.findViewById(R.id.take_action);
        take_action.setOnClickListener(this);

        SelectAllHeader = (LinearLayout) layout
                .findViewById(R.id.select_all_header);

        selectAllCheckbox = (CheckBox) layout
                .findViewById(R.id.edit_option_select_all);
        selectAllCheckbox
                .setOnClickListener(new android.view.View.OnClickListener() {

                    public void onClick(View v) {
                        // Select-all walks the first num_row rows of the cursor and collects every
                        // _id, then rewinds the cursor. Unchecking clears the whole selection.
                        // notifyDataSetChanged rebinds the rows so each checkbox matches
                        // checkedItems.
                        if (selectAllCheckbox.isChecked()) {

                            selectAllCheckbox.setChecked(true);
                            cursor.moveToFirst();
                            checkedItems.clear();
                            for (int i = 0; i < num_row; i++) {
                                long id;

                                id = cursor.getLong(cursor
                                        .getColumnIndex(android.provider.CallLog.Calls._ID));

                                checkedItems.add(id);

                                cursor.moveToNext();
                            }
                            cursor.moveToFirst();

                        } else {
                            selectAllCheckbox.setChecked(false);
                            checkedItems.clear();
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                });

        // The list is created here, before the adapter can bind any row, because loadRowData and
        // the listeners read it.
        checkedItems = new ArrayList<Long>();

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AccessNumberHistoryFragment.savedInstanceState = savedInstanceState;
        // initViewElements uses the layout inflated in onCreateView, so it has to run after that
        // call.
        initViewElements();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        aItem.getItemId();
        return super.onContextItemSelected(aItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    CallLogAdapter mAdapter;
    String mCurFilter;

    public void initViewElements() {

        handler = new Handler();
        callog = (ListView) layout.findViewById(R.id.list_call_logs);
        mAdapter = new CallLogAdapter(null);
        callog.setAdapter(mAdapter);

        registerForContextMenu(callog);

        displayCallLogs();
    }

    private void displayCallLogs() {
        // initLoader is posted so it runs after onActivityCreated returns, not during it.
        handler.post(new Runnable() {
            public void run() {
                getLoaderManager().initLoader(0, null,
                        AccessNumberHistoryFragment.this);
            }
        });

    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SQLiteCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                // The request grows with count. If the query throws SQLException, the field keeps
                // its previous cursor, and that cursor is returned again.
                try {
                    cursor = DataHelper.getInstance(getContext())
                            .getCallThroughCallLogs(count * NUM_COUNT);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    num_row = cursor.getCount();

                    registerContentObserver(cursor,
                            DataHelper.CALL_LOG_URI);
                }
                return cursor;
            }
        };
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // CursorAdapter.swapCursor puts the new cursor in place without closing the old one.
        mAdapter.swapCursor(data);

        // Example: a first load returning 50 rows moves count to 2. The next load returns 70 rows,
        // which differs from 50, so count moves to 3. A later load also returning 70 sets stop and
        // ends paging. The list is scrolled back only when the row count changed.
        if (num_row != prev_num_row) {
            callog.setSelectionFromTop(selection, view_y);
            prev_num_row = num_row;
            count = count + 1;
            stop = false;

        } else {
            stop = true;
        }

    }

    public void onLoaderReset(Loader<Cursor> loader) {

        mAdapter.swapCursor(null);
    }

    private void updateNumber(String number) {
        // Requires the hosting activity to have a parent that is a RootActivity. Otherwise the
        // cast or the call fails.
        RootActivity parent = (RootActivity) getActivity().getParent();
        parent.updateNumber(number);
    }

    public void onClick(View arg0) {
        int id = arg0.getId();
        switch (id) {

            case R.id.take_action:
                String checkedString = "";

                // Joins the checked ids with commas, so [3, 7, 9] becomes "3,7,9".
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedString.length() == 0) {
                        checkedString += String.valueOf(checkedItems.get(i));
                    } else {
                        checkedString += "," + String.valueOf(checkedItems.get(i));
                    }
                }




                // After the join, take_action hides the select-all header, unchecks it and leaves
                // selection mode.
                SelectAllHeader.setVisibility(View.GONE);
                selectAllCheckbox.setChecked(false);

                mAdapter.notifyDataSetChanged();
                removeAllCheckboxes();


                break;

        }

    }

    /**
     * Toggles selection mode. It is entered only when the current cursor has rows, and it switches
     * the delete_call_log button to the delete icon. A second call leaves the mode.
     */
    public void viewAllCheckboxes() {
        if (!viewAllCheckboxesAccessNumber) {

            if (cursor.getCount() != 0) {
                viewAllCheckboxesAccessNumber = true;

                SelectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckbox.setChecked(false);

                getActivity().findViewById(R.id.delete_call_log)
                        .setBackgroundResource(
                                android.R.drawable.ic_delete);
                mAdapter.notifyDataSetChanged();
            }

        } else {
            removeAllCheckboxes();

        }

    }

    /**
     * Does nothing outside selection mode. checkedItems is not cleared here, so ids checked
     * earlier are still set when the mode is entered again.
     */
    public void removeAllCheckboxes() {
        if (viewAllCheckboxesAccessNumber) {

            viewAllCheckboxesAccessNumber = false;

            SelectAllHeader.setVisibility(View.GONE);

            getActivity().findViewById(R.id.delete_call_log)
                    .setBackgroundResource(
                            android.R.drawable.ic_menu_delete);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume returns the list to normal mode with checkboxes hidden.
        removeAllCheckboxes();
    }
}
