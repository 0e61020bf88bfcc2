/*
 * Composes a new SMS to one or more recipients. Recipients come from the host activity's "to1"
 * intent extra, from the phone-book picker result, or from the typed number field, and each
 * becomes a removable chip in a horizontal strip that mirrors numList. The message body is
 * re-capitalized after every edit and can take emoticon shortcuts from a grid pad. On send,
 * numList plus any number still in the field is flattened into the numbers array and broadcast
 * locally to the dialer; the fragment then removes itself and shows the host activity's navigation
 * bar again.
 */
package com.elvalio.itelmobiledialer.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.phonebook.PhoneBookFragmentActivity;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class NewSMSFragment extends Fragment {

    /**
     * Request code passed when the add-contact button opens the phone-book picker.
     */
    public static final int PHONEBOOK_REQUEST = 12321;
    private static final String TAG = "NewSMSFragment";
    private Handler handler;
    /**
     * Holds the application context, not the activity, assigned on each onCreateView; being static
     * it is shared by every instance of this fragment.
     */
    private static Context context;
    private EditText recipientNumber, messageBody;
    /**
     * Snapshot of recipient numbers that sendIntentMessageToDialer reads, so it must be rebuilt
     * from numList right before each send.
     */
    private String[] numbers;
    private LinearLayout showNumbers;
    private HorizontalScrollView scrollView;
    /**
     * Recipients in the same order as the chip views in showNumbers; the remove handler depends on
     * that order to map a list index to a child view index.
     */
    private ArrayList<Number> numList;
    private GridView emoPad;
    private boolean emoState;
    private String name;

    private ViewGroup layout = null;
    private ImageView emoticonButton;
    private List<String> phoneList = new LinkedList<String>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        context = inflater.getContext().getApplicationContext();

        // Inflated without attaching, since the fragment manager attaches the returned view
        // itself.
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_new_sms_layout_keypad_test, container, false);

        scrollView = (HorizontalScrollView) layout.findViewById(com.hbb20.R.id.scrollView);
        recipientNumber = (EditText) layout.findViewById(R.id.recipient_number);
        messageBody = (EditText) layout.findViewById(R.id.message_body);
        // Sized only as a starting value; the send handler replaces it with an array sized to
        // numList.
        numbers = new String[3];

        emoPad = (GridView) layout.findViewById(R.id.emo_pad);
        showNumbers = (LinearLayout) layout.findViewById(R.id.numbers);
        // Clears any leftover chips so the strip starts empty, matching the fresh numList created
        // below.
        showNumbers.removeAllViews();
        configureEmoPad();

        // Must exist before the intent extra below is turned into a chip, because addNewNumber
        // appends to it.
        numList = new ArrayList<>();

        // Extras are read from the host activity's intent, not from fragment arguments, so a "to1"
        // number preselects one recipient when the screen opens.
        Intent intent = getActivity().getIntent();
        android.os.Bundle incomingBundle = intent.getExtras();
        if (incomingBundle != null) {
            if (incomingBundle.containsKey("to1")) {
                String sms_to = incomingBundle.getString("to1");
                String sms_name = ContactEngine.getContactNamefromNumber(getActivity(), sms_to);
                Log.d(TAG, "onCreate: sms to " + sms_to);
                Log.d(TAG, "onCreate: sms name " + sms_name);

                // A null lookup (number not in contacts) becomes an empty name, which makes the
                // chip show the raw number.
                addNewNumber(new Number(sms_name == null ? "" : sms_name, sms_to));
            }
        }

        if (savedInstanceState != null) {
            phoneList = (List<String>) savedInstanceState.getSerializable("phoneList");
            name = savedInstanceState.getString("name");
        }

        emoticonButton = (ImageView) layout.findViewById(R.id.emo);
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextWatcher watcher = new TextWatcher() {

            // Caret position just after the latest edit: typing one character at index 4 gives
            // start 4 and count 1, so mStart is 5.
            int mStart = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mStart = start + count;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // capitalizeText only swaps characters in place and never changes length, so
                // mStart stays a valid selection index in the rewritten text.
                String capitalizedString = capitalizeText(s.toString());

                // Detach while rewriting the text so the change doesn't retrigger this watcher
                messageBody.removeTextChangedListener(this);
                messageBody.setText(capitalizedString);
                // setText resets the caret, so it is put back where the user was typing.
                messageBody.setSelection(mStart);
                messageBody.addTextChangedListener(this);


            }
        };

        messageBody.addTextChangedListener(watcher);

        layout.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SMSHistoryFragmentActivity) getActivity()).makeNavigationBarVisible();
                // Allows removal even if the activity has already saved its state.
                getFragmentManager().beginTransaction().remove(NewSMSFragment.this).commitAllowingStateLoss();
            }
        });

        layout.findViewById(R.id.add_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field opens the picker; a typed number is instead turned into a chip
                // directly, named from contacts when found.
                if (recipientNumber.getText().toString().equals("")) {
                    android.content.Intent i = new android.content.Intent(getActivity(), PhoneBookFragmentActivity.class);
                    i.putExtra("for_number_pickup", true);
                    startActivityForResult(i, PHONEBOOK_REQUEST);
                } else {
                    String number = recipientNumber.getText().toString();
                    String sms_name = ContactEngine.getContactNamefromNumber(getActivity(), number);
                    addNewNumber(new Number(sms_name == null ? "" : sms_name, number));
                }
            }
        });

        layout.findViewById(R.id.send_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String unsent_sms_to = recipientNumber.getText().toString();
                if (!unsent_sms_to.equals("")) {
                    // Counts a number typed but never added as a chip; it is appended to numList
                    // with an empty name.
                    numList.add(new Number(unsent_sms_to));
                }
                // Rebuilt here because sendIntentMessageToDialer reads numbers, not numList.
                numbers = new String[numList.size()];
                for (int i = 0; i < numList.size(); i++)
                    numbers[i] = numList.get(i).number;

                if (numList.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_number_found, Toast.LENGTH_LONG).show();
                } else {
                    sendIntentMessageToDialer("sendsms");
                    // The keyboard is hidden before the fragment's view is removed, while getView
                    // still returns it.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                    ((SMSHistoryFragmentActivity) getActivity()).makeNavigationBarVisible();
                    getFragmentManager().beginTransaction().remove(NewSMSFragment.this).commitAllowingStateLoss();
                }
            }
        });

        // Hides the empty_layout spacer while the soft keyboard is up and shows it again when the
        // keyboard closes.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (isOpen) {
                            Log.i(TAG, "keyboard is open");
                            layout.findViewById(R.id.empty_layout).setVisibility(View.GONE);
                        } else {
                            Log.i(TAG, "keyboard is close");
                            layout.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                        }
                    }
                });

        return layout;
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Uppercases the first non-whitespace character of the text and the first non-whitespace
     * character after any period followed by whitespace. For "hi. there", index 0 becomes 'H';
     * index 3 is a space after '.', which sets the flag, so index 4 becomes 'T'. A period with no
     * whitespace after it, as in "a.b", does not trigger capitalization.
     */
    private String capitalizeText(String text) {
        StringBuilder stringBuilder = new StringBuilder(text);
        boolean capitalize = true;
        for (int i = 0; i < stringBuilder.length(); i++) {
            if (i > 0 && stringBuilder.charAt(i - 1) == '.' && Character.isWhitespace(stringBuilder.charAt(i)))
                capitalize = true;
            else if (capitalize && !Character.isWhitespace(stringBuilder.charAt(i))) {
                stringBuilder.setCharAt(i, Character.toUpperCase(stringBuilder.charAt(i)));
                capitalize = false;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Appends the recipient to numList and adds a chip that shows the name, or the number when the
     * name is empty. It clears the input field and wires the chip's remove button, then scrolls
     * the strip to its right end so the new chip is visible.
     */
    public void addNewNumber(Number number) {
        final LinearLayout new_rec = (LinearLayout) View.inflate(getActivity(), R.layout.sms_number_item, null);
        Log.d(TAG, "addNewNumber: name " + number.name);
        Log.d(TAG, "addNewNumber: number " + number.number);
        numList.add(number);
        TextView tv = (TextView) new_rec.findViewById(R.id.number);
        if (number.name.equals("")) tv.setText(number.number);
        else tv.setText(number.name);
        recipientNumber.setText("");
        if (numList.size() > 0)
            showNumbers.setVisibility(View.VISIBLE);
        Button remove = (Button) new_rec.findViewById(R.id.remove_button);
        // Tags the button with this exact Number; Number does not override equals, so indexOf
        // later finds this object even when two chips carry the same number.
        remove.setTag(numList.get(numList.size() - 1));
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = numList.indexOf(v.getTag());
                // The chip's child index equals its list index because chips and list entries are
                // always appended and removed together.
                showNumbers.removeViewAt(index);
                numList.remove(index);

                if (numList.size() == 0) {
                    showNumbers.setVisibility(View.GONE);
                    showNumbers.removeAllViews();
                }
            }
        });
        showNumbers.addView(new_rec);

        // Delayed so the new chip is laid out before scrolling; an immediate fullScroll would stop
        // short of it.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

    /**
     * One recipient; an empty name means the chip displays the number instead.
     */
    static class Number {
        public String name = "";
        public String number;

        public Number(String number) {
            this.number = number;
        }

        public Number(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }


    /**
     * Sends an in-process broadcast whose extras are the action name as a key with an empty value,
     * the numbers array under "to1" and the body text under "compose".
     */
    private void sendIntentMessageToDialer(String action) {
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra(action, "");
        Log.d(TAG, "sendIntentMessageToDialer: " + Arrays.toString(numbers));
        i.putExtra("to1", numbers);
        i.putExtra("compose", messageBody.getText().toString());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }


    /**
     * Only a successful pick is handled; the picker returns the chosen number in the "result"
     * extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("saugatha-contact-pick", "[NewSMSFragment] onActivityResult ");
        if(resultCode == Activity.RESULT_OK){
            Log.i("saugatha-contact-pick", "[NewSMSFragment] onActivityResult RESULT_OK");

            String sms_to = data.getStringExtra("result");
            String sms_name = ContactEngine.getContactNamefromNumber(getActivity(), sms_to);
            Log.d(TAG, "onCreate: sms to " + sms_to);
            Log.d(TAG, "onCreate: sms name " + sms_name);

            addNewNumber(new Number(sms_name == null ? "" : sms_name, sms_to));
        }
    }

    /**
     * Fits the emoticon grid to the screen with one column per 50dp of width. For example, 1080px
     * at density 3 gives 1080 / 150 = 7.2, truncated to 7 columns.
     */
    @SuppressLint("NewApi")
    private void configureEmoPad() {
        int measuredWidth = 0;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Display.getSize exists from API 13; older devices fall back to the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            measuredWidth = size.x;
        } else {
            measuredWidth = display.getWidth();
        }

        // One column per 50dp of screen width
        float density = getResources().getDisplayMetrics().density;
        int dpWidth = (int) (measuredWidth / (50 * density));

        emoPad.setNumColumns(dpWidth);
        emoPad.setAdapter(new EmoAdapter(SmiledText.emoticons));
    }

    /**
     * Appends the emoticon's shortcut text to the end of the body. The text watcher also runs on
     * this setText, and the setSelection that follows then moves the caret to the end.
     */
    public void onEmoClick(int id) {
        Emoticon emoticon = SmiledText.id_map.get(id);
        messageBody.setTextKeepState(messageBody.getText() + emoticon.short_cut);
        messageBody.setSelection(messageBody.length());
    }

    /**
     * View holder cached in each grid cell's tag so recycled cells skip findViewById.
     */
    private static class EmoHolder {
        TextView emoName;
        ImageView emoIcon;
    }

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
            return position;
        }

        /**
         * Reuses convertView when the grid offers one. The click listener is reattached on every
         * bind, so a recycled cell inserts the emoticon for its current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final EmoHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.emoticons_layout, null);

                holder = new EmoHolder();
                holder.emoName = (TextView) view.findViewById(R.id.emo_shortcut);
                holder.emoIcon = (ImageView) view.findViewById(R.id.emo_icon);

                view.setTag(holder);
            } else {
                holder = (EmoHolder) view.getTag();
            }

            final Emoticon emoticon = getItem(position);
            holder.emoIcon.setImageResource(emoticon.icon);
            holder.emoName.setText(emoticon.short_cut);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEmoClick(emoticon.id);
                }
            });

            return view;
        }
    }

}
