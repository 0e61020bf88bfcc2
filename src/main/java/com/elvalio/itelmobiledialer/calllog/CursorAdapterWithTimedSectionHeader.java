/*
 * Base adapter that turns a date-sorted cursor into a list of day headers and rows. The
 * constructor walks the cursor once. For each list position it records whether that position is a
 * header, the label of each header, and how many headers come at or before it. getItemViewType,
 * getCount and getItem then answer from these lists.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.widget.BaseAdapter;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class CursorAdapterWithTimedSectionHeader extends BaseAdapter{

	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SEPARATOR = 1;
	public static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	/**
	 * Header label keyed by list position: Today, Yesterday, or the formatted day.
	 */
	protected HashMap<Integer, String> seperatorData;
	/**
	 * For each list position, the number of headers up to it. Subtracting this from the position
	 * gives the cursor row.
	 */
	protected ArrayList<Integer> upToSeperatorCount;
	private ArrayList<Boolean> isHeader;
	protected Cursor cursor;
	public CursorAdapterWithTimedSectionHeader(Context context,
			Cursor cursor, String sortKey) {
		this.cursor = cursor;

		this.seperatorData = new HashMap<Integer, String>();
		upToSeperatorCount = new ArrayList<Integer>();
		isHeader = new ArrayList<Boolean>();
		
		int dataCount = 0;
		int seperatorCount = 0;
		String year = "";
		SimpleDateFormat format1 = new SimpleDateFormat("dd, MMM yyyy");
		
		if(this.cursor.moveToFirst()){
			do {
				// A header is inserted before the first row of each new day. For example, two rows
				// on one day give a header at position 0 storing 0, then rows at positions 1 and
				// 2, each storing 1. These positions map to cursor rows 0 and 1.
				String date = format1.format(new Date(this.cursor.getLong(this.cursor.getColumnIndex(sortKey))));
				if(!year.equals(date)){
					date = format1.format(new Date(this.cursor.getLong(this.cursor.getColumnIndex(sortKey))));
					if(date.equals(format1.format(new Date())))
						seperatorData.put(seperatorCount, context.getString(R.string.today));
					else if(date.equals(format1.format(new Date(System.currentTimeMillis() - 1000*60*60*24))))
						seperatorData.put(seperatorCount, context.getString(R.string.yesterday));
					else
						seperatorData.put(seperatorCount, date);
					upToSeperatorCount.add(dataCount);
					isHeader.add(true);
					year = date;
					seperatorCount++;
					dataCount++;
				}
				
				upToSeperatorCount.add(dataCount);
				isHeader.add(false);
				
				// seperatorCount rises for headers and rows alike, so it is the next list
				// position, the key for seperatorData.
				seperatorCount++;
			}
			while(this.cursor.moveToNext());
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		return isHeader.get(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return upToSeperatorCount.size();
	}

	@Override
	public Object getItem(int position) {
		// Moves the shared cursor to the data row behind this list position, using the header
		// count stored for it.
		this.cursor.moveToPosition(position - upToSeperatorCount.get(position));
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
