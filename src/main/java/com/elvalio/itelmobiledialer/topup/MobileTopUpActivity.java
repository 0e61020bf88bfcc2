/*
 * Runs a staged mobile top-up form. On creation it opens the shared Connector connection and asks
 * for the country list. Each server reply arrives as a broadcast, and the receiver passes it to a
 * loader that fills the matching spinner. Picking a country asks for its operators; picking an
 * operator fills the service types from the cached reply and asks for that operator's amounts; the
 * continue button sends an amount request whose success opens ConfirmTopUpActivity. Background
 * requests run in AsyncTasks that share Connector.dialog as the one progress dialog, and UI work
 * from those threads goes through the Handler made in initViews.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MobileTopUpActivity extends Activity {

	/**
	 * Free-text amount field. The continue button always reads the amount from here, even when the
	 * amount spinner is the visible control.
	 */
	private TextView topUpAmount = null;
	private TextView mobileNumber = null;
	private Spinner country = null;
	private Spinner operator = null;
	private Spinner serviceType = null;
	private TextView locationCurrencyView;

	private Connector connector = null;
	private Button firstNextButton = null;
	private Button secondNextButton = null;
	private ImageButton phonebookButton = null;
	/**
	 * Filled in onCreate from the dialing code of an incoming number. loadCountryData preselects
	 * it only if the server list holds the exact same name; empty means no preselection.
	 */
	private String countryName = "";

	/**
	 * Created in initViews on the main thread, so everything posted to it runs on the UI thread.
	 * setBalance and setRegistrationButton in onCreate need initViews to have run first.
	 */
	private Handler handler = null;

	/**
	 * Set to 1 once the operator step is reached, by either the country selection or the first
	 * button.
	 */
	int stage = 0;
	private LinearLayout lowerLayout = null;
	/**
	 * Orders NameID entries by name with String.compareTo, which is case-sensitive: "Zambia" sorts
	 * before "albania" because upper-case letters have lower code points.
	 */
	Comparator<NameID> comp = new Comparator<NameID>() {
		@Override
		public int compare(NameID lhs, NameID rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	};
	private List<String> phoneList;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MobileTopUpActivity", "BroadcastReceived for action  : " + intent.getAction());
			// Every reply first closes the shared progress dialog, so a request's spinner stays up
			// until its broadcast arrives.
			Connector.dialog.dismiss();
			if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST")) {
				loadCountryData();
			} else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")) {
				loadOperatorData();
			} else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT_LIST")) {
				loadTopUpAmountListData(connector.amountListResponse.amountList);
			} else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")) {
				// A balanceStatus of "0" lets the top-up go ahead; any other value shows the
				// server's status message in the failure dialog instead.
				if (!connector.amountResponse.balanceStatus.equals("0")) {
					showDialogForInsuffiicientCost(connector.amountResponse.statusMessage);
				} else {
					Intent topupActivity = new Intent(MobileTopUpActivity.this, ConfirmTopUpActivity.class);
					String mobNumber = mobileNumber.getText().toString();
					// Strips the international prefix before the number is passed on: "+88017..."
					// and "0088017..." both become "88017...". Numbers without a prefix pass
					// through unchanged.
					if (mobNumber.startsWith("+")) {
						mobNumber = mobNumber.substring(1);
					} else if (mobNumber.startsWith("00")) {
						mobNumber = mobNumber.substring(2);
					}
					topupActivity.putExtra("mobile", mobNumber);
					topupActivity.putExtra("country_index", country.getSelectedItemPosition());

					// The operator spinner shows a sorted copy, so its position does not match
					// operatorList. The index is found by name in the server-ordered list; with no
					// match it ends equal to the list size.
					int index = 0;
					for (NameID temp : connector.operatorListResponse.operatorList) {
						if (temp.getName().equals(operator.getSelectedItem().toString()))
							break;
						index++;
					}
					topupActivity.putExtra("opeartor_index", index);
					topupActivity.putExtra("service_index", serviceType.getSelectedItemPosition());
					// Request code 12322 is checked in onActivityResult, where RESULT_OK from the
					// confirm screen also closes this one.
					MobileTopUpActivity.this.startActivityForResult(topupActivity, 12322);
				}
			} else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")) {
				Log.v("MobileTopUpActivity", "Login failed");
				Toast.makeText(context.getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
				MobileTopUpActivity.this.finish();
			}
		}
	};
	private Dialog messageDialog;
	private TextView dialogueTvMessage;
	private TextView dialogueTvTitle;
	private Button dialogueOkBtn;
	private Spinner topUpAmountListSpinner;
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		ApplicationState.activityPaused();
	}

	private void initViews() {
		handler = new Handler();
		topUpAmount = findViewById(R.id.topup_amount);
		mobileNumber = findViewById(R.id.mobile_number);
		country = findViewById(R.id.topup_country);
		locationCurrencyView = findViewById(R.id.local_currency);
		// Setting a new adapter makes the Spinner report an initial selection. So loading the
		// country list fires this listener and requests operators for the first or preselected
		// country without a tap.
		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (connector.countryListResponse == null || connector.countryListResponse.countryList.size() == 0) {
					Toast.makeText(MobileTopUpActivity.this, R.string.country_not_loaded_please_restart,
							Toast.LENGTH_SHORT).show();
				} else {
					stage = 1;
					operator.requestFocus();
					firstNextButton.setVisibility(View.GONE);
					secondNextButton.setVisibility(View.VISIBLE);
					lowerLayout.setVisibility(View.VISIBLE);
					// Read on the UI thread before the task starts, so the background request uses
					// the position that was chosen at selection time.
					final int selected_country = country.getSelectedItemPosition();

					new AsyncTask<String, String, String>() {
						@Override
						protected void onPreExecute() {
							// Closes the previous progress dialog before the shared reference is
							// replaced, so an older one does not stay on screen. Connector.dialog
							// has already been set by onCreate's task.
							Connector.dialog.dismiss();
							Connector.dialog = ProgressDialog.show(MobileTopUpActivity.this, "",
									getString(R.string.please_wait));
							Connector.dialog.setCancelable(true);
						}

						@Override
						protected String doInBackground(String... arg0) {
							if (!connector.isConnected()) {
								connector.createConnection();
							}
							if (connector.isConnected()) {
								handler.post(new Runnable() {
									@Override
									public void run() {
									}
								});
								Socket socket = connector.getSocket();
								// The key sent is the password from the country-list reply, then
								// the user ID, then Connector.password, joined in that order. The
								// country ID comes from the sorted country list, which matches the
								// spinner positions.
								TopUpEngine.sendTopupOperatorListRequest(socket,
										connector.countryListResponse.password + Connector.userID
												+ Connector.password,
										connector.countryListResponse.countryList.get(selected_country).getId(),
										Connector.userID);
							} else {
								Connector.dialog.dismiss();
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MobileTopUpActivity.this, R.string.not_connected_to_server,
												Toast.LENGTH_LONG).show();
									}
								});
							}
							return null;
						}
					}.execute("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		operator = findViewById(R.id.topup_operator);
		operator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Service types come straight from the cached operator reply. The amount list
				// needs a new server round trip, answered by the TOP_UP_AMOUNT_LIST broadcast.
				loadServiceTypeData(operator.getSelectedItem().toString());
				loadAmountListData(operator.getSelectedItem().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		serviceType = findViewById(R.id.topup_service_type);
		secondNextButton = findViewById(R.id.button_continue);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Avenir_Roman.otf");
		secondNextButton.setTypeface(tf);
		firstNextButton = findViewById(R.id.button_next);
		// Does the same as a country selection, but it reads the country position on the
		// background thread and then disables the country spinner, which fixes the country for the
		// rest of the flow.
		firstNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (connector.countryListResponse == null || connector.countryListResponse.countryList.size() == 0) {
					Toast.makeText(MobileTopUpActivity.this, R.string.country_not_loaded_please_restart,
							Toast.LENGTH_SHORT).show();
				} else {
					stage = 1;
					operator.requestFocus();
					firstNextButton.setVisibility(View.GONE);
					secondNextButton.setVisibility(View.VISIBLE);
					lowerLayout.setVisibility(View.VISIBLE);
					new AsyncTask<String, String, String>() {
						@Override
						protected void onPreExecute() {
							Connector.dialog.dismiss();
							Connector.dialog = ProgressDialog.show(MobileTopUpActivity.this, "",
									getString(R.string.please_wait));
							Connector.dialog.setCancelable(true);
						}

						@Override
						protected String doInBackground(String... arg0) {
							if (!connector.isConnected()) {
								connector.createConnection();
							}
							if (connector.isConnected()) {
								Socket socket = connector.getSocket();
								TopUpEngine.sendTopupOperatorListRequest(socket,
										connector.countryListResponse.password + Connector.userID
												+ Connector.password,
										connector.countryListResponse.countryList
												.get(country.getSelectedItemPosition()).getId(),
										Connector.userID);
							} else {
								Connector.dialog.dismiss();
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MobileTopUpActivity.this, R.string.not_connected_to_server,
												Toast.LENGTH_LONG).show();
									}
								});
							}
							return null;
						}
					}.execute("");
					country.setEnabled(false);
				}
			}
		});
		secondNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the mobile number and the amount must be non-empty, and the operator reply
				// must have arrived, before any request is sent.
				if (validate()) {
					if (connector.operatorListResponse == null) {
						Toast.makeText(MobileTopUpActivity.this, R.string.operator_not_loaded, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// The view values are captured here on the UI thread; the background task then
					// works only from these finals.
					final String amount = topUpAmount.getText().toString();
					final int selected_service = serviceType.getSelectedItemPosition();
					final String selected_operator = operator.getSelectedItem().toString();
					new AsyncTask<String, String, String>() {
						@Override
						protected void onPreExecute() {
							Connector.dialog.dismiss();
							Connector.dialog = ProgressDialog.show(MobileTopUpActivity.this, "",
									getString(R.string.please_wait));
							Connector.dialog.setCancelable(true);
						}

						@Override
						protected String doInBackground(String... arg0) {
							if (!connector.isConnected()) {
								connector.createConnection();
							}
							if (connector.isConnected()) {
								// The operator position is found by name in the server-ordered
								// list. The same position indexes topupTypeList, so the two lists
								// run in parallel, one service-type list per operator. The service
								// position is then used in server order, which is the order
								// loadServiceTypeData(String) shows.
								pos=0;
								for (NameID temp : connector.operatorListResponse.operatorList) {
									Log.i("jdoe-mtu-check", "Selected operator name to Match= " + selected_operator);
									Log.i("jdoe-mtu-check", "comparing with operator name = " + temp.getName());
									Log.i("jdoe-mtu-check", "comparing with operator id = " + temp.getId());
									if (temp.getName().equals(selected_operator)) {
										Log.i("jdoe-mtu-check", "found operator id = " + temp.getId());
										Log.i("jdoe-mtu-check", "pos found = " + pos);
										break;
									}
									pos++;
								}

								Log.i("jdoe-mtu-check", "Sending Operator id = "
										+ connector.operatorListResponse.operatorList.get(pos).getId());

								Socket socket = connector.getSocket();
								TopUpEngine.sendTopupAmountRequest(socket, amount,
										connector.operatorListResponse.operatorList.get(pos).getId(),
										connector.operatorListResponse.topupTypeList.get(pos).get(selected_service)
												.getId(),
										Connector.userID,
										connector.countryListResponse.password + Connector.userID
												+ Connector.password);
							} else {
								Connector.dialog.dismiss();
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MobileTopUpActivity.this, R.string.not_connected_to_server,
												Toast.LENGTH_LONG).show();
									}
								});
							}
							return null;
						}
					}.execute("");
				}
			}
		});
		phonebookButton = findViewById(R.id.button_phonebook);
		phonebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mobileNumber.setText("");
				// Clears the field first. Request code 12321 sends the picked contact to
				// onActivityResult.
				ContactWrapper.getInstance().startActivityForResult(MobileTopUpActivity.this, 12321);
			}
		});
		lowerLayout = findViewById(R.id.lower_layout);
		// The operator, service and amount section stays hidden until the operator step begins.
		lowerLayout.setVisibility(View.GONE);

		//	topup amount spinner
		topUpAmountListSpinner = findViewById(R.id.topup_amount_spinner);
		topUpAmountListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Copies the chosen amount into topUpAmount, so the continue button reads one
				// field whether the amount was picked or typed.
				topUpAmount.setText(parent.getItemAtPosition(position).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setUpDialog();
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			finish();
		}
	}

	/**
	 * Builds the failure dialog once; showDialogForInsuffiicientCost reuses it and resets its text
	 * and button each time.
	 */
	private void setUpDialog() {
		//		create dialog
		messageDialog = new Dialog(this);
		messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		messageDialog.setContentView(R.layout.dialog_for_top_up_response);
		dialogueTvMessage = messageDialog.findViewById(com.hbb20.R.id.message);
		dialogueTvTitle = messageDialog.findViewById(com.hbb20.R.id.title);
		dialogueOkBtn = messageDialog.findViewById(R.id.ok_btn);
	}

	/**
	 * Hides the title and shows the server message in the failure text colour. Cancelling or
	 * pressing OK only closes the dialog, so the form stays filled in for another try.
	 */
	private void showDialogForInsuffiicientCost(final  String message){
		dialogueTvMessage.setText(message);
		dialogueTvTitle.setVisibility(View.GONE);
		dialogueTvMessage.setTextColor(ContextCompat.getColor(this, R.color.top_up_failed_text_color));
		dialogueOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageDialog.dismiss();

			}
		});
		messageDialog.setCancelable(true);
		messageDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = this.getWindow();
		// These window flags let the status bar colour be set. setStatusBarColor exists only from
		// API 21, hence the version check.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (Build.VERSION.SDK_INT >= 21) {
			window.setStatusBarColor(this.getResources().getColor(R.color.status_bar_color));

		}
		setContentView(R.layout.mtu_main);
		initViews();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		// Starts from the values held in static fields. Later changes come through
		// mMessageReceiver on the local broadcast manager.
		setBalance(ITelMobileDialerGUI.balance);
		setRegistrationButton(SIPProvider.registrationFlag);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT_LIST");
		// Registered before the first request and kept until onDestroy, so no response is lost.
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		connector = Connector.getInstance(this);
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				// Closes any progress dialog left from an earlier screen before a new one is
				// placed in the shared field.
				if(!isFinishing())
					dismissProgressDialog();
				Connector.dialog = ProgressDialog.show(MobileTopUpActivity.this, "", getString(R.string.please_wait),
						false, true, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								MobileTopUpActivity.this.finish();
								Toast.makeText(getApplicationContext(), R.string.request_cancelled, Toast.LENGTH_SHORT)
										.show();
							}
						});
				Connector.dialog.setCancelable(true);
			}

			@Override
			protected String doInBackground(String... arg0) {
				// Always opens a new connection and resets the connector's data, so replies cached
				// from an earlier top-up session are not reused.
				connector.createConnection();
				connector.resetAllData();
				if (connector.isConnected()) {
					Socket socket = connector.getSocket();
					TopUpEngine.sendTopupCountryListRequest(socket, Connector.userID);
				} else {
					Connector.dialog.dismiss();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MobileTopUpActivity.this, R.string.not_connected_to_server,
									Toast.LENGTH_LONG).show();
						}
					});
					// Without a connection there is no country list, so the screen closes after
					// the toast is posted.
					MobileTopUpActivity.this.finish();
				}
				return null;
			}
		}.execute("");

		Intent i = getIntent();
		if (i.getStringExtra("number") != null && i.getStringExtra("number").length() > 0) {
			mobileNumber.setText(i.getStringExtra("number"));
			String text = mobileNumber.getText().toString();
			// preselect the country from the number's dialing code
			String countryCode;
			// A single leading 0 marks a national number, so the country code saved at signup is
			// used. "00" is an international prefix and is removed. Otherwise non-digits are
			// stripped, so "+44 20 7946" becomes "44207946" before the code lookup.
			if (text.startsWith("0") && !text.startsWith("00")) {
				countryCode = getApplicationContext().getSharedPreferences("MobileDialer", 0)
						.getString("signup_country_code", "");
				Log.i("jdoe", "countryCode = " + countryCode);

			} else if (text.startsWith("00")) {
				countryCode = Util.getUserCountryCode(text.substring(2));
			} else {
				countryCode = Util.getUserCountryCode(text.replaceAll("\\D", ""));
			}
			// An empty code leaves countryName empty. The index found here picks the country name
			// that loadCountryData later tries to preselect.
			if (countryCode.length() > 0) {
				int index = CountryCodes.getIndexOfArrayFromCountryDialingCode(countryCode);
				Log.i("jdoe", "index = " + index);
				countryName = CountryCodes.countryNames[index];
			}
		}
	}

	@Override
	protected void onResume() {
		ApplicationState.activityResumed();
		super.onResume();
	}

	private void dismissProgressDialog() {
		if (Connector.dialog != null) {
			if (Connector.dialog.isShowing()) {
				Connector.dialog.dismiss();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared on every result, so an old contact's list is never reused.
		phoneList = null;
		if (requestCode == 12321 && resultCode == RESULT_OK) {
			phoneList = ContactWrapper.getInstance().getNameAndPhoneList(this, data.getData());
			// The first entry is the contact's name and the rest are numbers. With fewer than two
			// entries there is no number; with exactly two the single number is filled in; with
			// more, the chooser dialog opens.
			if (phoneList.size() < 2) {
				Toast.makeText(getBaseContext(), R.string.mtu_no_number_found, Toast.LENGTH_SHORT).show();
			} else if (phoneList.size() == 2) {
				mobileNumber.setText(phoneList.get(1));
			} else {
				// removeDialog discards the cached dialog 2, so onCreateDialog builds it again
				// from the new phoneList instead of showing the previous contact's numbers.
				removeDialog(2);
				showDialog(2);
			}
		}
		if (requestCode == 12322 && resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Written by the continue button's background task; it holds the operator position it found by
	 * name.
	 */
	int pos;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 1 builds the number chooser: the contact name is the title and which +
		// 1 skips that name entry. Id 1 shows the amount reply's status message.
		if (id != 1) {
			return new AlertDialog.Builder(this).setTitle(phoneList.get(0)).setItems(phoneList
					.subList(1, phoneList.size()).toArray(new String[] {}), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mobileNumber.setText(phoneList.get(which + 1));
						}
					}).create();
		} else
			return new AlertDialog.Builder(this).setMessage(connector.amountResponse.statusMessage)
					.setPositiveButton(R.string.ok_button, null).create();
	}

	private void loadCountryData() {
		int i = 0;
		int count_country = connector.countryListResponse.countryList.size();
		String[] country_list = new String[count_country];
		// Sorts the connector's own list in place, so spinner positions equal list indices. This
		// is why the operator request can take countryList.get(position) directly.
		Collections.sort(connector.countryListResponse.countryList, comp);
		for (i = 0; i < count_country; i++) {
			country_list[i] = connector.countryListResponse.countryList.get(i).getName();
			
		}
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				country_list);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country.setAdapter(countryAdapter);

		if (countryName.length() > 0 && Arrays.asList(country_list).contains(countryName)) {
			int index = Arrays.asList(country_list).indexOf(countryName);
			country.setSelection(index);
		}
	}

	private void loadOperatorData() {
		int i = 0;
		int count_operator = connector.operatorListResponse.operatorList.size();

		String[] operator_list = new String[count_operator];

		// Sorts a copy so operatorList keeps the server order that topupTypeList depends on. Every
		// lookup against it is therefore done by name.
		ArrayList<NameID> copyList = new ArrayList<NameID>();
		copyList.addAll(connector.operatorListResponse.operatorList);
		Collections.sort(copyList, comp);

		for (i = 0; i < count_operator; i++) {
			operator_list[i] = copyList.get(i).getName();
		}

		ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				operator_list);
		operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operator.setAdapter(operatorAdapter);

		// Shows the currency that came with the operator reply.
		locationCurrencyView.setText(connector.operatorListResponse.currency);
	}

	/**
	 * Requests the amount list of the operator chosen in the spinner, which starts on the first
	 * operator in sorted order.
	 */
	private void loadAmountListData(final String operatorSelected) {
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				// Only closes any open progress dialog and shows no new one. The amount-list
				// broadcast later calls dismiss on Connector.dialog again.
				if(!isFinishing())
					dismissProgressDialog();
			}

			@Override
			protected String doInBackground(String... arg0) {
				int index = 0;
				if (!connector.isConnected()) {
					connector.createConnection();
				}
				if (connector.isConnected()) {
					// Finds the operator by name in the server-ordered list, as the other handlers
					// do, because the spinner shows the sorted copy.
					for (NameID temp : connector.operatorListResponse.operatorList) {
						if (temp.getName().equals(operatorSelected))
							break;
						index++;
					}

					Socket socket = connector.getSocket();
					TopUpEngine.sendAmountListRequest(socket,
							connector.operatorListResponse.operatorList.get(index).getId(), Connector.userID,
							connector.countryListResponse.password + Connector.userID + Connector.password);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MobileTopUpActivity.this, R.string.not_connected_to_server,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				return null;
			}
		}.execute("");
	}

	/**
	 * This overload sorts the connector's service-type list for that position in place. Positions
	 * read after this call refer to the sorted order.
	 */
	private void loadServiceTypeData(int position) {
		int i = 0;
		int count_service = connector.operatorListResponse.topupTypeList.get(position).size();

		String[] service_list = new String[count_service];
		Collections.sort(connector.operatorListResponse.topupTypeList.get(position), comp);
		for (i = 0; i < count_service; i++) {
			service_list[i] = connector.operatorListResponse.topupTypeList.get(position).get(i).getName();
		}
		ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				service_list);
		operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serviceType.setAdapter(operatorAdapter);
	}

	/**
	 * Keeps the server order, so a serviceType position maps straight to the index the continue
	 * button uses in topupTypeList.get(pos).
	 */
	private void loadServiceTypeData(String operator) {
		int i = 0;
		int pos = 0;
		for (NameID temp : connector.operatorListResponse.operatorList) {
			if (temp.getName().equals(operator))
				break;
			pos++;
		}
		int count_service = connector.operatorListResponse.topupTypeList.get(pos).size();

		String[] service_list = new String[count_service];

		for (i = 0; i < count_service; i++) {
			service_list[i] = connector.operatorListResponse.topupTypeList.get(pos).get(i).getName();

		}
		ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				service_list);
		operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serviceType.setAdapter(operatorAdapter);
	}

	@Override
	public void onBackPressed() {
		// Closes the shared progress dialog before leaving.
		Connector.dialog.dismiss();

		super.onBackPressed();
	}

	/**
	 * Checks only for empty text; neither the number format nor the amount format is checked here.
	 */
	public boolean validate() {
		if (mobileNumber.getText().toString().equals("")) {
			Toast.makeText(this, R.string.please_entery_mobile_number, Toast.LENGTH_LONG).show();
			return false;
		}
		if (topUpAmount.getText().toString().equals("")) {
			Toast.makeText(this, R.string.please_enter_topup_amount, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle extra = intent.getExtras();
			if (extra != null) {
				// The balance key is checked first, so an intent that carries both keys updates
				// only the balance.
				if (extra.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					setBalance(extra.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				} else if (extra.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					setRegistrationButton(
							extra.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}
	};

	public void setBalance(final String balance) {
		// Posting through the handler lets this be called from any thread, including receiver
		// callbacks.
		handler.post(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(com.hbb20.R.id.info)).setText(balance);
			}
		});
	}

	public void setRegistrationButton(boolean flg) {

		// The active drawable is used when registration is up, the inactive one otherwise.
		final int id = flg ? R.drawable.active : R.drawable.inactive;
		handler.post(new Runnable() {
			@Override
			public void run() {
				((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(id);
			}
		});
	}

	private void loadTopUpAmountListData(ArrayList<String> amountList) {
		// An empty list (any amount) shows the free-text amount field. A non-empty list replaces
		// the field with the spinner.
		if (amountList.size() > 0) {
			for (int i = 0; i < amountList.size(); i++) {
				Log.v("asmith", "Amount: " + amountList.get(i).toString());
			}
			// Setting the adapter also triggers the spinner's listener, which copies the first
			// amount into topUpAmount before the user picks one.
			topUpAmountListSpinner.setVisibility(View.VISIBLE);
			topUpAmount.setVisibility(View.GONE);

			ArrayAdapter<String> amountAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
					amountList);
			amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			topUpAmountListSpinner.setAdapter(amountAdapter);


		} else {
			// With no fixed amounts the typed value in topUpAmount is what the continue button
			// sends.
			topUpAmountListSpinner.setVisibility(View.GONE);
			topUpAmount.setVisibility(View.VISIBLE);
		}
	}
}
