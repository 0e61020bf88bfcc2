/*
 * Abstract list adapter that mixes date header rows into the rows of a cursor whose given column
 * holds millisecond timestamps. Construction or swapCursor walks the cursor once and builds three
 * lookups indexed by list position: isHeader, upToSeperatorCount and seperatorData, which holds
 * the label of each header position. A label is "Today", "Yesterday" or the formatted date.
 * getItem turns a list position into a cursor row by subtracting the headers before it. Subclasses
 * supply getView and read the cursor after calling getItem.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class CursorAdapterWithTimedSectionHeader extends BaseAdapter {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    public static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
    /**
     * Keyed by list position; only header positions have an entry.
     */
    protected HashMap<Integer, String> seperatorData;
    protected Cursor cursor;
    private ArrayList<Boolean> isHeader;
    /**
     * For each list position, the headers before it (for a header) or up to and including it (for
     * a row). Example: two rows today and one yesterday give positions H0, R1, R1, H1, R2.
     */
    protected ArrayList<Integer> upToSeperatorCount;

    public CursorAdapterWithTimedSectionHeader(Cursor cursor, String columnToProcess) {
        super();
        this.cursor = cursor;
        seperatorData = new HashMap<>();
        upToSeperatorCount = new ArrayList<>();
        isHeader = new ArrayList<>();
        String previousHeader = "";
        String presentDate;
        // Days are compared as formatted strings in the default time zone.
        DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
        // 86,400,000 ms; the int product fits below the int limit before it widens to long.
        long oneDay = 1000 * 60 * 60 * 24;
        int seperatorCount = 0;
        int alreadyCounted = 0;

        if (this.cursor != null && this.cursor.moveToFirst()) {
            do {
                presentDate = dateFormat.format(new Date(this.cursor.getLong(this.cursor.getColumnIndex(columnToProcess))));
                // A header is added only when the date differs from the previous row's, so the
                // cursor must be ordered by this column to get one header per day.
                if (!previousHeader.equals(presentDate)) {
                    // Compared with today and with the time exactly 24 hours ago, both formatted
                    // the same way.
                    if (presentDate.equals(dateFormat.format(new Date()))) {
                        seperatorData.put(alreadyCounted, "Today");
                        upToSeperatorCount.add(seperatorCount);
                        isHeader.add(true);
                    } else if (presentDate.equals(dateFormat.format(new Date(System.currentTimeMillis() - oneDay)))) {
                        seperatorData.put(alreadyCounted, "Yesterday");
                        upToSeperatorCount.add(seperatorCount);
                        isHeader.add(true);
                    } else {
                        seperatorData.put(alreadyCounted, presentDate);
                        upToSeperatorCount.add(seperatorCount);
                        isHeader.add(true);
                    }
                    alreadyCounted++;
                    seperatorCount++;
                    previousHeader = presentDate;
                }
                // Every cursor row adds one item position after any header it triggered.
                upToSeperatorCount.add(seperatorCount);
                isHeader.add(false);
                alreadyCounted++;

            } while (this.cursor.moveToNext());
        }
    }

    /**
     * Rebuilds all three lookups with the same walk the constructor uses.
     */
    public void swapCursor(Cursor cursor, String columnToProcess) {
        this.cursor = cursor;
        seperatorData = new HashMap<>();
        upToSeperatorCount = new ArrayList<>();
        isHeader = new ArrayList<>();
        String previousHeader = "";
        String presentDate;
        DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
        long oneDay = 1000 * 60 * 60 * 24;
        int seperatorCount = 0;
        int alreadyCounted = 0;

        if (this.cursor != null && this.cursor.moveToFirst()) {
            do {
                presentDate = dateFormat.format(new Date(this.cursor.getLong(this.cursor.getColumnIndex(columnToProcess))));
                if (!previousHeader.equals(presentDate)) {
                    if (presentDate.equals(dateFormat.format(new Date()))) {
                        seperatorData.put(alreadyCounted, "Today");
                        upToSeperatorCount.add(seperatorCount);
                        isHeader.add(true);
                    } else if (presentDate.equals(dateFormat.format(new Date(System.currentTimeMillis() - oneDay)))) {
                        seperatorData.put(alreadyCounted, "Yesterday");
                        upToSeperatorCount.add(seperatorCount);
                        isHeader.add(true);
                    } else {
                        seperatorData.put(alreadyCounted, presentDate);
                        upToSeperatorCount.add(seperatorCount);
                        isHeader.add(true);
                    }
                    alreadyCounted++;
                    seperatorCount++;
                    previousHeader = presentDate;
                }
                upToSeperatorCount.add(seperatorCount);
                isHeader.add(false);
                alreadyCounted++;

            } while (this.cursor.moveToNext());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader.get(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getCount() {
        // Includes header positions, so it can exceed the cursor's row count.
        return upToSeperatorCount.size();
    }

    @Override
    public Object getItem(int position) {
        // Moves the cursor and returns null; the caller reads the row from the cursor. Example:
        // item position 4 with count 2 goes to row 2, and header position 3 with count 1 goes to
        // row 2, the first row under it.
        if (cursor != null) {
            cursor.moveToPosition(position - upToSeperatorCount.get(position));
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }
}
