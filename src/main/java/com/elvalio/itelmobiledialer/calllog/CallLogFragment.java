/*
 * Shows the app's own call log as a paged, day-grouped list and lets the user select rows for
 * deletion. A loader reads the log from DataHelper in pages of 50 rows. Each time the last row is
 * bound, the loader restarts with a larger limit. Loading stops once a reload returns no new rows.
 * CallLogAdapter binds each row and fills in contact names and photos later on the main thread.
 * The checkedItems list, the shared cursor field and the edit-mode flag connect the select-all
 * header, the row checkboxes and the delete button.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{
	private ListView callog = null;
	private Handler handler = null;
	private int selection = 0;
	/**
	 * Page multiplier: each load asks for NUM_COUNT*count rows, so the first load asks for 50 rows
	 * and the next for 100.
	 */
	private int count = 1;
	private final int NUM_COUNT = 50;
	/**
	 * num_row is the row count of the newest load and prev_num_row the count of the load before
	 * it. Comparing them tells onLoadFinished whether paging added rows.
	 */
	private int num_row = 0,prev_num_row=0;
	/**
	 * selection and view_y hold the first visible position and its top offset, recorded on every
	 * bind. They restore the scroll position after a reload.
	 */
	private int view_y = 0;
	/**
	 * When true, binding the last row no longer restarts the loader.
	 */
	private boolean stop = false;
	/**
	 * Database _id values of the checked rows; the delete button builds its ID list from these.
	 */
	private ArrayList<Long> checkedItems = null;
	private boolean selectAll = false;
	private CheckBox selectAllCheckbox;
	private LinearLayout SelectAllHeader;
    private Cursor cursor = null;
    CallLogAdapter mAdapter;
	String mCurFilter;
	private boolean viewAllCheckboxesCallLog = false;
	private ViewGroup layout = null;
	/**
	 * Kept static so that newView, which has no bundle of its own, can pass one to
	 * getLayoutInflater.
	 */
	private static Bundle savedInstanceState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CallLogFragment.savedInstanceState = savedInstanceState;
		layout = (ViewGroup)inflater.inflate(R.layout.calllog_main, null);
		Button takeAction = (Button)layout.findViewById(R.id.take_action);
		takeAction.setOnClickListener(this);
		
		SelectAllHeader = (LinearLayout)layout.findViewById(R.id.select_all_header);
		selectAllCheckbox = (CheckBox)layout.findViewById(R.id.edit_option_select_all);
		selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				// Checking select-all copies the _id of each loaded row (the first num_row rows)
				// into checkedItems, then rewinds the cursor. The adapter refresh then ticks every
				// visible checkbox from that list.
				if(selectAllCheckbox.isChecked() == true)
				{
					selectAllCheckbox.setChecked(true);
					cursor.moveToFirst();
					checkedItems.clear();
					for (int i = 0; i< num_row; i++)
					{
						long itemID = cursor.getLong(cursor.getColumnIndex("_id"));
						checkedItems.add(itemID);
						
						cursor.moveToNext();
					}
					cursor.moveToFirst();
				}
				else
				{
					selectAllCheckbox.setChecked(false);
					checkedItems.clear();
				}
				
				mAdapter.notifyDataSetChanged();
			}
		});
		checkedItems = new ArrayList<Long>();
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CallLogFragment.savedInstanceState = savedInstanceState;
		initViewElements();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater= getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_edit_options, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_item:	
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        if (info != null) {
	        	// info.id is the row id that CursorAdapter takes from the _id column, so the
	        	// single long-pressed log entry is deleted.
	        	DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs("" + info.id);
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
		
	public void initViewElements(){
		handler = new Handler();
		callog = (ListView)layout.findViewById(R.id.list_call_logs);
        mAdapter = new CallLogAdapter(null);
        callog.setAdapter(mAdapter);
        registerForContextMenu(callog);
        displayCallLogs();
	}
	
	
	private void displayCallLogs(){
		// The initLoader call is posted to the handler, so it runs after the current main-thread
		// message finishes rather than inside onActivityCreated.
		this.handler.post(new Runnable(){

			@Override
			public void run() {
				getLoaderManager().initLoader(0, null, CallLogFragment.this);
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// The background load stores its cursor in the fragment's cursor field and sets num_row.
		// The select-all handler and viewAllCheckboxes read that same cursor later.
		return new SQLiteCursorLoader(getActivity()) {

				@Override
				public Cursor loadInBackground() 
				{
					DataHelper dh = DataHelper.getInstance(getContext());
					try{
						// The limit grows with count, so each reload returns the earlier rows plus
						// one more page. For example, 50, then 100.
						cursor = dh.getVOIPhCallLogs(NUM_COUNT*count);
					}
					catch(SQLException e)
					{
						e.printStackTrace();
					}
					if(cursor != null)
					{
						num_row = cursor.getCount();
						registerContentObserver(cursor, DataHelper.CALL_LOG_URI);
					}
					
					return cursor;
				}
			};
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
	{
		mAdapter.swapCursor(data);
		
		// If the row count changed, the reload brought new rows: the scroll position is restored,
		// the page multiplier goes up and paging stays on. For example, loads of 50 and then 73
		// rows raise count to 3. A third load that again returns 73 sets stop.
		if(num_row != prev_num_row){
			callog.setSelectionFromTop(selection, view_y);
			prev_num_row = num_row;
            count ++;
            stop = false;
		}
		else{
			stop = true;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
	
	private void updateNumber(String number){
		((RootActivity)getActivity().getParent()).updateNumber(number);
	}
		
	static class ViewHolder {
		LinearLayout head;
		TextView header;
        ImageView contactImage;
        TextView time;
        LinearLayout content;
        TextView name;
        TextView number;
        TextView duration;
        ImageView type;
        CheckBox check;
        long _id;
        String mob_number;
        boolean viewType;
    }
	
	private class CallLogAdapter extends CursorAdapter
    {
    	private HashMap<String, String> nameCache;
    	private HashMap<String,Bitmap> imageCache;
    	
		public CallLogAdapter(Cursor c) 
		{
			super(getActivity(), c,false);
            nameCache = new HashMap<String, String>();
            imageCache = new HashMap<String,Bitmap>();
		}
		
		@Override
	    public boolean areAllItemsEnabled() 
		{
	        return false;
	    }

		
		
		/**
		 * A row gets a day header when it is the first row, or when its date, formatted to the
		 * day, differs from the row above. For the first row, moveToPosition(-1) fails and leaves
		 * year1 empty. The cursor is moved back to its original position because the caller keeps
		 * reading the current row.
		 */
		public boolean isHeader(Cursor cursor)
		{
			int position = cursor.getPosition();
			
			SimpleDateFormat format1 = new SimpleDateFormat("dd, MMM yyyy");
			String year = format1.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
			String year1 = "";

			if(cursor.moveToPosition(position - 1)){
				year1 = format1.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
			}
			cursor.moveToPosition(position);
			
			return year1.equalsIgnoreCase("") || (!year.equalsIgnoreCase(year1));
		}

		private void loadRowData(ViewHolder vh,Cursor cursor)
		{
			// The scroll position is recorded on every bind, so onLoadFinished can return the list
			// to where the user was.
			selection = callog.getFirstVisiblePosition();
			View firstChild = callog.getChildAt(0);
			view_y = firstChild == null ? 0 : firstChild.getTop();
				
			
			if(viewAllCheckboxesCallLog)
			{
				vh.check.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.check.setVisibility(View.GONE);
				vh.check.setChecked(false);
			}
			
			// Binding the last loaded row while paging is still on triggers the next, larger load.
			if(cursor.getPosition() == num_row - 1 && !stop) 
			{
                getLoaderManager().restartLoader(0, null, CallLogFragment.this);
            }
			
			if(vh.viewType)
			{
				vh.head.setVisibility(View.VISIBLE);
					
				SimpleDateFormat format1 = new SimpleDateFormat("dd, MMM yyyy");
				String year = format1.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
				String today = format1.format(new Date());
				// Yesterday is whatever day it was exactly 24 hours before now, compared as a
				// formatted day string.
				String yesterday = format1.format(new Date(System.currentTimeMillis()- 1000*60*60*24));
				if(year.equals(today))
					year = getString(R.string.today);//"Today";
				else if(year.equals(yesterday))
					year = getString(R.string.yesterday);//"yesterday";
				vh.header.setText(year);
			}
			else
				vh.head.setVisibility(View.GONE);
				
			String updateNum = cursor.getString(cursor.getColumnIndex("number"));
			final String number1 = updateNum;
			String duration = cursor.getString(cursor.getColumnIndex("duration"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			long dateTime = cursor.getLong(cursor.getColumnIndex("date"));
			vh._id = cursor.getLong(cursor.getColumnIndex("_id"));
			
			if(checkedItems.contains(vh._id))
			{
				vh.check.setChecked(true);
			}
			else
			{
				vh.check.setChecked(false);
			}
				
			vh.time.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(dateTime)));
			
			// 1 = incoming, 0 = outgoing, 2 = missed
			if(type == 1)
			{
				vh.type.setBackgroundResource(android.R.drawable.sym_call_incoming);
			}
			else if(type == 0)
			{
				vh.type.setBackgroundResource(android.R.drawable.sym_call_outgoing);
			}
			else if (type == 2) 
			{
				vh.type.setBackgroundResource(android.R.drawable.sym_call_missed);
			}
			
			
			final String number = updateNum;
			 
			
			// The name lookup is posted to the handler rather than run inline, and results are
			// cached per number. Because containsKey is used, a number with no contact is cached
			// as null and not looked up again. With no name, the number moves to the name line and
			// the number line shows the unknown text.
			handler.post(new Runnable(){
					public void run() {
						String text1;
						if (!nameCache.containsKey(number)) {
							text1 = ContactEngine.getContactNamefromNumber(getActivity(), number);
							nameCache.put(number, text1);
						}
						else {
							text1 = nameCache.get(number);
						}
	                    if(text1 != null && !text1.equals(""))
	                    {
	                    	vh.name.setText(text1);
	                    	vh.number.setText(number1);
	                    }
	                    else
	                    {
	                    	vh.name.setText(number1);
	                    	vh.number.setText(getString(R.string.unknown));
	                    }
					}
				});
				
		
				// The photo uses the same per-number caching; a missing photo falls back to the
				// placeholder image.
				handler.post(new Runnable(){
					public void run() {
						Bitmap bitmap = null;
						if (!imageCache.containsKey(number)) {
							bitmap = ContactEngine.loadContactPhoto(getActivity(), number);
							imageCache.put(number, bitmap);
						}
						else {
							bitmap = imageCache.get(number);
						}
	                    
	                    if(bitmap == null)
	                    	vh.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
	                    else
	                    	vh.contactImage.setImageBitmap(bitmap);
					}
				});
				// The duration column is stored as text and parsed to a long before formatting.
				// Text that is not a number makes parseLong throw.
				vh.duration.setText(Util.getDuration(Long.parseLong(duration)).toString());
				vh.content.setOnClickListener(new View.OnClickListener() 
				{
					
					public void onClick(View v) 
					{
						// When the stored number is the text "unknown", the name line is passed on
						// instead, since it then holds the number string.
						if(number.equalsIgnoreCase("unknown"))
							updateNumber(vh.name.getText().toString());
						else
							updateNumber(number);

					}
				});
				
				vh.content.setOnLongClickListener(new View.OnLongClickListener() 
				{
					@Override
					public boolean onLongClick(View v) 
					{
						return false;
					}
				});
				
			// The holder is found through the checkbox's grandparent's tag, which relies on the
			// checkbox sitting two levels below the row root in calllog_items. Unchecking a row
			// also clears select-all, so the delete button then removes only the listed IDs.
			vh.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
						{
							View view = (View)buttonView.getParent().getParent();
							ViewHolder v = (ViewHolder)view.getTag();
							 
							if(checkedItems.contains(v._id) == true && isChecked == false)
				        	{
				        		checkedItems.remove(v._id);
				        		if(selectAllCheckbox.isChecked()==true)
				        		{
				        			selectAllCheckbox.setChecked(false);
				        		}
				        	}
				        	else if (checkedItems.contains(v._id) ==false && isChecked == true)
				        	{
				        		checkedItems.add(v._id);
				        	}
								
							}
						});
		}


		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{							
			if (cursor == null) {
			      return;
			    }
			
			ViewHolder holder = (ViewHolder) view.getTag();
			
			holder.viewType = isHeader(cursor);
			
			loadRowData(holder,cursor);
		}


		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			ViewHolder holder = new ViewHolder();
			// Each row is built from calllog_items; the holder caches its views so bindView does
			// no lookups.
			LayoutInflater inflater = CallLogFragment.this.getLayoutInflater(CallLogFragment.savedInstanceState);
			View convertView = inflater.inflate(R.layout.calllog_items, null);
			
			holder = new ViewHolder();
				holder.check = (CheckBox)convertView.findViewById(R.id.item_select);
				holder.content = (LinearLayout)convertView.findViewById(R.id.log_item);
				holder.viewType = isHeader(cursor);
				holder.header = (TextView)convertView.findViewById(R.id.header);
				holder.name = (TextView)convertView.findViewById(R.id.pcl_name);
				holder.type = (ImageView)convertView.findViewById(R.id.pcl_type);
				holder.number = (TextView)convertView.findViewById(R.id.pcl_number);
				holder.time = (TextView)convertView.findViewById(R.id.pcl_time);
				holder.contactImage = (ImageView)convertView.findViewById(R.id.contact_image);
				holder.head = (LinearLayout)convertView.findViewById(R.id.header_spec);
				holder.duration = (TextView)convertView.findViewById(R.id.pcl_duration);
			
			convertView.setTag(holder);
			
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.take_action:{
			
			String rows = "";
			
			// Joins the checked IDs with commas. For example, IDs 3, 7 and 9 become "3,7,9".
			for (int count = 0; count< checkedItems.size();count++)
			{
				if (rows.length()==0)
				{
					rows = ""+checkedItems.get(count);
				}
				else
				{
					rows = rows+","+checkedItems.get(count);
				}
			}
			// With select-all ticked, the whole log is deleted rather than the listed IDs.
			if(selectAllCheckbox.isChecked() == true)
			{
				DataHelper.getInstance(getActivity()).deleteAllCallLogs();
			}
			else
			{
				DataHelper.getInstance(getActivity()).deleteCallLogByDelimitedIDs(rows);
			}
			SelectAllHeader.setVisibility(View.GONE);
			selectAllCheckbox.setChecked(false);
			mAdapter.notifyDataSetChanged();
			removeAllCheckboxes();
			break;
		}

		default:
			break;
		}
	}
	
	

	/**
	 * Toggles edit mode. It is entered only when the loaded cursor has rows. It shows the
	 * select-all header and swaps the activity's delete icon, and the adapter refresh then shows
	 * the checkboxes.
	 */
	public void viewAllCheckboxes() {
		if(viewAllCheckboxesCallLog==false)
		{
			if(cursor != null && cursor.getCount()!=0)
			{
				viewAllCheckboxesCallLog = true;
				
				SelectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckbox.setChecked(false);
				getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_delete);
				mAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			removeAllCheckboxes();
		}

	}
	
	/**
	 * Leaves edit mode. The next bind hides the checkboxes and unchecks them.
	 */
	public void removeAllCheckboxes()
	{
		
		if(viewAllCheckboxesCallLog==true)
		{
			viewAllCheckboxesCallLog = false;
			SelectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Returning to the screen always starts outside edit mode.
		removeAllCheckboxes();
	}
}
