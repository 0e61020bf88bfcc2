/*
 * Popup of message actions shown centered over an anchor view. Copy puts
 * ShowSMSDetailsActivity.message_to_copy on the clipboard, and Delete removes the row whose id is
 * ShowSMSDetailsActivity.message_id, so the caller must set both static fields before showing it.
 * Each action shows a toast and dismisses the popup. Copy is hidden on every show when setFileType
 * marked the item as a file, and callers can toggle Delete separately.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class PopupWindow extends android.widget.PopupWindow {

    public Context ctx;
    public TextView lblText;
    public Button btnCopy, btnDelete,btnForward;
    public View popupView;
    public static final int DELETE_FROM_SMS_LOG = 1;
    public static final int DELETE_FROM_MESSAGE_LOG= 2;
    private boolean fromBroadCast;

    public boolean isFile = false ;
    DataHelper dbhelper;
    public PopupWindow(final Context context) {

        super(context);
        ctx = context;
        LayoutInflater inflater = LayoutInflater.from(ctx);
        popupView = inflater.inflate(R.layout.ims_popup_options_layout, null);
        setContentView(popupView);
        dbhelper = DataHelper.getInstance(ctx);

        btnCopy = (Button) popupView.findViewById(R.id.im_popup_me_copy_textview);
        btnDelete = (Button) popupView.findViewById(R.id.im_popup_me_delete_textview);
        btnForward = (Button) popupView.findViewById(R.id.im_popup_me_forward_textview);

        setHeight( LinearLayout.LayoutParams.WRAP_CONTENT );
        setWidth( LinearLayout.LayoutParams.WRAP_CONTENT );
        // With outside touch and focus enabled, a tap outside or the back key dismisses the popup;
        // the non-null background is what lets those dismissals take effect.
        setOutsideTouchable( true );
        setFocusable( true );
        setBackgroundDrawable( new BitmapDrawable() );

        btnCopy.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {

                // Below API 11 only the text-based clipboard exists; newer devices receive a
                // plain-text ClipData instead.
                if (Build.VERSION.SDK_INT < 11) {
                    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(ShowSMSDetailsActivity.message_to_copy);
                } else
                {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", ShowSMSDetailsActivity.message_to_copy);
                    clipboard.setPrimaryClip(clip);
                }

                Toast.makeText(ctx, R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });

        btnDelete.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {

                // Broadcast rows live in the SMS table too: the single message_id is passed, as a
                // string, to the delimited-IDs delete.
                dbhelper.deleteSMSLogsByDelimitedIDs(""+ShowSMSDetailsActivity.message_id);
                Toast.makeText(ctx, R.string.deleted, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });

    }

    /**
     * With CENTER gravity, the offsets shift the popup from the center of the anchor's window.
     */
    public void show(View anchor, int offsetX, int offsetY) {
        showAtLocation(anchor, Gravity.CENTER, offsetX, offsetY);
    }

    public void setFileType (boolean isFile) {
        this.isFile = isFile;
    }

    /**
     * Copy's visibility is reapplied on every show, so a popup reused for a text message after a
     * file shows Copy again.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);

        if (isFile) {
            btnCopy.setVisibility(View.GONE);
        }
        else
            btnCopy.setVisibility(View.VISIBLE);

    }

    public void hideDeleteButton(){
        btnDelete.setVisibility(View.GONE);
    }
    public void showDeleteButton(){
        btnDelete.setVisibility(View.VISIBLE);
    }

    public void setFromBroadCast(boolean fromBroadCast){
        this.fromBroadCast = fromBroadCast;
    }

}
