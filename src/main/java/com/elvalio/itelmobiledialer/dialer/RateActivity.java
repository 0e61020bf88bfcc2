/*
 * Screen where the user types or picks a phone number and sees the call rate to it, along with the
 * current balance and the SIP registration icon. Each change to the input builds a checkRate.jsp
 * URL on the billing server and runs RequestCallRateTask. That task fetches the reply off the main
 * thread and passes it to processRateAPIResponse, which formats the leading number to four
 * decimals. Balance, registration and rate-duration updates arrive through a local broadcast
 * receiver registered in onCreate and unregistered in onDestroy. Contacts are picked through
 * ContactWrapper; a contact with several numbers is offered in a dialog.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RateActivity extends Activity {
    private String mUser;
    private EditText input;
    private TextView output;
    private Handler handler;
    private SharedPreferences pref;
    /**
     * The list from getNameAndPhoneList: element 0 is used as the dialog title and the rest as
     * numbers, so a size below 2 means no number was found.
     */
    private List<String> phoneList = new LinkedList<String>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = getSharedPreferences("MobileDialer", 0);
        setContentView(R.layout.rate);

        mUser = pref.getString("username", "");

        input = ((EditText) findViewById(R.id.input));

        output = ((TextView) findViewById(R.id.output));
        // Created on the main thread, so runnables posted to it update views there. It must exist
        // before setBalance and setRegistrationButton below, which post through it.
        handler = new Handler();

        // Initial balance and registration come from static fields; later changes arrive through
        // bR.
        setBalance(ITelMobileDialerGUI.balance);
        setRegistrationButton(com.elvalio.itelmobiledialer.signalling.SIPProvider.registrationFlag);

        IntentFilter intentFilter = new IntentFilter("com.elvalio.dialer.dialpad_intent_filter");
        LocalBroadcastManager.getInstance(this).registerReceiver(bR, intentFilter);	// receives rate, balance and registration updates

        input.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Clearing the field clears the rate; any other text starts a new rate request.
                if (s.length() == 0)
                    output.setText("");
                else
                    getRateDurationByHTTPAPI(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

            /* intent broadcast to call RateCalculation api */
            private void sendRateBroadcast(String num)
            {
                Intent broadcastIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                broadcastIntent.putExtra("get_rate_duration", num);
                LocalBroadcastManager.getInstance(RateActivity.this).sendBroadcast(broadcastIntent);
            }

        });
        input.requestFocus();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        showKeypad();
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate, so bR receives no broadcasts after the activity
        // is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bR);
        super.onDestroy();
    }

    /**
     * Ignores an empty reply or one containing the undefined string. Otherwise it removes CR and
     * LF characters and shows the call_rate label followed by the reply, but only while the input
     * still holds text.
     */
    public void processResponse(String response) {
        if(response.equals("") || response.contains(getString(R.string.undefined))) return;

        String cleanedBuff= "";
        for(int i=0; i<response.length(); i++) {
            if(response.charAt(i) == '\r' || response.charAt(i) == '\n') continue;
            cleanedBuff += response.charAt(i);
        }

        response = cleanedBuff;

        float dialerBalance = 0f;

        try{
            dialerBalance = Float.parseFloat(com.elvalio.itelmobiledialer.signalling.SIPProvider.currentBalance) / Float.parseFloat(response);
        }catch(NumberFormatException e){

        }

        Float.toString(Math.round(dialerBalance*100)/100);

        // Skipped when the input is empty, so a late reply does not refill a rate the user has
        // just cleared.
        if(input.getText().length() != 0) {
            final String output_string = getString(R.string.call_rate) + response;
            handler.post(new Runnable() {
                public void run() {
                    output.setText(output_string);
                }
            });
        }
    }

    public void onClick(View v) {
        if(v.getId() == R.id.add_contact) {
            // The view id doubles as request code, so onActivityResult and showDialog receive
            // R.id.add_contact as their id.
            ContactWrapper.getInstance().startActivityForResult(this, v.getId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK) {
            phoneList = ContactWrapper.getInstance().getNameAndPhoneList(this, data.getData());
            int numOfPhoNum =  phoneList.size();

            // Size 1 or less means no number, and size 2 means exactly one, which goes straight
            // into the input. replaceAll("\\D", "") keeps digits only, so "+1 (23) 45" becomes
            // "12345".
            if(numOfPhoNum < 2) {
                Toast toast = Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG);
                toast.show();
            } else if (numOfPhoNum == 2){
                input.setText(phoneList.get(1).replaceAll("\\D", ""));
            } else {
                // removeDialog comes first so that onCreateDialog builds a new dialog from the
                // current list instead of a cached one.
                removeDialog(requestCode);
                showDialog(requestCode);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Removing the title leaves only numbers in phoneList, so the item index "which" points
        // straight at the chosen number.
        String title = phoneList.remove(0);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setIcon(R.drawable.icon)
                .setItems(phoneList.toArray(new String[0]), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        input.setText(phoneList.get(which).replaceAll("\\D", ""));
                    }
                })
                .create();
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and consumes the key; every other key returns false.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();

                return true;
        }

        return false;
    }

    private void showKeypad() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInputFromInputMethod(input.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Posts through handler so the caller may be on any thread; the text is shown exactly as
     * given.
     */
    public void setBalance(String balance) {
        final String output_string = balance;
        handler.post(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.info)).setText(output_string);
            }
        });
    }

    public void setRegistrationButton(final boolean registrationStatus) {
        final int imageResource = registrationStatus ? R.drawable.active : R.drawable.inactive;

        handler.post(new Runnable() {
            public void run() {
                ImageView mImageViewRegistraion = (ImageView)findViewById(R.id.registration_status);
                mImageViewRegistraion.setBackgroundResource(imageResource);
            }
        });
    }
    public void onBack(View v) {
        onBackPressed();
    }

    /**
     * First handles a rate_duration extra when the action matches. It then checks the extras for a
     * balance or registration update, each independently of the action. Since the second test is
     * an else-if, a balance update is handled and a registration update in the same intent is not.
     */
    BroadcastReceiver bR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
            if("com.elvalio.dialer.dialpad_intent_filter".equals(i.getAction())) {
                String duration = i.getStringExtra("rate_duration");
                if(duration != null){
                    // The server's "undefined" is shown as readable text, and only while the input
                    // is non-empty.
                    if(duration.equalsIgnoreCase("undefined"))
                        duration = "Rate Not Available";
                    if(input.getText().length() > 0)
                        output.setText(duration);
                }

            }

            Bundle extra = i.getExtras();
            if(extra != null) {
                if(extra.containsKey("com.elvalio.itelmobiledialer.message.update_balance") ) {
                    setBalance(extra.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                }
                else if(extra.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")){
                    setRegistrationButton(extra.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    /**
     * Builds billingUrl + "api/checkRate.jsp?username=...&dialedNumber=..." with both values
     * URL-encoded. The path is appended with no separator added. If encoding throws, no request is
     * started.
     */
    private void getRateDurationByHTTPAPI(String inputStr)
    {
        boolean success = false;
        String requestURL = "";
        try {
            requestURL = SIPProvider.getStunInfo().billingUrl.toString()
                    + "api/checkRate.jsp?username="+ URLEncoder.encode(mUser, "UTF-8")
                    + "&dialedNumber="+ URLEncoder.encode(inputStr, "UTF-8");
            success = true;
        } catch (UnsupportedEncodingException e) {
            success = false;
        }
        if(success == true) new RequestCallRateTask().execute(requestURL);
    }

    /**
     * Runs from onPostExecute; the rate is the trimmed text before the first '<', and a reply
     * without '<' changes nothing. Example: "0.05<br>" gives "0.05", shown as "0.0500".
     */
    protected void processRateAPIResponse(String s)
    {
        // the rate value comes before the first markup tag
        Log.i("jdoe", "callratecountry = "+s);
        int loc = s.indexOf("<");
        if(loc != -1)
        {
            String amount = s.substring(0, loc).trim();

            final String dis_rate = getDisplayRate(amount);
            RateActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked on the main thread so a reply arriving after the field was cleared
                    // leaves the output empty.
                    if(input.getText().length() != 0)
                        output.setText(dis_rate);
                }
            });
        }
    }

    private class getRateDuration extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Formats a number with exactly four decimals: "0.1" becomes "0.1000". Text that does not
     * parse as a number is returned unchanged.
     */
    private String getDisplayRate(String rate)
    {
        try
        {
            Double d = Double.parseDouble(rate);
            Log.i("jdoe-test", "d (amount) = "+ d.toString());
            DecimalFormat df = new DecimalFormat("0.0000");
            return df.format(d);
        }catch(NumberFormatException e){
            return rate;
        }
    }

    /* call rate for country */
    class RequestCallRateTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... uri)
        {

            // GETs uri[0]. On HTTP 200 it reads the body line by line, joins the lines with
            // newlines and trims the result. Any other status closes the content stream and throws
            // an IOException. Every caught exception returns null.
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;

            try
            {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    String buff="";
                    InputStream inputStream = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        buff += (line + "\n");
                    }

                    responseString = buff.trim();

                } else{
                    //Closes the connection.
                    Log.d("Debug", "error in status code");
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
                Log.e("Error", e.getMessage());
                return responseString;
            } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
                return responseString;
            }

            Log.i("jdoe", "response string "+responseString);
            return responseString;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // A null result means the request failed; nothing on screen changes.
            if(result == null) return;

            processRateAPIResponse(result);
        }
    }
}
