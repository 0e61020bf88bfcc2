/*
 * An EditText for the dial pad's number, edited in place at the cursor. insertDigit and
 * deleteDigit both first put the selection in order so that start is at most end, even when the
 * user selected backwards.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

public class NumberView extends EditText {

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Digits come from the dial pad's own buttons, so focus does not bring up the soft keyboard.
        setShowSoftInputOnFocus(false);
    }

    /**
     * Inserts the digit at the cursor, or replaces the selection with it, and puts the cursor after it.
     */
    public void insertDigit(String digit) {
        Editable text = getText();
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        // A negative selection means no cursor has been placed, so the edit happens at the end of
        // the text.
        if (start < 0) {
            start = end = text.length();
        }
        text.replace(start, end, digit);
        // Example: text 12345 with 2..4 selected and digit 9 gives 1295 with the cursor at 3.
        setSelection(start + digit.length());
    }

    /**
     * Deletes the selection, or the character before the cursor.
     */
    public void deleteDigit() {
        Editable text = getText();
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (start < 0) {
            start = end = text.length();
        }
        // With no selection, the character before the cursor is removed; when the cursor is at 0
        // there is nothing to remove.
        if (start == end) {
            if (start == 0) {
                return;
            }
            start--;
        }
        text.delete(start, end);
        // The cursor stays where the removed text began.
        setSelection(start);
    }
}
