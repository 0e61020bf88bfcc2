/*
 * Shows device contacts that have a phone number, sorted by display name, with a search box and an
 * alphabetical side index. onCreate starts loader 0 before any view exists, onCreateView inflates
 * the layout, and onActivityCreated creates the adapter and wires the views. Each change to the
 * search text restarts the loader, which switches to the contacts filter URI when text is present.
 * onLoadFinished swaps the new cursor into the adapter and rebuilds the side index from it.
 * Touching the side index maps the finger's Y position to an index entry, shows that entry's label
 * in an overlay and scrolls the list to it.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ContactViewFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Caches the row's child views in the row's tag, so that bindView can reach them without a
     * findViewById lookup on every bind.
     */
    static class ViewHolder {
        TextView name;
        ImageView contactImage;
        TextView header;
        LinearLayout content;
        ImageView innani;
        LinearLayout head;
        boolean viewType;
    }

    /**
     * Rebuilt each time onCreateLoader runs; holds the id, display name, lookup key and photo id
     * columns.
     */
    private String[] CONTACTS_SUMMARY_PROJECTION;
    /**
     * Last touch position inside the side index; the touch listener sets it and
     * SideIndexGestureListener.onScroll moves it on, and displayListItem reads only the Y value.
     */
    private static float sideIndexX;
    private static float sideIndexY;
    private static float x;
    private static float y;
    private ViewGroup layout = null;
    private ImageView addContact = null;
    private ListView phonebook = null;
    private TextView scrollChar = null;
    private CustomLinearLayout sideIndex = null;
    private RelativeLayout mainWindow = null;
    private ViewTreeObserver vto = null;
    private EditText search = null;
    private Handler handler = null;
    private static boolean mListShown;
    /**
     * Side index entries from the last loaded cursor; displayListItem reads element 0 of each
     * entry as the label and element 1 as the list position to jump to.
     */
    private ArrayList<java.lang.Object[]> indexList = null;
    private static Context context;
    ContactsAdapter mAdapter;
    private ScrollManager mScrollManager;
    private Bundle savedInstanceState;
    View progressContainer = null;
    public static final int PHONEBOOK_REQUEST = 1001;
    public static String prevFragment = "";
    /**
     * When true, tapping a row adds that contact to favorites instead of opening its details; it
     * is cleared after one such tap and in onPause.
     */
    public static boolean fromFavorite = false;
    /**
     * Tells the pre-draw listener to rebuild the side index on the next frame; it is set in
     * onActivityCreated, onResume and onLoadFinished, and the listener clears it so the rebuild
     * happens once per request.
     */
    public static boolean drawSideIndex = true;
    private GestureDetector sideIndexGestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the application context, not the activity, in a static field; ContactEngine
        // queries and the adapter constructor use it.
        context = inflater.getContext().getApplicationContext();
        layout = (ViewGroup) inflater.inflate(R.layout.phonebook_contacts, null);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // The adapter starts with no cursor; onLoadFinished supplies one through swapCursor.
        mAdapter = new ContactsAdapter(null);
        setListAdapter(mAdapter);
        drawSideIndex = true;
        initViewElements();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Loader id 0 is the same id that onQueryTextChange restarts, so each search replaces this
        // loader's query rather than adding a second one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        drawSideIndex = true;
        // Moving focus to the main window keeps the search field from holding focus, which would
        // bring the keyboard back on resume.
        mainWindow.requestFocus();
        scrollChar.setVisibility(View.INVISIBLE);
        hideKeypad();
    }

    @Override
    public void onPause() {
        super.onPause();
        scrollChar.setVisibility(View.INVISIBLE);
        fromFavorite = false;
        hideKeypad();
    }

    public void initViewElements() {
        handler = new Handler();
        mainWindow = (RelativeLayout) layout.findViewById(R.id.main_window);

        search = (EditText) layout.findViewById(R.id.searchText);
        search.addTextChangedListener(new SearchTextWatcher());
        addContact = (ImageView) layout.findViewById(R.id.add_contact);
        addContact.requestFocus();
        addContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                startActivity(intent);
            }
        });

        scrollChar = (TextView) layout.findViewById(R.id.scroll_text);
        scrollChar.setVisibility(View.INVISIBLE);
        vto = mainWindow.getViewTreeObserver();
        // Runs before every draw but does work only while drawSideIndex is set. It queries the
        // contact names directly with the current search text and reloads the displayed index from
        // that query. indexList is not changed here.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (drawSideIndex) {
                    drawSideIndex = false;
                    Cursor cursor = null;

                    // An empty search box selects the full name cursor; any text selects the
                    // search cursor for that text.
                    if (search.getText().toString().equals("")) {
                        cursor = ContactEngine.getContactNamesCursor(context);
                    } else {
                        cursor = ContactEngine.SearchContactNamesCursor(context, search.getText().toString());
                    }
                    sideIndex.loadSideIndex(sideIndex.createIndex(cursor, Contacts.DISPLAY_NAME));
                    if (cursor != null) {
                        cursor.close();
                    }
                    scrollChar.setVisibility(View.INVISIBLE);
                    sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                }
                return true;
            }
        });
        phonebook = (ListView) layout.findViewById(android.R.id.list);
        // Returns false after hiding the keyboard, so the list still scrolls and handles clicks
        // for the same touch.
        phonebook.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeypad();
                return false;
            }
        });
        mScrollManager = new ScrollManager(mAdapter);
        phonebook.setOnScrollListener(mScrollManager);


        sideIndex = (CustomLinearLayout) layout.findViewById(R.id.side_index);
        sideIndexGestureDetector = new GestureDetector(context, new SideIndexGestureListener());
        // For each event it stores the coordinates and jumps the list with displayListItem. The
        // pressed background shows on down and move, and the overlay and normal background are
        // restored on up. The result comes from the gesture detector, whose onDown returns true so
        // the side index keeps getting the rest of the gesture.
        sideIndex.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, final MotionEvent event) {
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
                }
                displayListItem();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollChar.setVisibility(View.INVISIBLE);
                    sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                }
                return sideIndexGestureDetector.onTouchEvent(event);
            }
        });
        GestureDetector slideGestureDetector = new GestureDetector(context, new SlideGestureListener());

    }

    /**
     * Reacts only in onTextChanged, passing the box's full current text rather than the changed
     * part.
     */
    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ContactViewFragment.this.onQueryTextChange(search.getText().toString());
        }
    }

    /**
     * Turns empty text into a null filter and restarts the loader only when the filter really
     * changes. For example, typing "a" and then "ab" restarts the loader twice, while a repeated
     * "ab" does nothing. After a loader is created mCurFilter holds "" rather than null, so
     * clearing the box still counts as a change.
     */
    public boolean onQueryTextChange(String newText) {
        // Called when the search text has changed.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Don't do anything if the filter has not changed.
        if (mCurFilter == null && newFilter == null) {
            return true;
        }
        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        getLoaderManager().restartLoader(0, null, this);
        return true;
    }

    String mCurFilter;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Here we only support showing just contact with phone numbers.

        // Base Contact Columns
        CONTACTS_SUMMARY_PROJECTION = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_ID,
        };

        // Reads the filter again from the search box, so a loader created again by the
        // LoaderManager still matches the text on screen.
        if (search != null) {
            mCurFilter = search.getText().toString();
        }

        Uri baseUri;
        if (mCurFilter == null || mCurFilter.equals("")) {
            baseUri = ContactsContract.Contacts.CONTENT_URI;
        } else {
            baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                    Uri.encode(mCurFilter));
        }
        final String[] projection = CONTACTS_SUMMARY_PROJECTION;
        // Leaves out contacts with a null or empty display name and those without a phone number;
        // isHeader depends on the previous row's name being non-empty.
        final String selection = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                + Contacts.HAS_PHONE_NUMBER + "=1) AND (" + Contacts.DISPLAY_NAME + " != '' ))";
        // Sorts by the device locale's collation; the side index and header logic are built on
        // this order.
        final String order = Contacts.DISPLAY_NAME
                + " COLLATE LOCALIZED ASC";

        return new CursorLoader(getActivity(), baseUri,
                projection, selection, null, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursor, so swapCursor is used and the old cursor is not closed here.
        mAdapter.swapCursor(cursor);
        drawSideIndex = true;
        // The index is built from the same cursor the adapter shows, so the positions stored in
        // the entries line up with the list rows.
        indexList = sideIndex.createIndex(cursor, Contacts.DISPLAY_NAME);
        sideIndex.loadSideIndex(indexList);
        scrollChar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clear the data in the adapter.
        mAdapter.swapCursor(null);
    }

    public void setListShown(boolean shown, boolean animate) {
        // mListShown is static, so the check compares against the last state set by any instance;
        // a repeated call with the same value does nothing.
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            // Cross-fades the progress view and the list in opposite directions before the
            // visibility changes.
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                phonebook.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            progressContainer.setVisibility(View.GONE);
            phonebook.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                phonebook.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            }
            progressContainer.setVisibility(View.VISIBLE);
            phonebook.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    private void switchToFavorite() {
        ((PhoneBookFragmentActivity) getActivity()).selectPage(1);
    }

    private class ContactsAdapter extends CursorAdapter {
        private HashMap<Long, Bitmap> imageCache = new HashMap<>();
        public ContactsAdapter(Cursor cursor) {
            // Passes false so the adapter does not requery by itself; the loader supplies new
            // cursors.
            super(context, cursor, false);
        }

        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returns true when a row starts a new letter group, then moves the cursor back to where
         * it was. The first row has no previous row, so it is always a header. "Bob" after "Adam"
         * gives B against A and returns true, and "Anna" after "Adam" returns false. A name whose
         * first character is not a letter, such as "9Lives", returns false whatever comes before
         * it.
         */
        public boolean isHeader(Cursor cursor) {
            int currentPos = cursor.getPosition();
            String currentContactName = cursor.getString(
                    cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            String previousContactName = "";

            if (cursor.moveToPosition(currentPos - 1)) {
                previousContactName = cursor.getString(
                        cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            }
            // Putting the cursor back is needed because the caller keeps reading the current row
            // after this check.
            cursor.moveToPosition(currentPos);
            if (previousContactName.equalsIgnoreCase("")) {
                return true;
            } else {
                if (Character.isLetter(
                        currentContactName.toUpperCase(Locale.ENGLISH).charAt(0))) {
                    if (currentContactName.toUpperCase(Locale.ENGLISH).substring(0, 1)
                            .equalsIgnoreCase(
                                    previousContactName.toUpperCase(Locale.ENGLISH).substring(
                                            0,
                                            1))) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }

        private void loadRowData(final ViewHolder mHolder, final Cursor cursor) {
            final String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            // The letter header section is always hidden here, so rows show no group headers.
            mHolder.head.setVisibility(View.GONE);
            mHolder.name.setText(name);
            // The name and id are captured as finals because the cursor will point at another row
            // by the time the click runs.
            final long _id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
            mHolder.content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("saugatha-test", "ContactViewFragment name " + name);
                    Log.i("saugatha-test", "ContactViewFragment _id " + _id);
                    // Pick mode comes first: details open for a result so that onActivityResult
                    // can return the chosen number. Favorite mode comes next, and ordinary
                    // browsing opens details last.
                    if (PhoneBookFragmentActivity.forContactPick) {
                        Intent intent = new Intent(context, ShowDetailsActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("_id", _id);
                        ContactViewFragment.this.startActivityForResult(intent, PHONEBOOK_REQUEST);
                    } else if (fromFavorite) {
                        // The contact id is stored as its decimal string, for example "42", before
                        // switching to the favorites page.
                        ShowFavoriteFragment.addToFav("" + _id);
                        switchToFavorite();
                        fromFavorite = false;
                    } else {
                        Intent intent = new Intent(context, ShowDetailsActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("_id", _id);
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A null cursor leaves the recycled row as it was.
            if (cursor == null) {
                return;
            }
            ViewHolder mHolder = (ViewHolder) view.getTag();
            loadRowData(mHolder, cursor);

            // Stores the touch point of the row in the static x and y, and returns false so the
            // row's click handling still runs.
            view.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, final MotionEvent event) {
                    x = event.getX();
                    y = event.getY();
                    return false;
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are inflated without a parent, so the list supplies the layout parameters.
            View v = getLayoutInflater(savedInstanceState).inflate(
                    R.layout.phonebook_contact_row, null);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) v.findViewById(R.id.tvName);
            holder.innani = (ImageView) v.findViewById(R.id.callfree);
            holder.contactImage = (ImageView) v
                    .findViewById(R.id.contact_image);
            holder.header = (TextView) v.findViewById(R.id.header);
            holder.content = (LinearLayout) v.findViewById(com.hbb20.R.id.content);
            holder.head = (LinearLayout) v.findViewById(R.id.head);
            v.setTag(holder);
            return v;
        }
    }

    /**
     * Follows a drag on the side index and keeps the list jumping as the finger moves.
     */
    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting them moves the stored point to where the finger is now.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;
            // Negative coordinates mean the finger has gone above or to the left of the index, so
            // no jump is made.
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }
            if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
                scrollChar.setVisibility(View.INVISIBLE);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Returning true claims the down event; without it the detector would not report the
         * scrolls that follow.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    class SlideGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Moves the stored row touch point along with the drag, the same way the side index
            // listener does.
            x = x - distanceX;
            y = y - distanceY;
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Divides the index height evenly among the entries. For example, a height of 260 with 26
     * entries gives 10 per entry, so a touch at Y 47 gives 4.7 and selects entry 4. Results
     * outside the valid range are clamped to the first or last entry.
     */
    public void displayListItem() {

        // With no entries there is nothing to jump to, and skipping also avoids a division by
        // zero.
        if (indexList.size() <= 0) {
            return;
        } else {
            double sideIndexHeight = sideIndex.getHeight();

            double maxIndexItemHeight = sideIndexHeight / indexList.size();
            double sectionItem = sideIndexY / maxIndexItemHeight;

            int itemPosition = (int) sectionItem;

            if (itemPosition >= indexList.size()) {
                itemPosition = indexList.size() - 1;
                Log.d("itemPosition converted", "" + itemPosition);
            } else if (itemPosition < 0) {
                itemPosition = 0;
                Log.d("itemPosition converted", "" + itemPosition);
            }
            Log.d("Index Item Position", "" + itemPosition);
            final Object[] indexItem = indexList.get(itemPosition);

            final String ch = (String) indexItem[0];
            scrollChar.setVisibility(View.VISIBLE);
            // The label text is posted to the handler and is set after the current event finishes;
            // the overlay becomes visible at once.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollChar.setText(ch);
                }
            });

            // The position is read through toString, so the stored value can be any object whose
            // text is an integer.
            int listPosition = Integer.parseInt(indexItem[1].toString());

            if (listPosition < 0) {
                listPosition = 0;
            }
            // setSelection jumps straight to the row without a smooth scroll animation.
            getListView().setSelection(listPosition);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is received but not handled.
        if (requestCode == 100) {

        } else {
            if (requestCode == PHONEBOOK_REQUEST) {
                // A cancelled or failed pick leaves pick mode on and the activity open.
                if (resultCode == Activity.RESULT_OK) {
                    Log.i("saugatha-contact-pick", "[ContactViewFragment] onActivityResult " +
                            "RESULT_OK"
                    );
                    // Passes the number chosen on the details screen, under the same "result" key,
                    // on to whoever started the hosting activity, then ends pick mode and closes
                    // that activity.
                    String selectedNumber = data.getStringExtra("result");
                    Log.d("SelectedNumber", "onActivityResult: " + selectedNumber);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", selectedNumber);
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    PhoneBookFragmentActivity.forContactPick = false;
                    getActivity().finish();
                }
            }
        }
    }

    private void hideKeypad() {
        // The check skips the work when the fragment is not attached, for example when a
        // visibility hint arrives before attach.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is closed by using the search field's window token, so this works
            // wherever focus is in the window.
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The setUserVisibleHint callback comes from a pager page change, so swiping to another
        // page also closes the keyboard.
        if (!isVisibleToUser)  // If we are becoming invisible, then...
        {
            hideKeypad();
        }
    }
}
