/*
 * A Loader base class that runs a subclass's loadInBackground on a worker thread and owns the
 * Cursor it delivers. It keeps the last cursor and delivers it again on restart, reloads when the
 * observed content changes, and closes each cursor it replaces, discards or resets.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    // Made here, on the thread that creates the loader, because its Handler needs a Looper.
    private final ForceLoadContentObserver mObserver;
    private Cursor mCursor;

    public SQLiteCursorLoader(Context context) {
        super(context);
        mObserver = new ForceLoadContentObserver();
    }

    /**
     * Reloads when uri is notified: ContentResolver.notifyChange(uri, null), as DataHelper does
     * after each write, reaches the cursor, which then forces a new load.
     */
    protected void registerContentObserver(Cursor cursor, Uri uri) {
        try {
            cursor.registerContentObserver(mObserver);
        } catch (IllegalStateException e) {
            // Already registered: loadInBackground returned the cursor of an earlier load again.
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // After a reset no client holds results, so a late cursor is closed at once and nothing is
        // kept.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // The new cursor is stored even while stopped, so onStartLoading can deliver it later.
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one is delivered, so the client never holds
        // a closed cursor in between. A cursor delivered again as itself stays open.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // takeContentChanged is true when the observer fired while the loader was stopped. A
        // missing cursor also starts the first load.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancelling hands any cursor still loading to onCanceled instead of deliverResult.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // A cancelled result is closed unless it is the cursor still kept for display.
        if (cursor != null && cursor != mCursor && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Loading is stopped before the kept cursor is closed, so no running load can deliver into
        // a reset loader.
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
