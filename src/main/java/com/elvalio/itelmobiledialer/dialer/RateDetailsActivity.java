/*
 * Shows the rates for one country, chosen by the caller through the "countryName" and
 * "countryCode" intent extras. onCreate builds a checkRate.jsp URL from the billing URL, the
 * stored username and the country name, then starts loadRates. loadRates shows a spinner, fetches
 * the body on a background thread and splits it on "</br>" into records of the form
 * destination,service,rate. In onPostExecute, records containing "SMS" go to srateList and the
 * others to vrateList. loadVoiceData then binds vrateList to the list view; a failed fetch or an
 * empty body swaps the list for a message view.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class RateDetailsActivity extends Activity {
    private static final String TAG = "RateDetailsActivity";
    /**
     * VrateAdapter is built in loadVoiceData from vrateList and set on voiceRateList.
     */
    private ListAdapter MtuRateAdapter, sRateAdapter, VrateAdapter;
    ProgressDialog progressBar;
    private TextView smsDest, smsServiceType, smsRate, CountryName, NoRateFounds, NoNetAvailable;
    private ListView voiceRateList;
    /**
     * rateAPI is the request URL built in onCreate; returnedRate receives the raw response body
     * once onPostExecute has a non-null result.
     */
    public String rateAPI, returnedRate;
    private SharedPreferences pref;
    /**
     * Set to a non-null value by doInBackground when the fetch throws; onPostExecute checks it
     * before the result, so a failed fetch shows the no-network text rather than the no-rate text.
     */
    private String noDataConnection;
    public static final int OPERATION_FAILED = -1;
    public int numberOfRow;
    /**
     * One row per "</br>" record with three columns (destination, service, rate); only non-SMS
     * records are written, packed from row 0 in arrival order.
     */
    public String eachRow[][] = null;
    public ArrayList<HashMap<String, String>> mturateList, srateList, vrateList;
    private ImageView countryFlag;
    private Handler handler;
    private int countryIndex;
    private String countryCode = "", countrName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // colour.
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(this.getResources().getColor(R.color.status_bar_color));
        }
        setContentView(R.layout.rate_details_activity);
        handler = new Handler(this.getMainLooper());
        voiceRateList = (ListView) findViewById(R.id.voice_rates);
        CountryName = (TextView) findViewById(R.id.country_name);
        NoRateFounds = (TextView) findViewById(R.id.no_rate_found);
        NoNetAvailable = (TextView) findViewById(R.id.no_net_text);
        countryFlag = (ImageView) findViewById(R.id.country_flag_imageview);
        pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        String userName = pref.getString("username", "");
        // Both extras are read without a null check, so the starting intent must carry a bundle;
        // RateListActivity supplies both keys.
        countrName = this.getIntent().getExtras().getString("countryName");
        countryCode = this.getIntent().getExtras().getString("countryCode");

        CountryName.setText(countrName + " +" + countryCode);
        // The country name goes into the query unencoded; doInBackground rebuilds the URL through
        // URI so that characters such as spaces are quoted before the request is sent.
        rateAPI = SIPProvider.getStunInfo().billingUrl + "api/checkRate.jsp?username=" + userName + "&country=" + countrName;
        new loadRates(returnedRate).execute(rateAPI);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void loadVoiceData() {
        // The from keys must match the keys onPostExecute puts into each vrateList map, and
        // vrateList must already be built when this runs.
        VrateAdapter = new SimpleAdapter(this, vrateList, R.layout.rate_details_row_items, new String[]{"DestinationCode", "ServiceType", "Rate"}, new int[]{R.id.destination_code, R.id.service_type, R.id.rates_per_operator}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout v = (LinearLayout) super.getView(position, convertView, parent);
                View divider = v.findViewById(R.id.divider);
                // Hides the divider under the final row only; rows are recycled, so the else
                // branch must restore the divider on a reused view.
                if (position == getCount() - 1) {
                    divider.setVisibility(View.INVISIBLE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
                return v;
            }
        };
        voiceRateList.setAdapter(VrateAdapter);
    }

    /**
     * Runs the rate request off the UI thread and turns the reply into list data on the UI thread;
     * the constructor argument is only kept in the response field.
     */
    private class loadRates extends AsyncTask<String, Void, String> {

        String response;

        public loadRates(String response) {
            this.response = response;
        }

        @Override
        protected void onPreExecute() {
            progressBar = new ProgressDialog(RateDetailsActivity.this);
            // Tapping outside closes the spinner, but the task keeps running and onPostExecute
            // still updates the views.
            progressBar.setCanceledOnTouchOutside(true);
            progressBar.setMessage("Getting Rates...");
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            String text = "";
            URL url;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(urls[0]);
                // The multi-argument URI constructor quotes characters that are illegal in each
                // part. For example, "country=United States" becomes "country=United%20States",
                // which the URL constructor alone would leave as it is.
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                url = uri.toURL();
                Log.v("rateUrl", String.valueOf(url));
                urlConnection = (HttpURLConnection) url.openConnection();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Lines are joined with no separator, so record boundaries come only from the
                // "</br>" markers in the body.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                text = sb.toString();
            } catch (Exception ex) {
                noDataConnection = new String("nonet");
                return null;
            } finally {

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return text;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "onPostExecute " + result);
            ArrayList<String> serviceTypeNameForLoginSpinner = new ArrayList<String>();
            HashMap<String, String> list;

            if (noDataConnection != null) {
                progressBar.dismiss();
                NoNetAvailable.setVisibility(View.VISIBLE);
                voiceRateList.setVisibility(View.GONE);
            } else if (result != null) {
                returnedRate = result;

                // String.split drops trailing empty strings, so "a,b,1</br>c,d,2</br>" gives 2
                // rows, not 3.
                numberOfRow = returnedRate.split("</br>").length;
                eachRow = new String[numberOfRow][3];
                vrateList = new ArrayList<>();
                srateList = new ArrayList<>();

                // An empty body still splits to one element, which is why the empty case is tested
                // separately and shown as no rates.
                if (!returnedRate.equals("")) {
                    String[] hierarchy = returnedRate.split("</br>");
                    int arrayRow = 0;
                    for (String anArrayRow : hierarchy) {

                        // Matches any record with "SMS" anywhere in it, for example as the service
                        // type in "880,SMS,0.01".
                        if (anArrayRow.matches("(.*)SMS(.*)")) {
                            HashMap<String, String> list2 = new HashMap<>();
                            String[] hierarchy2 = anArrayRow.split(",");
                            int elementId2 = 0;
                            for (String aHierarchy2 : hierarchy2) {

                                switch (elementId2) {
                                    case 0:
                                        list2.put("SMSDestinationCode", aHierarchy2);
                                        break;
                                    case 1:
                                        list2.put("SMSServiceType", aHierarchy2);
                                        break;
                                    case 2:
                                        double smsRate = Double.parseDouble(aHierarchy2);
                                        // With no integer digits required, 0.05 formats as ".0500"
                                        // and 1.5 as "1.5000", so the stored value is "$.0500" or
                                        // "$1.5000".
                                        DecimalFormat df1 = new DecimalFormat(".0000");
                                        list2.put("SMSRate", "$" + df1.format(smsRate));
                                        list2.put("SMSCurrencyUnit", "usd/min");
                                        break;
                                }
                                elementId2++;
                            }
                            srateList.add(list2);

                        } else {

                            list = new HashMap<String, String>();
                            // A record is expected to have at most three comma-separated fields,
                            // because each field is written into eachRow's three columns.
                            String[] hierarchy3 = anArrayRow.split(",");

                            int elementId3 = 0;
                            for (String aHierarchy3 : hierarchy3) {
                                eachRow[arrayRow][elementId3] = aHierarchy3;

                                switch (elementId3) {
                                    case 0:
                                        list.put("DestinationCode", eachRow[arrayRow][elementId3]);
                                        break;
                                    case 1:
                                        list.put("ServiceType", eachRow[arrayRow][elementId3]);
                                        break;
                                    case 2:
                                        list.put("Rate", eachRow[arrayRow][elementId3]);
                                        break;
                                }
                                elementId3++;
                            }

                            // Only the first record for each service type reaches the list. For
                            // "880,Mobile,0.02</br>880,Mobile,0.03</br>880,Landline,0.01",
                            // vrateList holds the 0.02 Mobile row and the Landline row.
                            if (!serviceTypeNameForLoginSpinner.contains(list.get("ServiceType"))) {
                                vrateList.add(list);
                                serviceTypeNameForLoginSpinner.add(list.get("ServiceType"));
                            }

                            // Advances only for non-SMS records, so SMS records leave no gaps in
                            // eachRow.
                            arrayRow++;
                        }
                    }

                    progressBar.dismiss();
                    loadVoiceData();
                } else {
                    progressBar.dismiss();
                    NoRateFounds.setVisibility(View.VISIBLE);
                    voiceRateList.setVisibility(View.GONE);
                }
            } else {
                progressBar.dismiss();
                NoRateFounds.setVisibility(View.VISIBLE);
                voiceRateList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes a View so that it can serve as a click handler; it simply performs the normal back
     * navigation.
     */
    public void onBack(View view) {
        onBackPressed();
    }
}
