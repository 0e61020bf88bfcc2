/*
 * Shows the two recharge choices inside a RootActivity host. Each button opens its recharge screen
 * only while SIPProvider.registrationFlag is set; otherwise the click does nothing and shows no
 * message. The Back key never finishes this activity: it asks the parent to switch to the dial pad
 * instead.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class RechargeOptionActivity extends Activity {

	static final String TAG = "Recharge";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recharge_option);


                RelativeLayout inAppPaymentCounter = (RelativeLayout) findViewById(R.id.in_app_purchase_button);
                RelativeLayout cashuPaymentCounter = (RelativeLayout) findViewById(R.id.recharge_cashu_button);


                inAppPaymentCounter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The flag is read on every click rather than once in onCreate, so a
						// registration that completes after the screen opens is picked up.
						if (SIPProvider.registrationFlag) {

                            startActivity(new Intent(RechargeOptionActivity.this, FanytelInAppPurchaseNEWActivity.class));

                        }

					}
				});


                cashuPaymentCounter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (SIPProvider.registrationFlag) {

                            startActivity(new Intent(RechargeOptionActivity.this, RechargeVoucherActivity.class));
                        }

					}
				});


    }


		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Returning true consumes Back, so the default finish never runs. Every other key
			// returns false without calling super, so this screen does not handle it.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				switchToDialPad();
				return true;
			} else {
				return false;
			}
		}

		
	    private void switchToDialPad() {
		    // getParent() is cast with no null check, so this activity must be hosted as a child
		    // of RootActivity.
		    RootActivity parent = (RootActivity)getParent();
	    	parent.switchToDialPad();
		}

}
