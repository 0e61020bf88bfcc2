/*
 * Shows one phone contact: its name, a list of its numbers, a favourite star and a header photo.
 * The contact bundle comes from the fragment arguments, from the saved bundle under DATA_KEY, or
 * later from updateView. If there is no bundle, the no-contact layout is shown and no photo is
 * built. Tapping a number row stores its digits in selectedNumber and reveals the call, SMS and
 * IMS buttons, whose clicks become local broadcasts to the dialer GUI. After the first layout, the
 * photo is scaled to the view width and cropped evenly at top and bottom. onScroll and the touch
 * listener share constant, bitmap and croppedBitmap to widen that crop while dragging down and
 * restore it on release.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.PhoneName;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ShowDetailsFragment extends Fragment implements View.OnClickListener, GestureDetector.OnGestureListener {


    /**
     * Step in dp by which each downward onScroll event lowers the crop offset. For example, 3 dp
     * at 480 dpi converts to 9 px.
     */
    private static final float CONSTANT_DECREMENT = 3.0f;


    /**
     * Key used by onSaveInstanceState to store the contact bundle and by onCreateView to read it
     * back when there are no arguments.
     */
    private final static String DATA_KEY = "dataKey";

    private TextView mDisplayName;

    private ImageButton favorite = null;
    private GestureDetector mDetector;
    private ListView phones;
    private String name = null;
    private Long _id = null;
    /**
     * Digits of the number row last tapped. It starts empty, so a button click before any row tap
     * broadcasts an empty string.
     */
    private String selectedNumber = "";
    private LinearLayout showOptionsLayout = null;
    private LinearLayout showDetailsLayout;
    private ImageButton callButton = null;
    private ImageButton smsButton = null;
    private ImageButton imsButton = null;
    private ImageView contactImgView;
    /**
     * Width of the fragment's root view in pixels, set by the first global-layout callback;
     * setContactPicture scales the photo to this width.
     */
    private float screenWidth;
    /**
     * Full scaled photo; every crop in onScroll and setContactPicture is cut from it.
     */
    private Bitmap bitmap = null;
    /**
     * Set by onScroll and cleared on ACTION_UP, so the resting crop is restored only after an
     * actual drag.
     */
    private boolean isScrolling = false;
    /**
     * Scaled photo height in pixels, kept so the touch listener can recompute the resting offset.
     */
    private float height;
    /**
     * Rows cut off both the top and the bottom of bitmap, so the shown height is bitmap height
     * minus twice this value.
     */
    private int constant;
    /**
     * Resting crop, shown whenever no drag is in progress.
     */
    private Bitmap croppedBitmap = null;
    /**
     * Contact bundle currently shown; it is re-saved so the same contact comes back after
     * recreation.
     */
    private Bundle data;
    private View mLayout;
    private View mNoContactSelectedLayout;

    /**
     * Height in dp that the resting crop keeps; it is converted to pixels wherever it is used.
     */
    private static final int minimumImageHeight = 160;
    private static final String tag = "ShowDetailsActivity";
    /**
     * Handler bound to the main looper, so setBalance and setRegistrationButton may be called from
     * other threads.
     */
    private Handler handler;
    public static final int KEY_CODE = 100;

    @Override
    public void onStart() {
        super.onStart();


    }

    /**
     * Handle Dialpad Click Result
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
        }
    };

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mLayout = inflater.inflate(R.layout.phonebook_show_details, container, false);

        Log.d("Mkhan", "Constant decrement " + convertDpToPixel(CONSTANT_DECREMENT, getActivity()));

        // Arguments win over saved state; saved state only supplies the bundle that
        // onSaveInstanceState stored.
        Bundle b = null;
        if (getArguments() != null) {
            b = getArguments();
        } else if (savedInstanceState != null) {
            b = savedInstanceState.getBundle(DATA_KEY);
        }

        // True when neither source gave a bundle. In that case name and _id stay null, the picture
        // is skipped and the no-contact layout is shown.
        boolean isProgrammaticallyLaunched = isBundleNull(b);
        if (!isProgrammaticallyLaunched) {
            data = b;
            name = data.getString("name");
            // Falls back to -1 when the bundle has no "_id".
            _id = data.getLong("_id", -1);
        }
        handler = new Handler(getActivity().getMainLooper());
        showOptionsLayout = (LinearLayout) mLayout.findViewById(R.id.show_options_layout);
        callButton = (ImageButton) showOptionsLayout.findViewById(R.id.call_button);
        callButton.setOnClickListener(this);
        smsButton = (ImageButton) showOptionsLayout.findViewById(R.id.sms_button);
        smsButton.setOnClickListener(this);
        imsButton = (ImageButton) showOptionsLayout.findViewById(R.id.ims_button);
        imsButton.setOnClickListener(this);
        // Hidden until a number row is tapped, and hidden again after any option click.
        showOptionsLayout.setVisibility(View.GONE);
        showDetailsLayout = (LinearLayout) mLayout.findViewById(R.id.show_details);
        mNoContactSelectedLayout = mLayout.findViewById(R.id.no_contact_selected);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        mDisplayName = (TextView) mLayout.findViewById(R.id.display_name);
        phones = (ListView) mLayout.findViewById(R.id.phoneno);
        favorite = (ImageButton) mLayout.findViewById(R.id.fav);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //UPDATE FAVOURITE DATA
                ArrayList<ContentProviderOperation> ops2 = new ArrayList<ContentProviderOperation>();
                // Reads the current starred state and writes the opposite, so an unstarred contact
                // gets STARRED "1" and a starred one gets "0".
                if (!ContactEngine.isFavourite(getActivity(), _id + "")) {
                    ops2.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                            .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(_id)})
                            .withValue(ContactsContract.Contacts.STARRED, "1")
                            .build());
                    Log.d("Favourite", "Adding");
                } else {
                    ops2.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                            .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(_id)})
                            .withValue(ContactsContract.Contacts.STARRED, "0")
                            .build());
                    Log.d("Favourite", "Removing");
                }
                // A failed batch is only printed; loadFavButton then re-reads the provider, so the
                // star matches whatever was actually stored.
                try {
                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops2);
                    Log.d("Status", "Successfull");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadFavButton();

            }
        });
        mDetector = new GestureDetector(getActivity(), this);

        contactImgView = (ImageView) mLayout.findViewById(R.id.contact_image);
        // At 480 dpi, 160 dp gives 480 px, so the image view is never laid out shorter than the
        // resting crop.
        contactImgView.setMinimumHeight((int) convertDpToPixel(minimumImageHeight, getActivity()));

        final boolean finalIsProgrammaticallyLaunched = isProgrammaticallyLaunched;


        // Width is 0 until the view is laid out, so the photo is built here. The listener removes
        // itself so the scaling runs once.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {


                Log.d("Mkhan", "Width of Layout : " + getView().getWidth());
                Log.d("Mkhan", "Height of Layout :" + getView().getHeight());
                screenWidth = getView().getWidth();
                if (!finalIsProgrammaticallyLaunched) {
                    setContactPicture();
                }
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= 16) {
                    mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        // When the finger lifts after a drag, the offset is recomputed from height with the same
        // formula as setContactPicture and the resting crop is put back. Every event is still
        // passed to the gesture detector so that onScroll fires.
        mLayout.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    Log.d("Debug", "on Up");
                    if (isScrolling) {
                        isScrolling = false;
                        constant = (int) ((height - convertDpToPixel(minimumImageHeight, getActivity())) / 2);
                        contactImgView.setImageBitmap(croppedBitmap);
                    }
                }
                return mDetector.onTouchEvent(motionEvent);
            }
        });


        if (!isProgrammaticallyLaunched) {

            Log.d("Mkhan", "args not null");
            loadFavButton();
            ArrayList<PhoneName> phone = ContactEngine.getPhonesFromID(getActivity(), _id + "");
            mDisplayName.setText(name);
            phones.setAdapter(new CustomArrayAdapter(getActivity(), R.layout.phonebook_number_row, phone));
        } else {
            mNoContactSelectedLayout.setVisibility(View.VISIBLE);
        }

        return mLayout;
    }

    /**
     * Any exception from the favourite lookup is logged and treated as not favourite, so the star
     * shows off.
     */
    private void loadFavButton() {

        boolean isFavourite = false;
        try {
            isFavourite = ContactEngine.isFavourite(getActivity(), _id + "");
        } catch (Exception e) {
            Log.e(tag, "Could not load favourite data. cause (" + e.getMessage() + ")");
        }
        if (isFavourite) {
            favorite.setBackgroundResource(android.R.drawable.btn_star_big_on);
        } else {
            favorite.setBackgroundResource(android.R.drawable.btn_star_big_off);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mMessageReceiver);
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationState.activityResumed();
    }


    @Override
    public void onClick(View view) {
        // Removes every non-digit, for example "+1 (555) 010" becomes "1555010".
        selectedNumber = selectedNumber.replaceAll("\\D", "");
        switch (view.getId()) {
            case R.id.call_button:
                sendIntentMessageToDialer("startcall", selectedNumber);
                Log.d("Call", selectedNumber);
                break;
            case R.id.sms_button:
                sendIntentMessageToDialer("startsms", selectedNumber);
                Log.d("Call", selectedNumber);
                break;
            case R.id.ims_button:
                sendIntentMessageToDialer("startims", selectedNumber);
                Log.d("Call", selectedNumber);
                break;
        }
        showOptionsLayout.setVisibility(View.GONE);
    }

    /**
     * The action name is the extra key and the number its value, for example extra "startcall" =
     * "1555010", sent only inside this app.
     */
    private void sendIntentMessageToDialer(String action, String value) {

        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(action, value);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Posts to the main thread and writes into a view looked up in the host activity rather than
     * in this fragment's layout.
     */
    public void setBalance(String text) {
        final String balance = text;
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView info = (TextView) getActivity().findViewById(com.hbb20.R.id.info);
                info.setText(balance);
            }
        });
    }

    /**
     * The drawable is chosen on the calling thread; only the view update is posted to the main
     * thread.
     */
    public void setRegistrationButton(boolean status) {
        final boolean flag = status;
        final int color = flag ? (R.drawable.active)
                : R.drawable.inactive;
        handler.post(new Runnable() {

            @Override
            public void run() {
                ImageView registration = (ImageView) getActivity().findViewById(R.id.registration_status);
                registration.setBackgroundResource(color);
            }
        });
    }


    /**
     * Returning true claims the gesture, so the detector goes on to deliver onScroll.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * distanceY is negative while the finger moves down. Each such event lowers constant by one
     * step, if a full step remains, and re-crops from bitmap, so the shown height grows by two
     * steps. For example, constant 210 with step 9 becomes 201, and the shown height goes from 480
     * to 498 rows.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        isScrolling = true;
        int decrement = (int) convertDpToPixel(CONSTANT_DECREMENT, getActivity());
        if (distanceY < 0) {
            if (constant >= decrement) {
                constant -= decrement;
                contactImgView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, constant, bitmap.getWidth(), bitmap.getHeight() - constant * 2));
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d("Mkhan", "enters single tap");
        return true;
    }


    /**
     * px = dp × densityDpi / 160, floored at 1. For example, 3 dp at 240 dpi gives 4.5.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px < 1f ? 1f : px;
    }

    /**
     * Uses the contact's photo when a URI exists and decodes. Otherwise it falls back to the
     * bundled no-image drawable, so bitmap is set before scaling.
     */
    private void setContactPicture() {
        Uri uri = ContactEngine.getPhotoUriNew(getActivity(), _id);
        if (uri == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
        } else {
            BufferedInputStream buf = null;
            try {
                buf = new BufferedInputStream(getActivity().getContentResolver().openInputStream(uri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            bitmap = BitmapFactory.decodeStream(buf);
            if(bitmap==null)
            {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
            }

        }
        // Scales up only when the photo is narrower than the view. For example, a 400×600 photo in
        // a 1080 px view gets factor 2.7 and height 1620. createScaledBitmap still forces the
        // width to screenWidth in every case.
        float scaleFactor = 1;
        if (bitmap.getWidth() < screenWidth) {
            scaleFactor = screenWidth / (float) bitmap.getWidth();
        }
        height = scaleFactor * bitmap.getHeight();
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) screenWidth, (int) height, false);
        // Half the height above the minimum is cut from each end, clamped at 0. For example,
        // height 1620 with a 480 px minimum gives 570, which keeps the middle 480 rows.
        constant = (int) ((height - convertDpToPixel(minimumImageHeight, getActivity())) / 2);
        if (constant <= 0) constant = 0;
        croppedBitmap = Bitmap.createBitmap(bitmap, 0, constant, bitmap.getWidth(), bitmap.getHeight() - constant * 2);
        contactImgView.setImageBitmap(croppedBitmap);
    }

    /**
     * Shows another contact in an existing view. It does the same work as the argument path in
     * onCreateView, hides the no-contact layout, and builds the photo at once using the width from
     * the earlier layout.
     */
    public void updateView(Bundle b) {
        data = b;
        name = data.getString("name");
        _id = data.getLong("_id", -1);
        mNoContactSelectedLayout.setVisibility(View.GONE);
        loadFavButton();
        ArrayList<PhoneName> phone = ContactEngine.getPhonesFromID(getActivity(), _id + "");
        mDisplayName.setText(name);
        phones.setAdapter(new CustomArrayAdapter(getActivity(), R.layout.phonebook_number_row, phone));
        setContactPicture();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (data != null) {
            outState.putBundle(DATA_KEY, data);
        }
    }

    private boolean isBundleNull(Bundle b) {
        if (b == null) return true;
        else return false;
    }

    /**
     * Row widgets and data cached on each row view through setTag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView number;
        ImageView inaani;
        TextView type;
        String moNumber;
        int subscriptionState;
    }

    private class CustomArrayAdapter extends ArrayAdapter<PhoneName> {

        public CustomArrayAdapter(Context context, int resource, ArrayList<PhoneName> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.phonebook_number_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.number = (TextView) convertView.findViewById(R.id.number);
                viewHolder.type = (TextView) convertView.findViewById(R.id.type);
                viewHolder.inaani = (ImageView) convertView.findViewById(R.id.callfree);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.moNumber = getItem(position).number;
            viewHolder.number.setText(getItem(position).number);
            viewHolder.type.setText(getItem(position).type);
            viewHolder.subscriptionState = getItem(position).state;
            // The icon is shown only while SIP is registered and DataHelper knows the digits-only
            // number.
            if (SIPProvider.registrationFlag && DataHelper.getInstance(getActivity()).checkForSubscriberNumberAndKey(viewHolder.moNumber.replaceAll("\\D",""))) {
                viewHolder.inaani.setImageResource(R.drawable.ic_phonebook_inaani);
            } else {
                viewHolder.inaani.setImageResource(R.drawable.ic_phonebook_transparent);
            }
            // The holder is read from the clicked view's tag, so the click uses the number
            // currently bound to that recycled row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    selectedNumber = viewHolder.moNumber.replaceAll("\\D","");
                    showOptionsLayout.setVisibility(View.VISIBLE);
                    View optionbutton = getActivity().findViewById(R.id.options_buttons);
                    // IMS needs registration and a subscriber match; SMS needs registration only.
                    if (SIPProvider.registrationFlag && DataHelper.getInstance(getActivity()).checkForSubscriberNumberAndKey(selectedNumber)) {

                        imsButton.setVisibility(View.VISIBLE);

                    } else {
                        imsButton.setVisibility(View.GONE);
                    }
                    if (SIPProvider.registrationFlag) {
                        smsButton.setVisibility(View.VISIBLE);
                    } else {
                        smsButton.setVisibility(View.GONE);
                    }
                    phones.setClickable(false);

                }

            });


            return convertView;
        }
    }


}
