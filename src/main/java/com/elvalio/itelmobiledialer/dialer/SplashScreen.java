/*
 * Starts DialerService, shows the splash layout and listens on the local "splash_intent" broadcast
 * for two commands: one finishes the activity, the other asks the user for an operator code. The
 * code request is posted through a Handler to a runnable that opens a numeric-input dialog.
 * Pressing OK stores the digits under "op_code" in the "MobileDialer" preferences and broadcasts a
 * restart_sip_provider request. Cancelling the dialog finishes the activity. The Dialpad runnable,
 * when run, opens RootActivity and ends the splash.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class SplashScreen extends Activity{
    /**
     * Extra keys the receiver looks for. STOP_SPLASH is tested first, so an intent carrying both
     * keys only ends the activity.
     */
    public static final String GET_OPERATOR_CODE = "get_operator";
    public static final String STOP_SPLASH = "splash_stop";
	private SharedPreferences preferences ;
    /**
     * Dialog id that links showDialog in GetOperatorCodeRunnable to the case in onCreateDialog.
     */
    private static final int OPERATOR_CODE = 100;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
         startService(new Intent(this, DialerService.class));
		setContentView(R.layout.splash);
        // Registered here and unregistered in onDestroy, so the receiver only acts while this
        // activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("splash_intent"));
        // LocalBroadcastManager delivers broadcasts later on the main looper, so this assignment
        // finishes before onReceive can post the runnable.
        getOperatorCodeRunnable = new GetOperatorCodeRunnable();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	Dialpad dialpad = new Dialpad();
	
	/**
	 * Created during field initialisation on the main thread, so it is bound to the main looper
	 * and posted runnables run on the UI thread.
	 */
	Handler handler = new Handler();
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle data = intent.getExtras();
			
			// Intents without extras are ignored.
			if(data != null){
				
				if(data.containsKey(STOP_SPLASH)){
					endActivity();
				}
				else if(data.containsKey(GET_OPERATOR_CODE)){
					getOperatorCodeFromUser();
				}
			}
		}
	};


	private void endActivity(){
		finish();
	}


	private class Dialpad implements Runnable {

		@Override
		public void run() {
			Intent intent = new Intent(SplashScreen.this, RootActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			SplashScreen.this.startActivity(intent);
			endActivity();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		ApplicationState.activityPaused();
	}

    /**
     * Posting defers showDialog to a later pass of the main loop instead of running it inside the
     * receiver callback.
     */
    public void getOperatorCodeFromUser() {
        handler.post(getOperatorCodeRunnable);
    }

    private SplashScreen.GetOperatorCodeRunnable getOperatorCodeRunnable;

    private final class GetOperatorCodeRunnable implements Runnable {

        @Override
        public void run() {
            // The first call builds the dialog through onCreateDialog. Later calls redisplay the
            // same cached dialog, keeping its EditText and its text.
            showDialog(OPERATOR_CODE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {


        switch (id) {

            case OPERATOR_CODE:
                return createOperatorDialogue(R.string.operator_code, R.string.operator_code_hint);

            default:
                return null;
        }
    }

    /**
     * Builds a dialog with one numeric EditText. The title and hint are string resource ids.
     */
    public Dialog createOperatorDialogue(int title, int hint) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon).setTitle(title);

        final EditText editText = new EditText(this);
        // Limits the keyboard to digits, but an empty string can still be saved if OK is pressed
        // with nothing typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint(hint);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String opCode = editText.getText().toString();
                // commit writes synchronously, so the new code is stored before the restart
                // broadcast goes out.
                preferences.edit().putString("op_code", opCode).commit();
                restartSipProvider();
            }
        });

        // Fires on cancel (back key or touching outside), not on OK, and closes the splash screen.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                exit();
            }
        });

        AlertDialog create = builder.create();
        // Sets the EditText as the dialog content with 10-pixel spacing on each side. This is done
        // after create() but before the dialog is shown.
        create.setView(editText, 10, 10, 10, 10);
        return create;
    }


    private synchronized void restartSipProvider() {

        // The action string must match whatever receiver listens for the GUI intent for the
        // restart to take effect.
        Intent ServiceIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        ServiceIntent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(ServiceIntent);
    }

    private void exit() {

        finish();
    }

}
