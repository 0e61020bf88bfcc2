/*
 * Keeps an in-memory map from subscriber number to presence state, filled from the subscriber
 * table through a LoaderManager. One process-wide instance acts as the loader callbacks, and each
 * getInstance call attaches it to a loader manager under a fixed id. The loader queries DataHelper
 * on a worker thread and watches SUBSCRIBER_URI. Every delivered cursor rebuilds the map from
 * scratch.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

import java.util.HashMap;
import java.util.Map;

public class SubscriberLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 1001;

    private static SubscriberLoader instance;

    private final Context context;
    // number -> presence state (1 available, 2 busy, 3 away, 4 invisible), reloaded on every change
    // of the subscriber table
    private final Map<String, Integer> presenceStates = new HashMap<String, Integer>();

    private SubscriberLoader(Context context) {
        // The application context is kept so the process-wide instance never holds on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts (or reconnects to) the subscriber loader of the given loader manager, so each new dial
     * pad activity gets the presence of the subscribers loaded and kept up to date.
     */
    public static synchronized SubscriberLoader getInstance(Context context, LoaderManager loaderManager) {
        // Only the first call's context is used; later calls just attach the same instance to
        // their loader manager.
        if (instance == null) {
            instance = new SubscriberLoader(context);
        }
        // initLoader reuses a loader with this id that already exists in that manager and delivers
        // its last data; otherwise it calls onCreateLoader.
        loaderManager.initLoader(LOADER_ID, null, instance);
        return instance;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SQLiteCursorLoader(context) {
            @Override
            public Cursor loadInBackground() {
                Cursor c = null;
                try {
                    // A query failure is only logged and gives a null result, which onLoadFinished
                    // treats as an empty table.
                    c = DataHelper.getInstance(getContext()).getSubsciber();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (c != null) {
                    // getCount runs the query here on the background thread, so the cursor reaches
                    // the UI thread already filled.
                    c.getCount();
                    registerContentObserver(c, DataHelper.SUBSCRIBER_URI);
                }
                return c;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The map is cleared first so that numbers removed from the table disappear. A null,
        // closed or empty cursor leaves the map empty.
        presenceStates.clear();
        if (data == null || data.isClosed() || !data.moveToFirst()) {
            return;
        }
        int number = data.getColumnIndex("number");
        int state = data.getColumnIndex("presencestate");
        do {
            // A number that appears twice keeps the state from its last row.
            presenceStates.put(data.getString(number), data.getInt(state));
        } while (data.moveToNext());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        presenceStates.clear();
    }
}
