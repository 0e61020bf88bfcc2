/*
 * Progress dialog that back press and outside touches cannot dismiss, showing a given message or
 * "Please Wait..." by default.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.app.ProgressDialog;
import android.content.Context;

public class BlockDialog extends ProgressDialog {
	
	public BlockDialog(Context context, String message) {
		super(context);
		setCancelable(false);
		setMessage(message);
	}
	
	public BlockDialog(Context context) {
		this(context, "Please Wait...");
	}

}
