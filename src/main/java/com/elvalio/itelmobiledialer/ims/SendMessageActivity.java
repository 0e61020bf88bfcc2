/*
 * Runs a chat screen for one phone number. It pages stored messages into a list through a cursor
 * loader, shows them as incoming or outgoing bubbles with day headers, and hands typed text to the
 * dialer as a local broadcast. Paging is driven by the list itself: binding the top row raises
 * count and restarts the loader, and the loader then asks for count times NUM_MSG rows.
 * onLoadFinished compares row_count, prev_row_count, count and prev_count to choose where the list
 * scrolls and whether paging stops. A local broadcast receiver updates the presence icon, the
 * balance text and the registration image while the screen is open.
 */
package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own loader callback for loader id 0, so initLoader and every restartLoader call come
 * back to onCreateLoader and onLoadFinished below.
 */
public class SendMessageActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds the conversation's number after onCreate maps it through getSubscribedNumber, and
     * onDestroy resets it to an empty string. The loader query, the call, SMS and add-contact
     * actions, and the contact header all read it, and being public static it is reachable from
     * outside this activity.
     */
    public static String number = "";

    /**
     * Binds message rows from the columns messagecontent, date, messagetype and deliverystatus. It
     * starts with no cursor and gets each loaded cursor through swapCursor, and the false argument
     * turns off automatic requery.
     */
    private class MessageAdapter extends CursorAdapter {
        /**
         * Formats only to day precision, so two timestamps on the same calendar day give equal
         * strings, and that equality is how rows are grouped under headers.
         */
        DateFormat formater = new SimpleDateFormat("dd, MMM yyyy");

        public MessageAdapter(Cursor c) {
            super(SendMessageActivity.this, c, false);

        }

        /**
         * Returns true when a row is the first row or falls on a different day from the row before
         * it. It steps the cursor back one row and then restores it, because bindView reads the
         * date and position again after this call. Example: at row 0, moveToPosition(-1) fails,
         * preDate stays empty and the row gets a header. Two rows at 10:00 and 18:00 on the same
         * day format equally, so the second row has no header.
         */
        public boolean isHeader(Cursor cursor) {
            int pos = cursor.getPosition();
            String date = formater
                    .format(cursor.getLong(cursor
                            .getColumnIndex("date")));
            String preDate = "";
            if (cursor.moveToPosition(pos - 1))
                preDate = formater
                        .format(cursor.getLong(cursor
                                .getColumnIndex("date")));
            cursor.moveToPosition(pos);
            // An empty preDate means there was no previous row to compare against.
            if (preDate.equalsIgnoreCase("")
                    || !date.equalsIgnoreCase(preDate))
                return true;
            else
                return false;
        }

        @Override
        public void bindView(View bg, Context context, Cursor cursor) {
            final ViewHolder vh = (ViewHolder) bg.getTag();
            String message = cursor.getString(cursor
                    .getColumnIndex("messagecontent"));
            Long time = cursor.getLong(cursor
                    .getColumnIndex("date"));
            short type = cursor
                    .getShort(cursor
                            .getColumnIndex("messagetype"));
            int delivery_status = cursor
                    .getInt(cursor
                            .getColumnIndex("deliverystatus"));
            // Replaces the header's day string with the localized today or yesterday label.
            // Yesterday is found by formatting now minus 86,400,000 ms to a day and comparing
            // strings.
            if (isHeader(cursor)) {
                String date = formater
                        .format(cursor.getLong(cursor
                                .getColumnIndex("date")));
                if (date.equals(formater.format(new Date())))
                    date = getString(R.string.today);
                else if (date.equals(formater.format(new Date(System
                        .currentTimeMillis()
                        - 24 * 60 * 60 * 1000))))
                    date = getString(R.string.yesterday);
                vh.time_header.setVisibility(View.VISIBLE);
                vh.time_header_text.setText(date);
            } else {
                vh.time_header.setVisibility(View.GONE);
            }

            // type 1: incoming message
            if (type == 1) {
                // Only the incoming bubble is shown, and its text passes through SmiledText so
                // emoticon shortcuts can render.
                vh.me.setVisibility(View.GONE);
                vh.he.setVisibility(View.VISIBLE);
                vh.message_he.setText(SmiledText.getSmiledText(context, message));
                vh.time_he.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                        .format(new Date(time)));
            } else {
                // Every type other than 1 is drawn as an outgoing bubble, and only outgoing rows
                // set a delivery icon.
                vh.he.setVisibility(View.GONE);
                vh.me.setVisibility(View.VISIBLE);
                vh.message_me.setText(SmiledText.getSmiledText(context, message));
                vh.time_me.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                        .format(new Date(time)));

                // Status codes map to icons as follows: 404 failed, 200 sent, 100 pending and -1
                // trying. Any other value sets no image in this branch.
                if (delivery_status == 404)
                    vh.delivery_status.setImageResource(R.drawable.ims_sending_failed);
                else if (delivery_status == 200)
                    vh.delivery_status.setImageResource(R.drawable.ims_sending_success);
                else if (delivery_status == 100)
                    vh.delivery_status.setImageResource(R.drawable.ims_sending_pending);
                else if (delivery_status == -1)
                    vh.delivery_status.setImageResource(R.drawable.ims_sending_trying);
            }
            // reaching the top row loads the next page of older messages
            if (cursor.getPosition() == 0 && !stop) {
                // Raising count enlarges the next query. With count 2 the loader asks for 100
                // rows. changePos tells onLoadFinished to pick a new scroll position once the
                // larger cursor arrives.
                count++;
                changePos = true;
                getSupportLoaderManager().restartLoader(0, null, SendMessageActivity.this);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates a row and stores its child views in a ViewHolder tag, so bindView can reuse
            // them without calling findViewById.
            View v = getLayoutInflater().inflate(R.layout.ims_message_row,
                    null);
            ViewHolder vh = new ViewHolder();
            vh.he = (RelativeLayout) v.findViewById(R.id.he);
            vh.me = (RelativeLayout) v.findViewById(R.id.me);
            vh.time_header = (LinearLayout) v.findViewById(R.id.time_header);
            vh.time_header_text = (TextView) v
                    .findViewById(R.id.time_header_text);
            vh.message_he = (TextView) v.findViewById(R.id.message_he);
            vh.time_he = (TextView) v.findViewById(R.id.time_he);
            vh.message_me = (TextView) v.findViewById(R.id.message_me);
            vh.time_me = (TextView) v.findViewById(R.id.time_me);
            vh.delivery_status = (ImageView) v
                    .findViewById(R.id.delivery_status);

            v.setTag(vh);
            return v;
        }
    }

    /**
     * Caches row views. he is the incoming bubble and me is the outgoing bubble, matching how
     * bindView switches them by message type.
     */
    static class ViewHolder {
        RelativeLayout he, me;
        LinearLayout time_header;
        TextView time_header_text, message_he, time_he, message_me, time_me;
        ImageView delivery_status;
    }

    /**
     * Caches the shortcut label and icon of one emoticon grid cell.
     */
    private static class EmoHolder {
        TextView emoName;
        ImageView emoIcon;
    }

    /**
     * Feeds the emoticon grid from the list it is given. A tap on a cell passes that emoticon's id
     * to onEmoClick.
     */
    public class EmoAdapter extends BaseAdapter {

        private ArrayList<Emoticon> menuItems;        

        public EmoAdapter(ArrayList<Emoticon> menuItems) {
            this.menuItems = menuItems;
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Emoticon getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, because the list carries no separate stable key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final EmoHolder eh;
            // A recycled cell already carries its holder in its tag, so only a new cell is
            // inflated and looked up.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.emoticons_layout, null);
                eh = new EmoHolder();
                eh.emoName = (TextView) convertView.findViewById(R.id.emo_shortcut);
                eh.emoIcon =  (ImageView)convertView.findViewById(R.id.emo_icon);
                convertView.setTag(eh);
            } else{
                eh = (EmoHolder) convertView.getTag();
            }

            final Emoticon emoticon = getItem(position);
            eh.emoIcon.setImageResource(emoticon.icon);
            eh.emoName.setText(emoticon.short_cut);
            // The listener is set again on every call, so a recycled cell inserts the emoticon it
            // now shows rather than the one it showed before.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEmoClick(emoticon.id);
                }
            });
            return convertView;
        }
    }    

    /**
     * Extra key whose int value is a presence code. The receiver treats -1 as absent.
     */
    public static final String STATUS_CHANGED = "status_changed";
    /**
     * Page size. The loader asks for count * NUM_MSG rows, and a result shorter than this means
     * the history ran out.
     */
    final private int NUM_MSG = 50;    
   
    /**
     * row_count is set on the loader's background thread to the size of the latest cursor.
     * prev_row_count is the cursor size recorded at the last repositioning load. count is the
     * number of pages requested, starting at 1.
     */
    private int row_count, prev_row_count = 0, count = 1;
    /**
     * Once true, binding the top row no longer requests another page.
     */
    private boolean stop = false;  

    private EditText message = null;
    private ListView messageList = null;
    private LinearLayout showOptionsLayout = null;
    private ImageView contactImage = null;
    private ImageView state = null;
    private TextView contactName = null;
    private TextView contactNumber = null;
    private LinearLayout contactInfoBar = null;
    private Button send = null;
    private ImageButton emoticonButton = null;
    private boolean emoState = false;
    /**
     * Set by sendMessage so that the next finished load with changePos scrolls to the end. It is
     * cleared after each non-null load.
     */
    public static boolean new_msg = false;
    /**
     * True between onResume and onPause.
     */
    public static boolean ACTIVE = false;
    private MessageAdapter mAdapter;
    DataHelper dbhelper;
    private volatile boolean loadData = true;
    private GridView emoPad = null;
    /**
     * position is the row to select after loading older pages. prev_count is the value count had
     * at the previous finished load.
     */
    private int position = 0, prev_count = 1;
    /**
     * Set when a page load was triggered from the top row, and read by onLoadFinished to decide
     * whether to scroll.
     */
    private boolean changePos = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.ims_message);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The handler must exist before setBalance and setRegistrationButton below post to it.
        // dbhelper must exist before the number is mapped and before initView queries it.
        handler = new Handler();
        dbhelper = DataHelper.getInstance(this);
        // Takes the raw number from the intent's "number" extra, then replaces it with the form
        // getSubscribedNumber returns.
        number = getIntent().getStringExtra("number");
        number = dbhelper.getSubscribedNumber(number);

        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.messageintent");
        filter.addAction("com.elvalio.dialer.dialpad_intent_filter"); // the service's balance and registration updates
        // Listens on two actions, the message action and the service's balance and registration
        // updates, until onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
        initView();
        // This goes out on an action this activity also receives. The intent carries only
        // "changestatus", so getInt(STATUS_CHANGED, -1) returns -1, neither update key matches,
        // and the receiver ignores it.
        sendIntentMessageOfPresence("changestatus", true);
        // Seeds the header with the current static balance and registration flag, because the
        // receiver only sees later changes.
        setBalance(ITelMobileDialerGUI.balance);
        setRegistrationButton(SIPProvider.registrationFlag);
        
    }

    protected void onResume() {
        ACTIVE = true;
        super.onResume();
        // Hides the options panel each time the screen comes back to the front.
        showOptionsLayout.setVisibility(View.GONE);
        ApplicationState.activityResumed();
    }

    protected void onPause() {
        super.onPause();
        ACTIVE = false;
    }

    /**
     * Reports the app as paused only when the user chooses to leave, unlike onPause, which runs on
     * every pause.
     */
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        ApplicationState.activityPaused();
    }

    /**
     * Sends a local broadcast on the message action carrying one boolean extra under the given
     * key.
     */
    private void sendIntentMessageOfPresence(String key, boolean value) {
        Intent messageintent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        messageintent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageintent);
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Clears the shared number after the receiver is removed, so the finished conversation no
        // longer shows in the static field.
        number = "";
        super.onDestroy();
    }

    private void initView() {
        showOptionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
        showOptionsLayout.setVisibility(View.GONE);
        findViewById(R.id.emo_pad).setVisibility(View.GONE);
        message = (EditText) findViewById(R.id.message_out);
        // Any editor action sends the message. Returning false lets the keyboard's default
        // handling continue.
        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent key) {
                sendMessage();
                return false;
            }
        });

        messageList = (ListView) findViewById(R.id.message_list);
        messageList.requestFocus();
        // The adapter starts with no cursor and is filled by the loader's first result.
        mAdapter = new MessageAdapter(null);
        messageList.setAdapter(mAdapter);
        // Uses id 0, the same id that restartLoader uses in bindView, so paging reuses this
        // loader.
        getSupportLoaderManager().initLoader(0, null, this);

        send = (Button) findViewById(R.id.button_send);
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendMessage();
            }
        });

        emoPad = (GridView) findViewById(R.id.emo_pad);
        configureEmoPad();

        emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
        emoticonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // emoState mirrors the grid's visibility and flips on each tap.
                if (emoState) {
                    emoState = false;
                    emoPad.setVisibility(View.GONE);
                } else {
                    emoState = true;
                    emoPad.setVisibility(View.VISIBLE);
                }
            }
        });

        contactImage = (ImageView) findViewById(R.id.contact_image);
        state = (ImageView) findViewById(R.id.state);
        contactName = (TextView) findViewById(R.id.name);
        contactNumber = (TextView) findViewById(R.id.number);
        if (dbhelper.getSubscriptionStateByNumber(number) == 1)
            contactImage.setImageResource(android.R.drawable.presence_online);
        else
            contactImage.setImageResource(android.R.drawable.presence_offline);
        final String name = ContactEngine.getContactNamefromNumber(SendMessageActivity.this, number);
        // When no contact name is found, the number is shown in the name slot and the number slot
        // reads "unknown".
        if (name == null || name.equals("")) {
            contactName.setText(number);
            contactNumber.setText(R.string.unknown);
        } else {
            contactName.setText(name);
            contactNumber.setText(number);
        }
        Bitmap contactImageBitmap = ContactEngine.loadContactPhoto(SendMessageActivity.this,
                number);
        if (contactImageBitmap == null) {
            contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        } else
            contactImage.setImageBitmap(contactImageBitmap);

        // presence states: 1 available, 4 invisible, 2 busy, 3 away
        int imsState = dbhelper.getPresenceStateByNumber(number);
        // Presence codes other than 1 to 4 leave the icon as the layout set it.
        if (imsState == 1)
            state.setImageResource(android.R.drawable.presence_online);
        else if (imsState == 4)
            state.setImageResource(android.R.drawable.presence_offline);
        else if (imsState == 2)
            state.setImageResource(android.R.drawable.presence_busy);
        else if (imsState == 3)
            state.setImageResource(android.R.drawable.presence_away);

        contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
        // Each tap on the info bar shows the options panel, attaches the button listeners again
        // and plays the slide-in animation.
        contactInfoBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsLayout.setVisibility(View.VISIBLE);
                View view = findViewById(R.id.options_buttons);
                ImageButton ibutton = (ImageButton) view.findViewById(R.id.call_button);
                ibutton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendIntentMessageToDialer("startcall", number);
                    }
                });

                ibutton = (ImageButton) view.findViewById(R.id.sms_button);
                ibutton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendIntentMessageToDialer("startsms", number);
                    }
                });

                ibutton = (ImageButton) view.findViewById(R.id.add_contact_button);
                ibutton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Above SDK 7 the insert goes through ContactsContract with the phone
                        // extra. Older versions use the legacy People URI with a "number" extra.
                        if (Build.VERSION.SDK_INT > 7) {
                            Intent intent = new Intent(Intent.ACTION_INSERT);
                            intent.setData(ContactsContract.Contacts.CONTENT_URI);
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_INSERT);
                            intent.setData(Contacts.People.CONTENT_URI);
                            intent.putExtra("number", number);
                            startActivity(intent);
                        }
                    }
                });
                // Only a null name shows the add-contact button. Any non-null name, even an empty
                // one, hides it.
                if (name == null)
                    ibutton.setVisibility(View.VISIBLE);
                else
                    ibutton.setVisibility(View.GONE);

                ibutton = (ImageButton) view.findViewById(R.id.ims_button);
                // This button is always hidden on this screen, although it still gets a listener.
                ibutton.setVisibility(View.GONE);
                ibutton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendIntentMessageToDialer("startims", number);
                    }
                });

                ibutton = (ImageButton) view.findViewById(R.id.sms_button);
                // The SMS button is looked up again and shown only while SIP registration is
                // active.
                if (SIPProvider.registrationFlag)
                    ibutton.setVisibility(View.VISIBLE);
                else
                    ibutton.setVisibility(View.GONE);
                view.startAnimation(inFromLeftAnimation());
            }
        });
    }

    @SuppressLint("NewApi")
    private void configureEmoPad() {
        // Computes how many 50 dp columns fit across the screen. Example: a width of 1080 px at
        // density 3 gives 1080 / 150 = 7.2, which becomes 7 columns. SDK 13 and later read the
        // width through getSize, and older versions use getWidth.
        Display display = getWindowManager().getDefaultDisplay();   
        int width;
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);            
            width = size.x;
        } else {
            width = display.getWidth();            
        }
        float widthPx = (float) width;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int columns = (int) (widthPx / (50 * displayMetrics.density));
        emoPad.setNumColumns(columns);
        emoPad.setAdapter(new EmoAdapter(SmiledText.emoticons));
    }

    /**
     * Back closes the emoticon grid first, then the options panel, and only then leaves the
     * screen.
     */
    public void onBackPressed() {
        if (emoPad.getVisibility() == View.VISIBLE) {
            emoPad.setVisibility(View.GONE);
        } else if (showOptionsLayout.getVisibility() == View.VISIBLE)
            showOptionsLayout.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    /**
     * Created in onCreate on the main thread, so posted Runnables touch views on the thread that
     * owns them.
     */
    private Handler handler;

    public Loader<Cursor> onCreateLoader(int arg, Bundle arg1) {
        // Each load reads count when it runs, so a restart after count++ queries a larger window.
        // An SQLException is printed and null is returned, and onLoadFinished skips a null cursor.
        // row_count is written here on the background thread before the cursor is delivered.
        return new SQLiteCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;

                try {
                    cursor = dbhelper.getMessages(number, count * NUM_MSG);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    row_count = cursor.getCount();
                    registerContentObserver(cursor, DataHelper.MESSAGE_URI);
                }
                return cursor;
            }
        };
    }

    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        if (cursor != null) {
            mAdapter.swapCursor(cursor);

            // A short result means all history is loaded, so paging stops and position is the row
            // count. Otherwise position is NUM_MSG. Example: count 1 with 30 rows gives position
            // 30 and stop true.
            if (row_count < NUM_MSG) {
                position = row_count;
                stop = true;
            } else {
                position = NUM_MSG;
                stop = false;
            }
            Log.d("Position", position + "");

            // Scroll decisions run only after a top-row page load. After a send, the list jumps to
            // the end. If count grew and the row count changed, the list selects row NUM_MSG.
            // Example: count 2 with 100 rows against prev_row_count 50 selects row 50. If count
            // grew and the row count did not change, nothing older exists, so paging stops at row
            // 0.
            if (changePos) {
                if (new_msg) {
                    // Posting defers the selection until the list has laid out the new cursor.
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("Going to position", row_count + "");
                            messageList.setSelection(row_count);
                        }
                    });
                    prev_row_count = cursor.getCount();
                } else if (count != prev_count && row_count != prev_row_count) {
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("Going to position", position + "");
                            messageList.setSelection(position);
                        }
                    });
                    prev_row_count = cursor.getCount();
                } else if (count != prev_count && row_count == prev_row_count) {
                    stop = true;
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("Going to position", 0 + "");
                            messageList.setSelection(0);
                        }
                    });
                } else if (count == prev_count && row_count == prev_count) {
                    stop = true;
                }
            }
            // Runs after every non-null load, so the next comparison of count with prev_count only
            // detects a new page request.
            new_msg = false;
            prev_count = count;
        }
    }

    public void onLoaderReset(Loader<Cursor> arg0) {
        // Detaches the cursor so the adapter stops reading one the loader is about to release.
        mAdapter.swapCursor(null);
    }

    /**
     * Closes the emoticon grid. It sends only while SIP is registered and the field is non-empty.
     * The number is mapped through getSubscribedNumber again, and new_msg makes the reload scroll
     * to the newest message. An unregistered state only shows a toast and keeps the typed text.
     */
    private void sendMessage() {
        findViewById(R.id.emo_pad).setVisibility(View.GONE);
        if (SIPProvider.registrationFlag) {
            if (!message.getText().toString().equals("")) {
                new_msg = true;
                sendIntentMessageToDialer("outgoingmessage", dbhelper.getSubscribedNumber(number), message.getText().toString());
                message.setText("");
            }
        } else {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks the emoticon up by id in SmiledText.id_map, appends its shortcut to the field and
     * moves the caret to the end.
     */
    public void onEmoClick(int id) {
        Emoticon emo = SmiledText.id_map.get(id);
        message.setText(message.getText() + emo.short_cut);
        message.setSelection(message.length());
    }

    public Animation inFromLeftAnimation() {
        // Slides from one parent width to the left to the resting position over 700 ms,
        // overshooting slightly before settling.
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(700);
        inFromLeft.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.anticipate_overshoot_interpolator));
        return inFromLeft;
    }

    public Animation outToLeftAnimation() {
        // Slides from the resting position to one parent width to the right over 500 ms, speeding
        // up as it goes.
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(500);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }    

    /**
     * Sends the dialer action with the key s mapped to a two-element array holding the number and
     * the text.
     */
    private void sendIntentMessageToDialer(String s, String n, String text) {
        Intent messageintent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        String[] array = new String[] {  n,  text  };
        messageintent.putExtra(s, array);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageintent);
    }

    /**
     * Posts to the handler so that calls arriving from the receiver or from onCreate update the
     * info view on the main thread.
     */
    public void setBalance(String balance) {
        final String text = balance;
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView balance = (TextView) findViewById(com.hbb20.R.id.info);
                balance.setText(text);
            }
        });
    }

    public void setRegistrationButton(boolean flag) {
        // Chooses the active or inactive drawable for the registration image, which is set as the
        // view's background.
        final int id = flag ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageView button = (ImageView) findViewById(R.id.registration_status);
                button.setBackgroundResource(id);
            }
        });
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only one update is handled per intent, checked in this order: presence status,
            // balance, registration. A status other than -1 whose code is not 1 to 4 changes
            // nothing.
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                final int status = bundle.getInt(STATUS_CHANGED, -1);
                if (status != -1) {                    
                    if (status == 1)
                        state.setImageResource(android.R.drawable.presence_online);
                    else if (status == 4)
                        state.setImageResource(android.R.drawable.presence_offline);
                    else if (status == 2)
                        state.setImageResource(android.R.drawable.presence_busy);
                    else if (status == 3)
                        state.setImageResource(android.R.drawable.presence_away);                    
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    setBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    setRegistrationButton(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };
    /**
     * Sends the dialer action with a single string extra under the key s.
     */
    private void sendIntentMessageToDialer(String s, String text) {
        Intent messageintent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        messageintent.putExtra(s, text);        
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageintent);
    }
    /**
     * Hides the soft keyboard using the message field's window token.
     */
    private void hideKeypad() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
    }
}
