/*
 * Shows recorded call-log rows from DataHelper in a ListView through a loader and a CursorAdapter,
 * with a header above the first row of each day, a contact name and photo per number, and a
 * checkbox edit mode for deleting several rows and their files at once. onCreateView inflates the
 * layout and wires the select-all and take_action controls, then onActivityCreated runs
 * initViewElements, which attaches an empty adapter and posts initLoader. Each load replaces the
 * shared cursor and num_row in onLoadFinished. Binding the last row restarts the loader while the
 * row count keeps changing. checkedItems, cursor and viewAllCheckboxesAllHistory are shared by the
 * list, the select-all box and the delete button, so onCreateView must have run before any of them
 * is used.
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
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RecordedCallFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * List of call rows, looked up from layout in initViewElements; loadRowData also reads its
     * scroll position.
     */
    private ListView callog = null;
    /**
     * Created in initViewElements on the main thread; every posted Runnable in this class runs
     * through it.
     */
    private Handler handler = null;
    String mCurFilter;
    /**
     * First visible position and its top offset, sampled on each bind and restored in
     * onLoadFinished when a reload changes the row count.
     */
    private int selection = 0;
    /**
     * Incremented once for each load whose row count differs from the previous one.
     */
    private int count = 1;
    private final int NUM_COUNT = 50;
    /**
     * Row count of the latest load; select-all walks this many rows and loadRowData treats
     * position num_row - 1 as the last row.
     */
    private int num_row = 0;
    private int prev_num_row = 0;
    private int view_y = 0;
    /**
     * Set when a load returns the same count as the one before, which stops loadRowData from
     * restarting the loader again.
     */
    private boolean stop = false;
    /**
     * Ids of the checked rows. It is filled by select-all or by single checkboxes, read when rows
     * are bound and when take_action deletes them, and emptied when edit mode ends.
     */
    private ArrayList<Long> checkedItems = null;
    private boolean selectAll = false;
    /**
     * Latest loaded cursor, also used as the fallback result of loadInBackground when the query
     * throws.
     */
    private Cursor cursor = null;
    private LinearLayout SelectAllHeader;
    CallLogAdapter mAdapter;
    /**
     * Static, so it is shared by all instances of this fragment; newView passes it to
     * getLayoutInflater.
     */
    private static Bundle savedInstanceState;
    /**
     * Edit mode flag: when true every row shows its checkbox and the select-all header is in use.
     */
    private boolean viewAllCheckboxesAllHistory = false;
    private ViewGroup layout = null;
    private CheckBox selectAllCheckbox;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept so the adapter's newView can ask for a layout inflater with the same bundle.
        RecordedCallFragment.savedInstanceState = savedInstanceState;

        // Stored in a field because initViewElements looks up the list in this view later.
        layout = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);
        ((Button) layout.findViewById(R.id.take_action))
                .setOnClickListener(this);
        SelectAllHeader = (LinearLayout) layout
                .findViewById(R.id.select_all_header);
        selectAllCheckbox = (CheckBox) layout
                .findViewById(R.id.edit_option_select_all);
        // Select-all needs a loaded cursor, because the click handler dereferences cursor.
        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking walks num_row rows from the first, collecting each _id; for rows with
                // ids 7, 8, 9 checkedItems becomes [7, 8, 9]. The cursor is moved back to the
                // first row afterwards.
                if (selectAllCheckbox.isChecked()) {
                    selectAllCheckbox.setChecked(true);
                    cursor.moveToFirst();
                    checkedItems.clear();
                    for (int l = 0; l < num_row; l++) {
                        checkedItems
                                .add(cursor.getLong(cursor
                                        .getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();

                } else {
                    selectAllCheckbox.setChecked(false);
                    checkedItems.clear();
                }
                // Rebinds visible rows so their checkboxes follow checkedItems.
                mAdapter.notifyDataSetChanged();
            }
        });
        // Created after the listener is set, which is fine because the listener only reads it on a
        // click.
        checkedItems = new ArrayList<Long>();
        return layout;
    }

    /**
     * initViewElements needs layout, so it must run after onCreateView.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecordedCallFragment.savedInstanceState = savedInstanceState;
        initViewElements();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_edit_options, menu);

    }

    /**
     * Deletes only the database row of the long-pressed item, passing its single id in the same
     * delimited form that the bulk delete uses.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_item:
                AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo) item
                                .getMenuInfo();
                if (info != null) {
                    DataHelper.getInstance(getActivity())
                            .deleteCallLogByDelimitedIDs("" + info.id);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The adapter starts with a null cursor; rows appear once onLoadFinished swaps in data.
     */
    public void initViewElements() {
        handler = new Handler();

        callog = (ListView) layout.findViewById(R.id.list_call_logs);
        mAdapter = new CallLogAdapter(null);
        callog.setAdapter(mAdapter);

        registerForContextMenu(callog);

        displayContacts();
    }

    private void displayContacts() {
        // Posted, so initLoader runs after the current main-thread work; id 0 is the same id that
        // loadRowData restarts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getLoaderManager().initLoader(0, null, RecordedCallFragment.this);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        SQLiteCursorLoader mCursorLoader = new SQLiteCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {

                // Starts from the shared cursor so that a failed query still returns the previous
                // result.
                Cursor c = cursor;
                try {
                    // Runs on the loader's background thread. The shared fields are set in
                    // onLoadFinished on the main thread. On SQLException the cursor from the
                    // previous load is returned again.
                    c = DataHelper.getInstance(getContext()).getRecordedCallLogs();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (c != null) {

                    // Fills the row count here so the main thread reads the cached value.
                    c.getCount();

                    // Observes DataHelper.CALL_LOG_URI so that changes there make the loader
                    // reload.
                    registerContentObserver(c, DataHelper.CALL_LOG_URI);
                }
                return c;
            }
        };

        return mCursorLoader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        cursor = data;
        // Row count of this load. loadRowData compares positions against it, and the check
        // below compares it with the previous load's count.
        num_row = data.getCount();

        // A closed cursor is not given to the adapter; num_row has still been updated from it.
        if (!cursor.isClosed()) {
            mAdapter.swapCursor(data);
        }

        // For example, a first load of 20 rows against prev_num_row 0 restores scroll and clears
        // stop, so binding row 19 restarts the loader. If that load also returns 20, stop becomes
        // true and the next bind of row 19 does not restart it.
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
        // Drops the adapter's reference before the loader releases its cursor.
        mAdapter.swapCursor(null);
    }

    private void updateNumber(String number) {
        ((RootActivity) getActivity().getParent()).updateNumber(number);
    }

    /**
     * Caches names and photos per number for the adapter's lifetime. Null results are cached too,
     * because the checks use containsKey, so a number without a contact is looked up once.
     */
    private class CallLogAdapter extends CursorAdapter {
        private HashMap<String, String> nameCache = new HashMap<String, String>();
        private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

        public CallLogAdapter(Cursor c) {
            super(getActivity(), c, false);
        }

        @Override
        public View newView(Context context, final Cursor cursor,
                            ViewGroup parent) {
            // Inflates a row and keeps its child views in a ViewHolder tag. viewType set here is
            // recomputed in bindView because rows are recycled.
            final ViewHolder holder = new RecordedCallFragment.ViewHolder();
            LayoutInflater mInflater = getLayoutInflater(savedInstanceState);
            View v = mInflater.inflate(R.layout.calllog_items, null);

            holder.check = (CheckBox) v.findViewById(R.id.item_select);
            holder.content = (LinearLayout) v.findViewById(R.id.log_item);
            holder.viewType = isHeader(cursor);
            holder.header = (TextView) v.findViewById(R.id.header);
            holder.name = (TextView) v.findViewById(R.id.pcl_name);
            holder.type = (ImageView) v.findViewById(R.id.pcl_type);
            holder.number = (TextView) v.findViewById(R.id.pcl_number);
            holder.time = (TextView) v.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) v
                    .findViewById(R.id.contact_image);
            holder.head = (LinearLayout) v.findViewById(R.id.header_spec);
            holder.duration = (TextView) v.findViewById(R.id.pcl_duration);
            v.setTag(holder);
            return v;
        }

        /**
         * Returns true when the row starts a new day compared to the previous row.
         */
        public boolean isHeader(Cursor cursor) {
            // Compares the day string of this row with that of the previous row. At position 0,
            // moveToPosition(-1) fails, previousDateString stays empty and the result is true.
            int currentPosition = cursor.getPosition();

            SimpleDateFormat df = new SimpleDateFormat("dd, MMM yyyy");
            String dateString = df.format(new Date(cursor.getLong(cursor
                    .getColumnIndex("date"))));
            String previousDateString = "";

            if (cursor.moveToPosition(currentPosition - 1)) {
                previousDateString = df.format(new Date(cursor.getLong(cursor
                        .getColumnIndex("date"))));
            }
            // Moves back to the current row, because callers go on reading its columns.
            cursor.moveToPosition(currentPosition);

            // Days are compared as "dd, MMM yyyy" strings, so two times on the same date give
            // false whatever their hours.
            return (previousDateString.equalsIgnoreCase("") || !dateString
                    .equalsIgnoreCase(previousDateString));
        }

        /**
         * Returning false tells the list that some items may be disabled.
         */
        public boolean areAllItemsEnabled() {
            return false;
        }

        public void bindView(View v, Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }

            ViewHolder holder = (ViewHolder) v.getTag();
            // Recomputed on every bind, since a recycled row may now sit at a different position.
            holder.viewType = isHeader(cursor);

            loadRowData(holder, cursor);

        }

        private void loadRowData(final RecordedCallFragment.ViewHolder vh,
                                 final Cursor cursor) {

            // Sampled on every bind so that onLoadFinished can restore the scroll after a reload
            // changes the count.
            selection = callog.getFirstVisiblePosition();
            View v = callog.getChildAt(0);
            view_y = (v == null) ? 0 : v.getTop();

            // Outside edit mode the box is also unchecked so a recycled row shows no leftover
            // tick.
            if (viewAllCheckboxesAllHistory) {
                vh.check.setVisibility(View.VISIBLE);
            } else {
                vh.check.setVisibility(View.GONE);
                vh.check.setChecked(false);
            }

            // Reaching the last row asks for a reload unless the previous reload returned no
            // change in count.
            if (cursor.getPosition() == num_row - 1 && !stop) {
                getLoaderManager().restartLoader(0, null, RecordedCallFragment.this);
            }

            // Header text is the formatted day, replaced by the today or yesterday string when it
            // matches now or now minus 24 hours in the same format.
            if (vh.viewType == true) {
                vh.head.setVisibility(View.VISIBLE);

                SimpleDateFormat df = new SimpleDateFormat("dd, MMM yyyy");
                String headerText = df.format(new java.util.Date(cursor
                        .getLong(cursor.getColumnIndex("date"))));
                if (headerText.equals(df.format(new java.util.Date())))
                    headerText = getString(R.string.today);

                else if (headerText.equals(df.format(new java.util.Date(System
                        .currentTimeMillis() - 1000 * 60 * 60 * 24))))
                    headerText = getString(R.string.yesterday);

                vh.header.setText(headerText);

            } else {
                vh.head.setVisibility(View.GONE);
            }

            final String number = cursor.getString(cursor
                    .getColumnIndex("number"));
            String duration = cursor.getString(cursor
                    .getColumnIndex("duration"));
            int type = cursor.getInt(cursor
                    .getColumnIndex("type"));
            long time = cursor.getLong(cursor
                    .getColumnIndex("date"));
            vh._id = cursor.getLong(cursor
                    .getColumnIndex("_id"));
            final long _id = vh._id;

            // Checked state comes from checkedItems, not from the view, because views are reused
            // for other rows.
            if (checkedItems.contains(vh._id))
                vh.check.setChecked(true);
            else
                vh.check.setChecked(false);
            vh.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(new Date(time)));

            // 1 incoming, 0 outgoing, 2 missed, 3 call-through
            if (type == 1)
                vh.type.setBackgroundResource(R.drawable.incoming);
            else if (type == 0)
                vh.type.setBackgroundResource(R.drawable.outgoing);
            else if (type == 2)
                vh.type.setBackgroundResource(R.drawable.missed);
            else if (type == 3)
                vh.type.setBackgroundResource(R.drawable.outgoing_callthrough);

            // Posted to the main-thread handler, so the lookup runs after binding returns. A null
            // or empty name shows the number in the name field and the unknown string in the
            // number field.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String name;
                    if (!nameCache.containsKey(number)) {
                        name = ContactEngine.getContactNamefromNumber(
                                getActivity(), number);

                        nameCache.put(number, name);
                    } else {
                        name = nameCache.get(number);
                    }

                    if (name != null && !name.equals("")) {
                        vh.name.setText(name);
                        vh.number.setText(number);
                    } else {
                        vh.name.setText(number);
                        vh.number.setText(getString(R.string.unknown));
                    }

                }
            });

            // Same caching as the name; a null photo shows the placeholder image.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    if (!imageCache.containsKey(number)) {
                        bitmap = ContactEngine.loadContactPhoto(
                                getActivity(), number);

                        imageCache.put(number, bitmap);
                    } else {
                        bitmap = imageCache.get(number);
                    }
                    if (bitmap == null) {
                        vh.contactImage
                                .setImageResource(R.drawable.pic_phonebook_no_image);
                    } else {
                        vh.contactImage.setImageBitmap(bitmap);
                    }

                }
            });

            // The duration column is parsed as a long, so a null or non-numeric value throws
            // NumberFormatException.
            vh.duration.setText(Util.getDuration(Long.parseLong(duration))
                    .toString());

            // The captured _id selects which record the details screen opens.
            vh.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), CallDeatialsActivity.class);
                    i.putExtra("call_details_id", _id);
                    startActivity(i);
                }
            });

            // Returns false, leaving the long press unconsumed.
            vh.content.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

            // Finds the holder through the tag of the checkbox's grandparent view, so the box must
            // stay two levels under the row root. Long.valueOf makes remove drop the id rather
            // than treat it as an index. Unchecking any row also clears select-all.
            vh.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    ViewHolder h = (ViewHolder) ((View) buttonView.getParent()
                            .getParent()).getTag();
                    if (checkedItems.contains(h._id) && !isChecked) {
                        checkedItems.remove(Long.valueOf(h._id));
                        if (selectAllCheckbox.isChecked())
                            selectAllCheckbox.setChecked(false);
                    } else if (!checkedItems.contains(h._id) && isChecked) {
                        checkedItems.add(h._id);
                    }
                }
            });
        }
    }

    /**
     * Child views of a row plus its _id, stored as the row's tag.
     */
    static class ViewHolder {
        boolean viewType;
        TextView header;
        TextView time;
        ImageView type;
        String mob_number;
        long _id;
        LinearLayout content;
        TextView name;
        TextView number;
        CheckBox check;
        ImageView contactImage;
        LinearLayout head;
        TextView duration;
    }

    /**
     * take_action joins the checked ids with commas, for example [7, 8, 9] gives "7,8,9". Files
     * are deleted before the rows because getFilePath looks each path up by row id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_action:
                String deleteValues = "";
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (deleteValues.length() == 0)
                        deleteValues = "" + checkedItems.get(i);
                    else
                        deleteValues = deleteValues + "," + checkedItems.get(i);

                }

                if (selectAllCheckbox.isChecked()) {
                    deleteFilesUsingID(checkedItems);
                    DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(deleteValues);
                } else {
                    deleteFilesUsingID(checkedItems);
                    DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(deleteValues);
                }
                // Leaves edit mode. removeAllCheckboxes empties checkedItems.
                SelectAllHeader.setVisibility(View.GONE);
                selectAllCheckbox.setChecked(false);
                mAdapter.notifyDataSetChanged();
                removeAllCheckboxes();
                break;
        }
    }

    /**
     * Toggles edit mode; entering does nothing when the loaded cursor has no rows, and it needs a
     * loaded cursor.
     */
    public void viewAllCheckboxes() {

        if (!viewAllCheckboxesAllHistory) {
            if (cursor.getCount() == 0) {
                return;
            }

            viewAllCheckboxesAllHistory = true;
            SelectAllHeader.setVisibility(View.VISIBLE);
            selectAllCheckbox.setChecked(false);
            getActivity().findViewById(R.id.delete_call_log)
                    .setBackgroundResource(R.drawable.trash_button_selector);
            mAdapter.notifyDataSetChanged();
        } else
            removeAllCheckboxes();
    }

    /**
     * Returns early outside edit mode; otherwise it hides checkboxes and the header and empties
     * checkedItems.
     */
    public void removeAllCheckboxes() {

        if (!viewAllCheckboxesAllHistory) {
            return;
        }

        viewAllCheckboxesAllHistory = false;
        checkedItems.clear();
        SelectAllHeader.setVisibility(View.GONE);
        getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(
                R.drawable.trash_button_selector);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts outside edit mode with nothing checked.
        removeAllCheckboxes();
    }

    /**
     * Looks up one stored path per id and deletes that file. File.delete reports failure by
     * returning false, which is ignored here. Exceptions such as a null path passed to File are
     * only logged, and the loop goes on to the next id.
     */
    public void deleteFilesUsingID(ArrayList<Long> _ids) {
        String file_location = "";
        for (int i = 0; i < _ids.size(); i++) {
            file_location = DataHelper.getInstance(getActivity()).getFilePath(_ids.get(i));
            try {
                File f = new File(file_location);
                f.delete();
            } catch (Exception e) {
                Log.v("RecordedCall", "File Delete Error: " + e.getMessage());
            }
        }

    }

}
