/*
 * A progress dialog that back or outside taps cannot cancel; the one-argument constructor shows a
 * default wait message.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.ProgressDialog;
import android.content.Context;

public class BlockDialog extends ProgressDialog {

    public BlockDialog(Context context, String message) {
        super(context);
        setCancelable(false);
        setMessage(message);
    }

    public BlockDialog(Context ctx) {
        this(ctx, "Please Wait...");
    }

}
