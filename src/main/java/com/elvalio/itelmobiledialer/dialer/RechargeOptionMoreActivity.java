/*
 * Recharge menu opened as a standalone screen. It colors the status bar, reuses the shared
 * recharge layout and wires three buttons, each of which requires SIPProvider.registrationFlag.
 * In-app purchase opens FanytelInAppPurchaseNEWActivity, and the cashu button opens
 * RechargeWEBActivity with two boolean extras. Online payment hands an external browser a URL
 * built from the stored username. When the user is not registered, every button shows the same
 * short toast instead.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class RechargeOptionMoreActivity extends Activity {

	static final String TAG = "Recharge";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Drawing system bar backgrounds and clearing translucent status are what let the
		// setStatusBarColor call below take effect. That call exists only from API 21, hence the
		// version check.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		if (Build.VERSION.SDK_INT >= 21) {
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}

		setContentView(R.layout.activity_recharge_option);


		RelativeLayout appPurchaseCounter = (RelativeLayout) findViewById(R.id.in_app_purchase_button);
		RelativeLayout cashuPaymentCounter = (RelativeLayout) findViewById(R.id.recharge_cashu_button);
		// recharge_online_button must exist in activity_recharge_option. RechargeOptionActivity
		// inflates the same layout but never wires this button.
		RelativeLayout onlinePaymentCounter = (RelativeLayout) findViewById(R.id.recharge_online_button);


		appPurchaseCounter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (SIPProvider.registrationFlag) {

					startActivity(new Intent(RechargeOptionMoreActivity.this, FanytelInAppPurchaseNEWActivity.class));
				}
				else {
					Toast.makeText(RechargeOptionMoreActivity.this, "Not registered!!!", Toast.LENGTH_SHORT).show();
				}

			}
		});


		cashuPaymentCounter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (SIPProvider.registrationFlag) {
					Intent intent = new Intent(RechargeOptionMoreActivity.this, RechargeWEBActivity.class);
					// Both extras are always set to true. What they select is decided by the
					// receiving activity.
					intent.putExtra("cashu", true);
					intent.putExtra("online_payment", true);
					startActivity(intent);
				}
				else {

					Toast.makeText(RechargeOptionMoreActivity.this, "Not registered!!!", Toast.LENGTH_SHORT).show();
				}

			}
		});


        onlinePaymentCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SIPProvider.registrationFlag) {


                    // Reads the username saved in the private MobileDialer file. If none was
                    // stored, the empty default produces a URL with an empty account parameter.
                    SharedPreferences preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
                    String mUserName = preferences.getString("username", "");
                    String paymentURL = "https://dialer.example/buy-credits/?account="+mUserName;

                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // ACTION_VIEW for this URL. The catch turns that into a long toast instead of
                    // a crash.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(paymentURL));
                        startActivity(browserIntent);

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(RechargeOptionMoreActivity.this, "No application can handle this request."
                                + " Please install a webbrowser",  Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }


                }
                else {

                    Toast.makeText(RechargeOptionMoreActivity.this, "Not registered!!!", Toast.LENGTH_SHORT).show();
                }

            }
        });



    }




	/**
	 * Click handler for a back view declared in the layout XML, so it must stay public and take a
	 * single View argument.
	 */
	public void onBack(View v){
		onBackPressed();
	}

}
