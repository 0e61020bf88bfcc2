/*
 * Shows a searchable list of countries with flags and dialing codes, and returns the picked
 * country name to the calling activity. Names and codes come from the launching intent's extras.
 * When no names are passed, they come from the CountryCodes tables, and in that case flags are
 * looked up one per passed code. A side index built from the same names lets the user tap or drag
 * to jump through the list, with the touched label shown in a floating text view. Typing in the
 * search box swaps in a prefix-filtered adapter and hides the side index. The touch position is
 * kept in static fields that the touch listener and the gesture listener both update before
 * calling displayListItem.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CountrySelectionActivity extends Activity {
	/**
	 * Cleared on the first pre-draw pass so the side index is loaded only once; onCreate sets it
	 * back to true so each new instance loads it again.
	 */
	public static boolean drawSideIndex = true;
	public static final String COUNTRY_NAME_KEY = "CountryName";
	public static final String COUNTRY_CODE_KEY = "CountryCode";

	private CustomLinearLayout sideIndex = null;
	private ViewTreeObserver vto = null;
	private RelativeLayout mainWindow = null;
	/**
	 * Each entry's element 0 is the label shown in scrollChar, and element 1 is parsed as the list
	 * position to jump to.
	 */
	private ArrayList<Object[]> indexList = null;
	private TextView scrollChar = null;
	private EditText inputSearch;
	private ListView countryList;
	/**
	 * Filled only when names come from the intent, with one flag per entry in codes, in the same
	 * order as names.
	 */
	private int[] flags;
	private String[] names;
	private String[] codes;
	/**
	 * Last touch point on the side index, stored by the touch listener and shifted by onScroll
	 * before displayListItem reads the Y value.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	private CountryAdapter adapter;
	private GestureDetector sideIndexGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawSideIndex = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_country_selection);

		mainWindow = (RelativeLayout) findViewById(R.id.main_window);
		sideIndex = (CustomLinearLayout) findViewById(R.id.side_index);
		scrollChar = (TextView) findViewById(R.id.scroll_text);
		inputSearch = (EditText) findViewById(R.id.country_search_edittext);
		countryList = (ListView) findViewById(R.id.country_list);

		// Returning false after hiding the keyboard lets the list still scroll and handle item
		// clicks.
		countryList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				hideKeypad();
				return false;
			}
		});

		// Missing or empty names make every later step fall back to the CountryCodes tables.
		names = getIntent().getStringArrayExtra("country_names");
		codes = getIntent().getStringArrayExtra("country_codes");

		setupCountryAdapter();

		countryList.setAdapter(adapter);

		// Index positions are computed from the same names the adapter shows.
		final String[] indexNames = (names == null || names.length == 0) ? CountryCodes.countryNames : names;
		indexList = sideIndex.createIndex(new ArrayList<String>(Arrays.asList(indexNames)));

		this.vto = this.mainWindow.getViewTreeObserver();
		// Runs before every draw but does work only while drawSideIndex is true, so the index is
		// loaded once, after layout; returning true never cancels the draw.
		this.vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {

				if (CountrySelectionActivity.drawSideIndex) {
					CountrySelectionActivity.drawSideIndex = false;
					sideIndex.loadSideIndex(
							sideIndex.createIndex(new ArrayList<String>(Arrays.asList(indexNames))));

					scrollChar.setVisibility(View.INVISIBLE);
				}
				return true;
			}
		});

		// //////////////////////////////////////////////////////////
		//////////////////////////////////// Setup
		// sideIndex onTouch
		// Listener 
		// //////////////////////////////////////////////////////////

		this.sideIndexGestureDetector = new GestureDetector(CountrySelectionActivity.this,
				new SideIndexGestureListener());

		// Every event, including a single tap, stores its position and jumps the list there;
		// ACTION_UP also hides the floating label.
		this.sideIndex.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				CountrySelectionActivity.sideIndexX = event.getX();
				CountrySelectionActivity.sideIndexY = event.getY();

				if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
				} else if ((event.getAction() == MotionEvent.ACTION_UP)) {

				}

				displayListItem();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					CountrySelectionActivity.this.scrollChar.setVisibility(View.INVISIBLE);
				}

				// Let the gesture detector handle the event as well
				return CountrySelectionActivity.this.sideIndexGestureDetector.onTouchEvent(event);
			}
		});

		// //////////////////////////////////////////////////////////
		// End setting up sideIndex onTouch Listener
		// //////////////////////////////////////////////////////////

		// When an item is clicked return its country name to the caller
		this.countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// send the country name to caller activity
				Intent intent = new Intent();
				// Reads the name from whichever adapter is currently set, so after filtering the
				// position refers to the filtered rows.
				intent.putExtra(COUNTRY_NAME_KEY, (String) countryList.getAdapter().getItem(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The side index stays visible only while the search box is empty, because its
				// positions refer to the unfiltered list.
				int textLength = inputSearch.getText().length();
				if (textLength > 0) {
					sideIndex.setVisibility(View.GONE);
				} else if (textLength == 0) {
					sideIndex.setVisibility(View.VISIBLE);
				}

				ArrayList<String> tempList = new ArrayList<String>();
				ArrayList<Integer> tempFlagList = new ArrayList<Integer>();
				ArrayList<String> tempCodeList = new ArrayList<String>();
				tempList.clear();
				tempFlagList.clear();
				tempCodeList.clear();
				// Names, flags and codes are copied from the same source at the same index, so the
				// three filtered lists stay aligned.
				boolean useTable = names == null || names.length == 0;
				String[] srcNames = useTable ? CountryCodes.countryNames : names;
				int[] srcFlags = useTable ? CountryCodes.countryFlags : flags;
				String[] srcCodes = useTable ? CountryCodes.countryDialingCodes : codes;
				// keep the countries whose name starts with the typed text
				for (int i = 0; i < srcNames.length; i++) {
					// Skips names shorter than the typed text so subSequence stays in range; for
					// example, typing "ca" keeps "Canada" and "Cameroon".
					if (textLength <= srcNames[i].length()) {
						if (inputSearch.getText().toString()
								.equalsIgnoreCase((String) srcNames[i].subSequence(0, textLength))) {
							tempList.add(srcNames[i]);
							tempFlagList.add(srcFlags[i]);
							tempCodeList.add(srcCodes[i]);
						}
					}
				}
				// A fresh adapter is built on every change, from the same arrays the initial
				// adapter uses.
				countryList.setAdapter(new CountryAdapter(tempList, tempFlagList, tempCodeList));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Closes the soft keyboard opened by the search box, using that box's window token.
	 */
	private void hideKeypad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);
	}

	/******************************************************************************************/
	///////////////////////// /////////////Gesture Events/////////////////////////////////////////////// /
	/******************************************************************************************/

	/**
	 * SimpleOnGestureListener
	 */
	private class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {

			// Returning true on down keeps the gesture detector's result true, so the side index
			// keeps receiving the move and up events of the same touch.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// The scroll distances are the previous position minus the current one, so subtracting
			// follows the finger; for example, Y at 100 with distanceY -15 becomes 115.
			CountrySelectionActivity.sideIndexX = CountrySelectionActivity.sideIndexX - distanceX;
			CountrySelectionActivity.sideIndexY = CountrySelectionActivity.sideIndexY - distanceY;

			// A point that has moved above or left of the view does not move the list.
			if (CountrySelectionActivity.sideIndexX >= 0 && CountrySelectionActivity.sideIndexY >= 0) {
				displayListItem();
			}

			if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {

				CountrySelectionActivity.this.scrollChar.setVisibility(View.INVISIBLE);
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * With passed names, flags are built from the passed codes, so codes must have at least as
	 * many entries as names.
	 */
	private void setupCountryAdapter() {
		if (names == null || names.length == 0) {
			adapter = new CountryAdapter(CountryCodes.countryNames, CountryCodes.countryFlags,
					CountryCodes.countryDialingCodes);
		} else {
			flags = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				flags[i] = CountryCodes.getCountryFlagFromCountryDialingCode(codes[i]);
			}

			adapter = new CountryAdapter(names, flags, codes);
		}
	}

	public void displayListItem() {

		// An empty index has nothing to jump to, and the steps below would divide by zero.
		if (this.indexList.size() <= 0) {
			return;
		}

		// The view height is split evenly among the index entries; for example, 520 px over 26
		// entries gives 20 px each, so Y 65 selects entry 3.
		double pixelPerIndex = this.sideIndex.getHeight() / (double) this.indexList.size();
		int itemPosition = (int) (CountrySelectionActivity.sideIndexY / pixelPerIndex);

		// Touches below the last slot or above the first are clamped to the ends.
		if (itemPosition >= this.indexList.size()) {
			itemPosition = this.indexList.size() - 1;
			Log.d("itemPosition converted", "" + itemPosition);
		} else if (itemPosition < 0) {
			itemPosition = 0;
			Log.d("itemPosition converted", "" + itemPosition);
		}

		Log.d("Index Item Position", "" + itemPosition);
		Object[] indexItem = this.indexList.get(itemPosition);
		String indexTextSelected = (String) indexItem[0];

		this.scrollChar.setVisibility(View.VISIBLE);
		this.scrollChar.setText(indexTextSelected);

		int listItemPos = Integer.parseInt(indexItem[1].toString());
		// A negative stored position falls back to the top of the list.
		this.countryList.setSelection(listItemPos >= 0 ? listItemPos : 0);
	}

	private static class ViewHolder {
		public TextView countryNameTextView;

		public TextView countryCodeTextView;

		public ImageView countryFlagImageView;
	}

	/**
	 * Holds parallel arrays in which one position gives a row's name, flag resource and dialing
	 * code.
	 */
	private class CountryAdapter extends BaseAdapter {
		private String[] countryNames;
		private String[] countryDialingCodes;
		private int[] countryImageResources;

		public CountryAdapter(String[] countryNames, int[] countryImageResources, String[] countryDialingCodes) {
			this.countryNames = countryNames;
			this.countryImageResources = countryImageResources;
			this.countryDialingCodes = countryDialingCodes;
		}

		/**
		 * Copies the filtered lists into arrays; the loop runs over the names list, so the other
		 * two lists must be at least as long.
		 */
		public CountryAdapter(ArrayList<String> countryNames, ArrayList<Integer> countryImgResId,
				ArrayList<String> countryDialingCodes) {
			this.countryNames = new String[countryNames.size()];
			this.countryImageResources = new int[countryImgResId.size()];
			this.countryDialingCodes = new String[countryDialingCodes.size()];

			for (int i = 0; i < countryNames.size(); i++) {
				this.countryNames[i] = countryNames.get(i);
				this.countryImageResources[i] = countryImgResId.get(i);
				this.countryDialingCodes[i] = countryDialingCodes.get(i);
			}
		}

		@Override
		public int getCount() {
			// The row count comes from the names array alone.
			return this.countryNames.length;
		}

		@Override
		public String getItem(int position) {
			return this.countryNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated only when there is no recycled view; its child views are
			// cached in a ViewHolder tag so reused rows skip the lookups.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.country_list_row_layout, null);
				ViewHolder holder = new ViewHolder();
				holder.countryNameTextView = (TextView) convertView.findViewById(R.id.country_name_textview);
				holder.countryCodeTextView = (TextView) convertView.findViewById(R.id.country_code_textview);
				holder.countryFlagImageView = (ImageView) convertView.findViewById(R.id.country_flag_imageview);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			String name = this.countryNames[position];
			// Dialing codes are shown in brackets with a plus sign; for example, "44" is shown as
			// "(+44)".
			String code = "(+" + this.countryDialingCodes[position] + ")";
			holder.countryNameTextView.setText(name);
			holder.countryCodeTextView.setText(code);
			int countryImageResId = this.countryImageResources[position];
			holder.countryFlagImageView.setImageResource(countryImageResId);
			return convertView;
		}

	}
}
