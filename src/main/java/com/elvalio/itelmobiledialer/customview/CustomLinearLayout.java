/*
 * Builds an alphabetical side index for a list of names and shows it as a vertical strip of
 * letters. createIndex takes the names from a cursor column or from a list, then maps each
 * first-letter label to the row where that label first appears. loadSideIndex turns those entries
 * into equally tall TextViews. The positions it returns are row indexes into the same cursor or
 * list.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * One entry {label, position} per first letter, in the cursor's order, holding the row of the
     * first name with that letter. Names not starting with a letter come under "#". The cursor is
     * left open; its position is not restored.
     */
    public ArrayList<Object[]> createIndex(Cursor cursor, String columnName) {
        ArrayList<String> names = new ArrayList<String>();
        if (cursor != null && !cursor.isClosed()) {
            // columnName must exist in the cursor, because getColumnIndex gives -1 for an unknown
            // column and getString would then fail.
            int column = cursor.getColumnIndex(columnName);
            // A cursor that is null, closed or empty gives an empty list, and so an empty index.
            if (cursor.moveToFirst()) {
                do {
                    names.add(cursor.getString(column));
                } while (cursor.moveToNext());
            }
        }
        return createIndex(names);
    }

    public ArrayList<Object[]> createIndex(ArrayList<String> names) {
        // LinkedHashMap keeps the labels in first-seen order, so the index follows the list's
        // order and is not sorted. Example: [Bob, anna, Alan, 7up] gives B->0, A->1, #->3, because
        // Alan's A is already stored.
        Map<String, Integer> firstRows = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < names.size(); i++) {
            String label = getLabel(names.get(i));
            if (!firstRows.containsKey(label)) {
                firstRows.put(label, i);
            }
        }
        ArrayList<Object[]> index = new ArrayList<Object[]>();
        for (Map.Entry<String, Integer> entry : firstRows.entrySet()) {
            index.add(new Object[]{entry.getKey(), entry.getValue()});
        }
        return index;
    }

    /**
     * Shows one letter per index entry, each in an equal share of the strip's height, so a touch
     * at y falls on entry y / (height / size).
     */
    public void loadSideIndex(ArrayList<Object[]> index) {
        removeAllViews();
        for (Object[] entry : index) {
            TextView letter = new TextView(getContext());
            letter.setText((String) entry[0]);
            letter.setGravity(Gravity.CENTER);
            letter.setTextSize(10);
            // A height of 0 with weight 1 makes every letter take an equal share of the strip,
            // whatever the number of entries.
            addView(letter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    private static String getLabel(String name) {
        if (name == null || name.trim().length() == 0) {
            return "#";
        }
        // Leading spaces are skipped, so " bob" is filed under B.
        char first = name.trim().charAt(0);
        if (!Character.isLetter(first)) {
            return "#";
        }
        // Upper-casing in the default locale puts 'a' and 'A' under one entry.
        return String.valueOf(first).toUpperCase(Locale.getDefault());
    }
}
