/*
 * Shows the signup screen and routes its two buttons either to the signup flow or to the login
 * screen, finishing itself in both cases. The back key opens an exit confirmation dialog that
 * onCreateDialog builds. Confirming it sends a local "splash_intent" broadcast with an "exit"
 * extra and then closes this screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class SignupMainActivity extends Activity {

    /**
     * Dialog id that onKeyDown passes to showDialog and that onCreateDialog matches to build the
     * exit confirmation.
     */
    private final static int EXIT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_fanytel_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches on the clicked view's id. Each branch starts the next activity and then finishes
     * this one, so pressing back there does not return to this screen.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signup_button:

                Intent fanyTelSignup = new Intent(this, SignupFanyTelActivity.class);
                // setFlags replaces any existing flags, so it has to come before addFlags;
                // swapping the two calls would drop FLAG_ACTIVITY_NEW_TASK.
                fanyTelSignup.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                fanyTelSignup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fanyTelSignup);
                finish();
                break;

            case R.id.login_button:
                startActivity(new Intent(this, SignupLoginActivity.class));
                finish();

                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);


        // Only the back key gets handling here. Returning false reports every key, including back,
        // as not consumed.
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                showDialog(EXIT);
                break;
        }

        return false;
    }


    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case EXIT:
                // The activity's managed-dialog mechanism caches the dialog returned for an id, so
                // this builder runs only on the first showDialog(EXIT).
                Dialog exit = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exit();
                            }
                        })
                        .setNegativeButton(R.string.no_button, null)
                        .create();
                return exit;
            default:
                return null;
        }
    }

    /**
     * Sends the broadcast before finishing, so receivers registered with LocalBroadcastManager for
     * "splash_intent" are notified even though this activity is closing.
     */
    private void exit() {

        Intent exitIntent = new Intent("splash_intent");
        exitIntent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(exitIntent);
        finish();

    }


}
