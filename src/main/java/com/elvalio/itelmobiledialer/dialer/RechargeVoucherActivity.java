/*
 * Voucher recharge form. It reads the stored username and password at creation. When confirm is
 * clicked with a non-empty card number, it calls RechargeHelper.rechargeAccountByCard against the
 * billing addFundAPI endpoint, passing an empty string as the last argument.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeHelper;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class RechargeVoucherActivity extends Activity implements View.OnClickListener {
	
	private SharedPreferences preferences;
	/**
	 * Evaluated when the activity is constructed, so the billing URL from SIPProvider must be
	 * available before this screen starts.
	 */
	private String mServeruri = SIPProvider.getStunInfo().billingUrl.toString()+"api/addFundAPI.jsp?";
	private String mUser, mPassword;

	EditText cardNo, cardSerial;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_voucher_layout);
		
		cardNo = (EditText) findViewById(R.id.cardNumber);
		cardSerial = (EditText) findViewById(R.id.cardSerial);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
		mUser = preferences.getString("username", "");
		mPassword = preferences.getString("password", "");
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {

		case R.id.backBtn:
			onBackPressed();
			break;
						
		case R.id.confirm:

				String card = cardNo.getText().toString();
				String serial = cardSerial.getText().toString();		
				
				// Only the card number is required. An empty one shows the fill-out toast and
				// sends nothing.
				if(card.length() != 0){
					RechargeHelper helper = new RechargeHelper(this);
					helper.rechargeAccountByCard(mServeruri, mUser, mPassword, card, "");
				}
				else
				{
					Toast.makeText(this, getString(R.string.fill_out_all_info), Toast.LENGTH_SHORT).show();
				}
		break;
	}
	}
}
