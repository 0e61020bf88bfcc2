/*
 * Builds the in-call screen from the launching intent, and from then on the screen is driven by
 * broadcasts. dialerReceiver updates the status, duration and remaining minutes and closes the
 * screen on call_finish, while rateReceiver shows the rate. No button acts on the call directly:
 * each press becomes one extra on a local broadcast sent by sendToDialer. The speaker and
 * recording choices are kept in statics so a reopened screen shows them again. Both receivers are
 * registered in onCreate and removed in onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

/**
 * The in-call screen. It shows the number, status and duration the service broadcasts on
 * com.elvalio.dialer.broadcastfromdialer, and sends the buttons to the service as from_call and
 * send_dtmf on com.elvalio.itelmobiledialer.dialerguiintent. The service compares from_call by
 * identity, so the values are sent as string literals.
 */
public class CallFrameGUIActivity extends Activity {

    /**
     * Static so it outlives the activity when the screen is closed and reopened during a call; it
     * is reset to false when a call finishes.
     */
    public static boolean SPEAKER_FLAG = false;
    /**
     * Only the record toggle on this screen sets it; it is static for the same reason as
     * SPEAKER_FLAG.
     */
    public static boolean isCallRecordingEnabled = false;

    private TextView statusView;
    private TextView durationView;
    private TextView remainingMinutesView;
    private TextView rateView;
    private Button acceptButton;
    private ToggleButton speakerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_frame_gui);

        // These flags let the call screen appear over the lock screen, wake the display and keep
        // it on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        statusView = (TextView) findViewById(R.id.call_status);
        durationView = (TextView) findViewById(R.id.call_duration);
        remainingMinutesView = (TextView) findViewById(R.id.call_remaining_minutes);
        rateView = (TextView) findViewById(R.id.call_rate);
        acceptButton = (Button) findViewById(R.id.call_accept);
        speakerButton = (ToggleButton) findViewById(R.id.call_speaker);

        // Opened again during a call (RootActivity) it carries no extras and keeps the statics.
        Intent intent = getIntent();
        // "incoming" or "outgoing" picks the status text; any other value or none leaves the
        // layout's default.
        String fromDialer = intent.getStringExtra("from_dialer");
        String number = intent.getStringExtra("number");
        String numberRate = intent.getStringExtra("number_rate");
        boolean fromDialogue = intent.getBooleanExtra("fromDialogue", false);

        if (number != null) {
            ((TextView) findViewById(R.id.call_number)).setText(number);
            // The contact name is shown only when ContactEngine finds one; otherwise the name view
            // keeps its layout text.
            String name = ContactEngine.getContactNamefromNumber(this, number);
            if (name != null) {
                ((TextView) findViewById(R.id.call_name)).setText(name);
            }
        }

        if ("incoming".equals(fromDialer)) {
            statusView.setText(R.string.incoming_call);
        } else if ("outgoing".equals(fromDialer)) {
            statusView.setText(R.string.call_progressing);
        }

        // An incoming call already accepted in IncomingCallDialogue shows no accept button.
        acceptButton.setVisibility("incoming".equals(fromDialer) && !fromDialogue ? View.VISIBLE : View.GONE);

        // setChecked runs before the listener is attached below, so restoring the saved state
        // sends no speaker command to the service.
        speakerButton.setChecked(SPEAKER_FLAG);
        ((ToggleButton) findViewById(R.id.call_record)).setChecked(isCallRecordingEnabled);

        // The receivers are registered before the rate request below is sent, so a receiver is in
        // place for the reply.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        if (numberRate != null) {
            // numberRate is sent under the GET_RATE_DURATION key; the answer arrives as
            // rate_duration on the dial pad filter, where rateReceiver shows it.
            sendToDialer(DialerService.GET_RATE_DURATION, numberRate);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden at once so the same call cannot be accepted twice.
                sendToDialer("from_call", "accept");
                acceptButton.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.call_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ending goes through the service; the screen only closes when call_finish comes
                // back.
                sendToDialer("from_call", "reject");
            }
        });

        speakerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The static is updated before the command is sent, so a reopened screen shows the
                // new state.
                SPEAKER_FLAG = isChecked;
                sendToDialer("from_call", isChecked ? "start_speaker" : "stop_speaker");
            }
        });

        ((ToggleButton) findViewById(R.id.call_mute)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mute, bluetooth and sound send paired start_ and stop_ values that depend only
                // on the new checked state.
                sendToDialer("from_call", isChecked ? "start_mute" : "stop_mute");
            }
        });

        ((ToggleButton) findViewById(R.id.call_bluetooth)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendToDialer("from_call", isChecked ? "start_bluetooth" : "stop_bluetooth");
            }
        });

        // Checked means the received sound is off.
        ((ToggleButton) findViewById(R.id.call_sound)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendToDialer("from_call", isChecked ? "stop_sound" : "start_sound");
            }
        });

        ((ToggleButton) findViewById(R.id.call_record)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This only records the choice; nothing is sent to the service from here.
                isCallRecordingEnabled = isChecked;
            }
        });

        // Every key of the dial pad sends its text as one DTMF digit.
        ViewGroup dialpad = (ViewGroup) findViewById(R.id.call_dialpad);
        // call_dialpad must hold only rows, and every row only Buttons, or the casts fail.
        for (int i = 0; i < dialpad.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) dialpad.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                row.getChildAt(j).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The key's label, such as "5" or "#", is sent as it is.
                        sendToDialer("send_dtmf", ((Button) v).getText().toString());
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ApplicationState is told the screen is in front from resume until pause.
        ApplicationState.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationState.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receivers are removed only here, so the screen keeps updating while it is behind
        // other screens.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rateReceiver);
    }

    /**
     * LocalBroadcastManager delivers only inside this process, so only in-app receivers see these
     * commands.
     */
    private void sendToDialer(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b == null) {
                return;
            }
            // Only the first matching key is handled, in this order; a broadcast that carries two
            // keys updates only the first one.
            if (b.containsKey("display_status")) {
                statusView.setText(b.getString("display_status"));
            } else if (b.containsKey("display_duration")) {
                durationView.setText(b.getString("display_duration"));
            } else if (b.containsKey("remaining_package_mint")) {
                remainingMinutesView.setText(b.getString("remaining_package_mint"));
            } else if (b.containsKey("stop_dialogue")) {
                acceptButton.setVisibility(View.GONE);
            } else if (b.containsKey("call_finish")) {
                statusView.setText(b.getString("call_finish"));
                // The speaker does not stay on for the next call.
                if (SPEAKER_FLAG) {
                    SPEAKER_FLAG = false;
                    sendToDialer("from_call", "stop_speaker");
                }
                // finish leads to onDestroy, which removes both receivers.
                finish();
            }
        }
    };

    private BroadcastReceiver rateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other broadcasts on the dial pad filter are ignored.
            if (intent.hasExtra("rate_duration")) {
                rateView.setText(intent.getStringExtra("rate_duration"));
            }
        }
    };
}
