/*
 * Hosts a ShowFavoriteFragment in the container view. The Back key does not finish this activity;
 * it asks the parent RootActivity to switch to its dial pad. The delete and done controls have
 * this activity as their click listener.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class ShowFavoriteActivity extends FragmentActivity implements View.OnClickListener{



    private ShowFavoriteFragment showFavoriteFragment;
    private TextView doneButton;
    private ImageView deleteFav;
    private String TAG = "ShowFavoriteActivity";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_fav_activity);
        Log.d(TAG, "onCreate: ");

        showFavoriteFragment = new ShowFavoriteFragment();
        // A new fragment replaces whatever is in the container on every onCreate.
        getSupportFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container,showFavoriteFragment).commit();
        deleteFav = (ImageView) findViewById(R.id.remove_from_fav);
        doneButton = (TextView) findViewById(R.id.done_del_fav);

        deleteFav.setOnClickListener(this);
        doneButton.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Back is consumed; any other key returns false and is reported as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switchToDialPad();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires this activity to be embedded with a RootActivity as its parent, otherwise the cast
     * fails.
     */
    private void switchToDialPad() {

        ((RootActivity) getParent()).switchToDialPad();


    }
}
