/*
 * Shows a top-up for confirmation and sends it. The number and the country, operator and service
 * indices come from the launching intent, and every other value is read from the shared Connector
 * instance. Confirming opens a connection if needed and sends the request on a background thread.
 * The answer arrives later as a TOP_UP broadcast, which closes the progress dialog, shows a
 * colour-coded status dialog and stores a TopUpLogEntry. A second, local receiver keeps the
 * balance text and the registration icon up to date.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.TopUpLogEntry;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.net.Socket;
import java.util.Date;

public class ConfirmTopUpActivity extends Activity{

    private TextView mobileNumber = null;
    private TextView topupAmount = null;
    private TextView country = null;
    private TextView operator = null;
    private TextView serviceType = null;
    private TextView cost = null;
    private Button confirmButton = null;
    private String mobileNo = null;
    /**
     * Index into connector.countryListResponse.countryList.
     */
    private int countryIndex = 0;
    /**
     * Indexes both operatorList and the outer level of topupTypeList.
     */
    private int operatorIndex = 0;
    private int serviceIndex = 0;
    /**
     * Created in onCreate on the main thread; setBalance, setRegistrationButton and the background
     * failure path post to it to update views.
     */
    private Handler handler = null;
    private Connector connector = null;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context con, Intent intent) {
            // The shared progress dialog is dismissed for any intent delivered here, before the
            // action is checked.
            Connector.dialog.dismiss();
            String actionString = intent.getAction();
            if (actionString.equals("com.elvalio.itelmobiledialer.topup.TOP_UP")) {
                showDialogForTopUpResponse();
                TopUpLogEntry topUpLogEntry = new TopUpLogEntry();
                // Integer.parseInt throws NumberFormatException if topUpID or statusID is not a
                // decimal integer, and in that case no log entry is stored.
                topUpLogEntry.topupid = Integer
                        .parseInt(connector.dialerTopupResponse.topUpID);
                topUpLogEntry.number = mobileNo;
                topUpLogEntry.amount = connector.amountResponse.topUpAmount;
                topUpLogEntry.status = Integer
                        .parseInt(connector.dialerTopupResponse.statusID);
                // Time is stored as milliseconds since the epoch.
                topUpLogEntry.time = new Date().getTime();
                DataHelper.getInstance(ConfirmTopUpActivity.this).createTopUpLog(topUpLogEntry);
            }
        }
    };

    private Dialog messageDialog;
    private TextView dialogueTvMessage;
    private TextView dialogueTvTitle;
    private Button dialogueOkBtn;

    private void initView()
    {
        // Must run before loadView and before any click, since both read the lists and responses
        // held by this instance.
        connector = Connector.getInstance(this);



        mobileNumber = (TextView)findViewById(R.id.mobile_number);
        topupAmount = (TextView)findViewById(R.id.topup_amount);
        country = (TextView)findViewById(R.id.country);
        operator = (TextView)findViewById(R.id.operator);
        serviceType = (TextView)findViewById(R.id.service_type);
        cost = (TextView)findViewById(R.id.cost);
        confirmButton = (Button)findViewById(R.id.confirm_button);

        Typeface regularCondFont = Typeface.createFromAsset(getAssets(),
                "fonts/Avenir_Roman.otf");
        confirmButton.setTypeface(regularCondFont);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                new AsyncTask<String, String, String>() {

                    @Override
                    protected void onPreExecute() {
                        // Connector.dialog must already be non-null here; it is swapped for a
                        // fresh wait dialog that stays shared through the static field.
                        Connector.dialog.dismiss();
                        Connector.dialog = ProgressDialog.show(ConfirmTopUpActivity.this, "",
                                getString(R.string.please_wait));
                        Connector.dialog.setCancelable(true);
                    }
                    @Override
                    protected String doInBackground(String... arg0) {

                        boolean bConnection = false;
                        // Connects lazily. If createConnection fails, isConnected stays false and
                        // the else branch reports it.
                        if (!connector.isConnected()) {
                            connector.createConnection();
                            bConnection = connector.isConnected();
                        } else {
                            bConnection = true;
                        }

                        if (bConnection == true) {
                            Socket socket = connector.getSocket();
                            int operatorId = connector.operatorListResponse.operatorList
                                    .get(operatorIndex).getId();
                            String mobile = mobileNo;
                            String amount = connector.amountResponse.topUpAmount;
                            String userId = Connector.userID;
                            // The checksum is the plain concatenation of the country-list
                            // password, the user id and the password, in that order.
                            String checksum = connector.countryListResponse.password + Connector.userID + Connector.password;
                            // The reply is not awaited here. The receiver reads
                            // connector.dialerTopupResponse when the TOP_UP broadcast arrives.
                            TopUpEngine.sendDialerTopupRequest(socket, operatorId, mobile,
                                    amount, userId, checksum);

                        }
                        else
                        {
                            Connector.dialog.dismiss();
                            // The toast is posted through handler because this code runs on the
                            // background thread and Toast needs the main looper.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(ConfirmTopUpActivity.this,
                                            R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        // The result is ignored; there is no onPostExecute.
                        return null;
                    }
                }.execute("");

            }
        });

        setUpDialog();
    }

    public void onClick(View v) {
        // Only the back button is handled; clicks from any other view do nothing.
        if (v.getId() == R.id.back_button) {
            onBackPressed();
        }

    }

    private void setUpDialog() {
        //for showing dialogue box
        messageDialog = new Dialog(ConfirmTopUpActivity.this);
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.setContentView(R.layout.dialog_for_top_up_response);
        dialogueTvMessage  = (TextView) messageDialog.findViewById(R.id.message);
        dialogueTvTitle = (TextView) messageDialog.findViewById(R.id.title);
        dialogueOkBtn = (Button) messageDialog.findViewById(R.id.ok_btn);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Paired with ApplicationState.activityResumed in onResume.
        ApplicationState.activityPaused();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }

        // The handler must exist before setBalance and setRegistrationButton below post to it.
        handler = new Handler();
        setContentView(R.layout.mtu_confirm);

        mobileNo = getIntent().getStringExtra("mobile");
        countryIndex = getIntent().getIntExtra("country_index", 0);
        // The extra key is spelled "opeartor_index", and the sender must use the same spelling; a
        // missing extra falls back to index 0.
        operatorIndex = getIntent().getIntExtra("opeartor_index", 0);
        serviceIndex = getIntent().getIntExtra("service_index", 0);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // Shows the current static balance and registration state at once; later changes come
        // through mMessageReceiver.
        setBalance(ITelMobileDialerGUI.balance);
        setRegistrationButton(SIPProvider.registrationFlag);
        initView();
        // loadView depends on the view fields and the connector that initView sets.
        loadView();
        // Listens for the top-up result until onDestroy, so a result that comes while paused is logged too
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("com.elvalio.itelmobiledialer.topup.TOP_UP"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        ApplicationState.activityResumed();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes whichever dialog is showing. A closed response dialog is not shown again on
        // resume, so finish happens only through its OK button.
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both unregister calls match the two registrations made in onCreate.
        unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void loadView() {
        mobileNumber.setText(mobileNo);
        topupAmount.setText(connector.amountResponse.topUpAmount+" "+connector.operatorListResponse.currency);
        country.setText(connector.countryListResponse.countryList.get(countryIndex).getName());
        operator.setText(connector.operatorListResponse.operatorList.get(operatorIndex).getName());
        // topupTypeList holds one list of service types per operator, so serviceIndex picks from
        // the list of the chosen operator.
        serviceType.setText(connector.operatorListResponse.topupTypeList.get(operatorIndex).get(serviceIndex).getName());
        // Appends to the label text set by the layout, so running this twice would repeat the
        // amount.
        cost.setText(cost.getText()+" "+connector.amountResponse.orgCost+" "+connector.amountResponse.systemCurrency);
        final String message = "Top Up amount: "+connector.amountResponse.topUpAmount+" "+connector.operatorListResponse.currency+". " +
                "It will cost "+ connector.amountResponse.orgCost+" "+connector.amountResponse.systemCurrency + " from your account.";


    }

    /**
     * Hides the title, uses black text and makes OK only dismiss the dialog. Because the dialog is
     * not cancelable, only OK or onPause closes it.
     */
    private void showDialogForCost(String message) {

        dialogueTvMessage.setText(message);
        dialogueTvTitle.setVisibility(View.GONE);
        dialogueTvMessage.setTextColor(ContextCompat.getColor(this, R.color.black));

        dialogueOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });

        messageDialog.setCancelable(false);
        messageDialog.show();
    }

    /**
     * Title, message and colour all come from the response that the connector last stored.
     */
    private void showDialogForTopUpResponse() {

        String message = connector.dialerTopupResponse.statusMessage;
        String statusId = connector.dialerTopupResponse.statusID;
        String statusType = connector.dialerTopupResponse.statusType;

        dialogueTvMessage.setText(message);
        dialogueTvTitle.setText(statusType);
        dialogueTvTitle.setVisibility(View.VISIBLE);

        if(statusId.equals("0")){//failed
            dialogueTvMessage.setTextColor(ContextCompat.getColor(this,R.color.top_up_failed_text_color));
            dialogueTvTitle.setTextColor(ContextCompat.getColor(this,R.color.top_up_failed_text_color));
        }else if(statusId.equals("1")){//completed
            dialogueTvMessage.setTextColor(ContextCompat.getColor(this,R.color.top_up_success_text_color));
            dialogueTvTitle.setTextColor(ContextCompat.getColor(this,R.color.top_up_success_text_color));
        }else{ // pending
            dialogueTvMessage.setTextColor(ContextCompat.getColor(this,R.color.top_up_pending_text_color));
            dialogueTvTitle.setTextColor(ContextCompat.getColor(this,R.color.top_up_pending_text_color));
        }


        // OK always finishes with RESULT_OK, whether the status was failed, completed or pending.
        dialogueOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        messageDialog.setCancelable(false);
        messageDialog.show();
    }

    /**
     * Posting through handler lets this be called from any thread; the text lands in the R.id.info
     * view once the post runs.
     */
    public void setBalance(String text) {
        final CharSequence text1 = text;
        handler.post(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.info)).setText(text1);
            }

        });
    }
    public void setRegistrationButton(final boolean status) {
        // true shows the active drawable, false shows the inactive one.
        final int id = status ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {
            public void run() {
                ((ImageView) findViewById(R.id.registration_status))
                        .setBackgroundResource(id);
            }

        });
    }
    /**
     * Intents with no extras are ignored. The balance key is checked first, so an intent carrying
     * both keys only updates the balance.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                setBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                setRegistrationButton(bundle
                        .getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));

            }

        }
    };


    /**
     * Builds an OK-only alert from the stored status message; pressing OK finishes with RESULT_OK,
     * the same as the response dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(ConfirmTopUpActivity.this)
                .setMessage(connector.dialerTopupResponse.statusMessage)
                .setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }).create();
    }

}
