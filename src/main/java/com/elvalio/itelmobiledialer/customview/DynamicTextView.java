/*
 * A single-line TextView that shrinks its text to fit its width. The size it has at construction
 * is the upper limit. Whenever the text or the width changes, fitText measures the text at that
 * limit and lowers the size one pixel at a time until the text fits or the size reaches 8sp.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class DynamicTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private float maxTextSize;

    public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This starting size is the ceiling for every later fit; fitText never goes above it.
        maxTextSize = getTextSize();
        setSingleLine(true);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a change of width can change the fit, so a change of height alone is ignored.
        if (w != oldw) {
            fitText(w);
        }
    }

    private void fitText(int width) {
        // onTextChanged also runs from the super constructor, before maxTextSize is set.
        if (maxTextSize == 0 || width <= 0) {
            return;
        }
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        String text = getText().toString();
        // Measuring on a copy of the paint leaves the view's own paint untouched until the final
        // size is chosen.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Example: with a limit of 40px, a text measuring 300px at 40px and 200px of room, width
        // grows roughly with size (300 * s / 40 <= 200), so the loop stops at 26px. It also stops
        // at the 8sp floor even if the text still overflows.
        while (size > minTextSize && paint.measureText(text) > available) {
            size--;
            paint.setTextSize(size);
        }
        // When the size is unchanged, setTextSize is skipped so no layout is requested for
        // nothing.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
