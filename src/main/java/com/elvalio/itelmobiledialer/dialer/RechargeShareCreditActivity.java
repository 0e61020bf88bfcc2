/*
 * Form for moving credit from this account to another. On confirm it reads a pin, an amount and a
 * password and checks them. It then passes them, with the stored username, to
 * RechargeHelper.transferBalance against the billing addFundAPI endpoint. The three fields are
 * cleared as soon as the helper call returns.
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

public class RechargeShareCreditActivity extends Activity implements View.OnClickListener {

	private SharedPreferences preferences;
	/**
	 * Evaluated at field initialisation, so SIPProvider.getStunInfo() must already hold a billing
	 * URL before this activity is constructed.
	 */
	private String mServeruri = SIPProvider.getStunInfo().billingUrl.toString() + "api/addFundAPI.jsp?";
	private String mUser;

	EditText pin, pass, amount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
		setContentView(R.layout.recharge_share_credit_layout);

		mUser = preferences.getString("username", "");
		pin = (EditText) findViewById(R.id.pin);
		amount = (EditText) findViewById(R.id.amount);
		pass = (EditText) findViewById(R.id.pass);

	}

	@Override
	public void onClick(View v) {

		// Only backBtn and confirm are handled; any other view id falls through and does nothing.
		switch (v.getId()) {

			case R.id.backBtn:

				onBackPressed();
			break;
			

			
			case R.id.confirm:  

				String card = pin.getText().toString();
				String amountStr = amount.getText().toString();
				String password = pass.getText().toString();

				if(card.length() != 0 && amountStr.length() != 0 && password.length() != 0){
					
					// Only the literal text "0" is refused. Inputs such as "00" or "0.0" reach the
					// helper unchanged.
					if(amountStr.equalsIgnoreCase("0"))
					{
						Toast.makeText(this, "Amount must be greater than 0" , Toast.LENGTH_SHORT).show();
					}
					else
					{
						RechargeHelper helper = new RechargeHelper(this);
						helper.transferBalance(mServeruri, mUser, password, card, amountStr);
						resetFields();
					}
				}
				else
				{
					Toast.makeText(this, "Please fill out all the information needed", Toast.LENGTH_SHORT).show();
				}
			break;
		}

	}
	
	private void resetFields()
	{
		pin.setText("");
		amount.setText("");
		pass.setText("");
	}
}
