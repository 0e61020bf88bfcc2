/*
 * Lists the contacts returned by ContactEngine.getAllFavourite, loaded on a background thread
 * through a LoaderManager loader whose cursor is swapped into a CursorAdapter. Each row shows the
 * contact's name and a photo cached by lookup key. The photo is replaced by a placeholder while
 * the list flings. A delete icon, shown only in delete mode, clears the contact's starred flag.
 * Tapping a row opens ShowDetailsActivity, and in contact-pick mode the picked value is passed
 * back through this fragment's activity result. When a fragment occupies the showdetails_fragment
 * container, the list keeps one checked row, which is saved and restored across recreation.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowFavoriteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final int SHOW_FAVOURITE_FRAG_ID = 2;
    /**
     * Request code for the details screen opened in pick mode; onActivityResult forwards only
     * results that carry this code.
     */
    public static final int PHONEBOOK_REQUEST = 1001;
    /**
     * Static so the static addToFav can reach a content resolver; it is set in onCreateView, and
     * before that addToFav's update fails inside its try and is only printed.
     */
    private static Context context;
    private static final String SELECTED_ITEM_POS = "selectedItem";
    private ViewGroup layout = null;
    /**
     * Kept from onCreate so onLoadFinished, which runs later, can restore the checked row, and so
     * newView can pass it to getLayoutInflater.
     */
    private Bundle savedInstanceState = null;
    private FavouriteAdapter mAdapter = null;
    private ListView favourite = null;
    private OnContactClickedListener mListener;
    private ScrollManager mScrollManager;
    /**
     * When true, bindView shows each row's delete icon; onResume sets it back to false.
     */
    private boolean showFavoriteDeleteOption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is stored rather than the activity, so the static field does not
        // keep an activity alive.
        context = inflater.getContext().getApplicationContext();
        layout = (ViewGroup) inflater.inflate(R.layout.phonebook_show_favorite_test, container, false);
        favourite = (ListView) layout.findViewById(R.id.favorite);
        // The adapter starts without a cursor; rows appear once onLoadFinished swaps in the loaded
        // one.
        mAdapter = new FavouriteAdapter(null);
        // The ScrollManager wraps the adapter and listens to scrolling; bindView reads its scroll
        // state to decide whether to draw photos.
        mScrollManager = new ScrollManager(mAdapter);
        favourite.setOnScrollListener(mScrollManager);
        favourite.setAdapter(mAdapter);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        Log.d("ShowFavoriteFragment", "In method onCreate");
        // Starts or reconnects to loader id 0 with this fragment as its callbacks; onLoadFinished
        // writes into the list and adapter created in onCreateView.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list keeps a checked row only when a fragment sits in the showdetails_fragment
        // container; onLoadFinished and onSaveInstanceState apply the same check.
        if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null){
            favourite.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
        // make sure the parent Fragment implements the OnContactClickedListener
        try{
            // The listener comes from the parent fragment, not the activity; a parent that does
            // not implement the interface fails here with a message naming it.
            mListener = (OnContactClickedListener) getParentFragment();
        }catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement OnContactClickedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ShowFavoriteFragment", "In method onResume");
        // Delete mode is switched off on every resume, and the rows are rebound so their delete
        // icons hide.
        showFavoriteDeleteOption = false;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("ShowFavoriteFragment", "In method onPause");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SQLiteCursorLoader(getActivity()) {

            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    // A SQLException is printed and null is returned, and swapCursor treats null
                    // as an empty list.
                    cursor = ContactEngine.getAllFavourite(getContext());
                } catch (SQLException se) {
                    se.printStackTrace();
                }

                if (cursor != null) {
                    // Calling getCount makes the cursor run its query here on the background
                    // thread, before the cursor reaches the main thread.
                    cursor.getCount();
                }

                return cursor;
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            // The checked row is restored only when no row is checked yet and saved state exists.
            // For example, after recreation with row 3 saved, row 3 is checked again.
            if (data != null && data.isBeforeFirst()) {
                if (favourite.getCheckedItemPosition() == ListView.INVALID_POSITION
                        && savedInstanceState != null) {
                    favourite.setItemChecked(savedInstanceState.getInt(SELECTED_ITEM_POS), true);
                }
                Log.d("BetaTag", "Favourite fragment " + favourite.getCheckedItemPosition());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor so the list no longer reads from data the loader is
        // releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHONEBOOK_REQUEST) {
            // On success, the "result" extra is copied into a new intent, set as this activity's
            // result, and the activity finishes, so the picked value reaches whoever started it.
            if (resultCode == android.app.Activity.RESULT_OK) {
                String result = data.getStringExtra("result");
                Log.d("SelectedNumber", "onActivityResult: " + result);
                Intent intent = new Intent();
                intent.putExtra("result", result);
                // Pick mode is cleared before finishing, so later row taps start
                // ShowDetailsActivity normally.
                PhoneBookFragmentActivity.forContactPick = false;
                getActivity().setResult(android.app.Activity.RESULT_OK,
                        intent);
                getActivity().finish();
            }

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null){
            // When nothing is checked, the saved value is ListView.INVALID_POSITION.
            outState.putInt(SELECTED_ITEM_POS, favourite.getCheckedItemPosition());
        }
    }

    public boolean isContactSelected() {
        return (favourite.getCheckedItemPosition() != ListView.INVALID_POSITION);
    }

    public void deSelectContact() {
        favourite.setItemChecked(favourite.getCheckedItemPosition(), false);
    }

    /**
     * Lets callers check whether onCreateView has run before calling isContactSelected or
     * deSelectContact, both of which dereference favourite.
     */
    public boolean isLisViewNull() {
        return favourite == null;
    }

    /**
     * Sets STARRED to "1" on the Contacts row whose _ID equals rawID, as a one-operation batch.
     * Any exception is printed and swallowed, so the caller gets no failure signal.
     */
    public static void addToFav(String rawID) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(rawID)})
                .withValue(ContactsContract.Contacts.STARRED, "1").build());
        Log.d("Favourite", "Adding");
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Log.d("Status", "Successfull");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeFromFav(String id) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // An update is queued only when ContactEngine reports the id as a favourite; otherwise the
        // batch is applied with no operations.
        if (ContactEngine.isFavourite(getActivity(), "" + id)) {
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                    .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(id)})
                    .withValue(ContactsContract.Contacts.STARRED, "0").build());
            Log.d("Favourite", "Removing");
        }
        try {
            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Log.d("Status", "Successfull");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds the visible rows so their delete icons appear or hide at once.
     */
    public void setShowFavoriteDeleteOption(boolean showFavoriteDeleteOption) {
        if(showFavoriteDeleteOption){
            this.showFavoriteDeleteOption = true;
        }else {
            this.showFavoriteDeleteOption = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    private class FavouriteAdapter extends CursorAdapter {
        /**
         * Photos are keyed by lookup key, and null results are stored too, so a contact with no
         * photo is not looked up again. Entries stay for the adapter's lifetime.
         */
        private HashMap<String, Bitmap> imageCache = null;

        public FavouriteAdapter(Cursor c) {
            // The true flag asks CursorAdapter to requery its cursor when the underlying content
            // changes.
            super(getActivity(), c, true);
            imageCache = new HashMap<>();
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Columns are looked up by the Phone constant names, so the cursor from
            // getAllFavourite must provide DISPLAY_NAME, LOOKUP_KEY and _ID.
            final String name = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
            final String lookupKey = c.getString(c.getColumnIndex(Phone.LOOKUP_KEY));

            final long _id = c.getLong(c.getColumnIndex(Phone._ID));

            holder.name.setText(name);

            if (showFavoriteDeleteOption) {
                holder.deleteFromFav.setVisibility(View.VISIBLE);
            } else {
                holder.deleteFromFav.setVisibility(View.GONE);
            }

            // The listener is set again on every bind because a recycled row view would otherwise
            // keep the previous contact's _id.
            holder.deleteFromFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromFav(String.valueOf(_id));
                    notifyDataSetChanged();
                }
            });

            Bitmap bitmap = null;
            // The check uses containsKey rather than a null get, so a cached null (no photo) is
            // not fetched again.
            if (!imageCache.containsKey(lookupKey)) {
                bitmap = ContactEngine.loadContactPhotoUsingLookupKey(getActivity(), lookupKey);
                imageCache.put(lookupKey, bitmap);
            } else {
                bitmap = imageCache.get(lookupKey);
            }
            // While the list is flinging, the placeholder is drawn even if a cached bitmap exists;
            // otherwise the bitmap is shown, or the placeholder when there is none.
            if (mScrollManager.getScrollState() != OnScrollListener.SCROLL_STATE_FLING)
                if (bitmap == null) {
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                } else {
                    holder.contactImage.setImageBitmap(bitmap);
                }
            else {
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            }
            c.getPosition();
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("alpha-test", "ShowFavoriteFragment name " + name);
                    Log.i("alpha-test", "ShowFavoriteFragment _id " + _id);
                    // Both branches open ShowDetailsActivity with name and _id. Pick mode calls
                    // startActivityForResult on the fragment, so the answer comes back to this
                    // fragment's onActivityResult.
                    if (PhoneBookFragmentActivity.forContactPick) {

                        Intent intent = null;

                        intent = new Intent(getActivity(),
                                ShowDetailsActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("_id", _id);
                        ShowFavoriteFragment.this.startActivityForResult(intent, PHONEBOOK_REQUEST);

                    } else {
                        Intent intent = null;

                        intent = new Intent(getActivity(),
                                ShowDetailsActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("_id", _id);
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // On API 11 and later the row uses the activated-state background, so the checked row
            // in single-choice mode is drawn highlighted.
            View v = getLayoutInflater(savedInstanceState).inflate(R.layout.phonebook_favorite_contact_row, null);
            // New View is called only when a new Position
            // is introduced to the List View
            // Low number of calls here is actually a good thing
            v.setBackgroundResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                    R.drawable.phonebook_list_background_activated : R.drawable.phonebook_list_background);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) v.findViewById(R.id.tvName);
            holder.inaani = (ImageView) v.findViewById(R.id.callfree);
            holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
            holder.deleteFromFav = (ImageView) v.findViewById(R.id.delete_from_fav);
            // The row layout's header section is hidden for every favourite row.
            View header = v.findViewById(R.id.header);
            header.setVisibility(View.GONE);
            v.setTag(holder);

            return v;
        }
    }

    /**
     * Holds a row's child views in the row's tag, set by newView, so bindView reaches them without
     * findViewById.
     */
    static class ViewHolder {
        ImageView contactImage;
        TextView name;
        ImageView inaani;
        ImageView deleteFromFav;
    }
}
