/*
 * Shows a searchable list of countries, each with its flag and dialing code, all taken from
 * CountryCodes. Typing in the search box rebuilds the adapter with the names that start with the
 * typed text. Tapping a row opens RateDetailsActivity with that country's name and code. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, updates the balance text
 * and the registration icon. RequestCallRateTask and processRateAPIResponse fetch a single-rate
 * reply and split it into the country-name and rate fields; those field updates go through the
 * main-looper handler.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RateListActivity extends Activity {

    private Handler handler;
    private EditText inputSearch, country_Name, call_Rate;
    private ListView countryList;
    private ImageView flag;
    private CountryAdapter adapter;
    /**
     * When names is non-empty, setupCountryAdapter uses names and codes, in matching order,
     * instead of the CountryCodes tables; flags is then derived from codes.
     */
    private String[] names, codes;
    private int[] flags;
    private SharedPreferences pref;
    /**
     * code and countryName are set by the row click handler; processRateAPIResponse updates the
     * rate fields only after code has been set this way.
     */
    String code, countryName, userName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(this.getResources().getColor(R.color.status_bar_color));
        }
        setContentView(R.layout.rate_list);
        pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        userName = pref.getString("username", "");
        flag = (ImageView) findViewById(R.id.flag);
        call_Rate = (EditText) findViewById(R.id.call_rate);
        country_Name = (EditText) findViewById(R.id.country_name);
        inputSearch = (EditText) findViewById(R.id.country_search_edittext);
        countryList = (ListView) findViewById(R.id.country_list);
        countryList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the list's own scrolling and
                // item clicks still happen.
                return false;
            }
        });

        setupCountryAdapter();
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is read from whichever adapter is current, filtered or full, and then
                // mapped back to its index in the CountryCodes tables. The name, flag and code
                // therefore stay consistent even when the filtered position differs from the table
                // index.
                countryName = (String) countryList.getAdapter().getItem(position);
                int countryIndex = CountryCodes.getIndexOfArrayFromCountryName(countryName);
                flag.setImageResource(CountryCodes.countryFlags[countryIndex]);
                code = CountryCodes.countryDialingCodes[countryIndex];
                countryName = CountryCodes.countryNames[countryIndex];
                call_Rate.setText("");
                country_Name.setText("");
                Log.i("devone-test", "RateListActivity code " + code);


                // The extra keys "countryName" and "countryCode" are the ones RateDetailsActivity
                // reads in its onCreate.
                startActivity(new Intent(RateListActivity.this, RateDetailsActivity.class).putExtra("countryName", countryName).putExtra("countryCode", code));
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is read from the field rather than from s; both hold the same value
                // here.
                int textLength = inputSearch.getText().length();
                ArrayList<String> tempCountryNames = new ArrayList<String>();
                ArrayList<Integer> tempFlags = new ArrayList<Integer>();
                ArrayList<String> tempCountryDialingCode = new ArrayList<String>();
                tempCountryNames.clear();
                tempFlags.clear();
                tempCountryDialingCode.clear();
                for (int i = 0; i < CountryCodes.countryNames.length; i++) {
                    // Names shorter than the typed text are skipped, which keeps subSequence
                    // within range.
                    if (textLength <= CountryCodes.countryNames[i].length()) {

                        // Case-insensitive prefix match: "ban" matches "Bangladesh". Empty text
                        // has length 0 and matches every name, which restores the full list.
                        if (inputSearch.getText().toString().equalsIgnoreCase((String) CountryCodes.countryNames[i].subSequence(0, textLength))) {
                            Log.d("devtwo", "devtwo in rate" + String.valueOf(i));
                            tempCountryNames.add(CountryCodes.countryNames[i]);
                            tempFlags.add(CountryCodes.countryFlags[i]);
                            tempCountryDialingCode.add(CountryCodes.countryDialingCodes[i]);
                        }
                    }
                }
                // A new adapter is built on each keystroke; the activity's adapter field still
                // holds the full list.
                countryList.setAdapter(new CountryAdapter(tempCountryNames, tempFlags, tempCountryDialingCode));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        handler = new Handler(getMainLooper());
        // The receiver is registered only here and unregistered in onDestroy, so the two calls
        // must stay paired with the activity's lifecycle.
        LocalBroadcastManager.getInstance(this).registerReceiver(bR, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        View view = findViewById(R.id.main_layout);
        // An empty click listener makes the root layout clickable, so taps on its background are
        // consumed there.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip findViewById. viewType
     * records the isHeader result for the row.
     */
    private static class ViewHolder {
        public TextView countryNameTextView, countryCodeTextView;
        public ImageView countryFlagImageView;
        TextView header;
        LinearLayout head;
        boolean viewType;
        View bottomBar, normalBar;
    }

    private class CountryAdapter extends BaseAdapter {
        private String[] countryNames;
        private int[] countryImageResources;
        private String[] countryDialingCodes;

        /**
         * Keeps the arrays it is given; this is the form used with the CountryCodes tables or the
         * names and codes fields.
         */
        public CountryAdapter(String[] countryNames, int[] countryImageResources, String[] countryDialingCodes) {
            this.countryNames = countryNames;
            this.countryImageResources = countryImageResources;
            this.countryDialingCodes = countryDialingCodes;
        }

        /**
         * Copies three parallel lists into arrays. The lists must be the same length, because only
         * the size of the name list bounds the loop.
         */
        public CountryAdapter(ArrayList<String> countryNamesList, ArrayList<Integer> countryImageResourcesList, ArrayList<String> countryDialingCodesList) {
            this.countryNames = new String[countryNamesList.size()];
            this.countryImageResources = new int[countryImageResourcesList.size()];
            this.countryDialingCodes = new String[countryDialingCodesList.size()];

            for (int i = 0; i < countryNamesList.size(); i++) {
                this.countryNames[i] = countryNamesList.get(i);
                this.countryImageResources[i] = countryImageResourcesList.get(i);
                this.countryDialingCodes[i] = countryDialingCodesList.get(i);
            }
        }

        /**
         * True for the first row, for a row after an empty name, and for a row whose leading
         * letter differs from the previous row's, so "Bahamas" after "Angola" starts a group. Both
         * first letters are upper-cased with the English locale.
         */
        public boolean isHeader(int position) {
            if (position == 0) {
                return true;
            } else {
                String str = countryNames[position];
                String prevString = countryNames[position - 1];
                return prevString.equalsIgnoreCase("") || (Character.isLetter(str.toUpperCase(Locale.ENGLISH).charAt(0)) && !str.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(prevString.toUpperCase(Locale.ENGLISH).substring(0, 1)));
            }
        }

        /**
         * Mirror of isHeader that compares with the next entry, nextString. True
         * for the final row and for the last name of each letter group.
         */
        public boolean isLastItem(int position) {
            if (position == countryNames.length - 1) {
                return true;
            } else {
                String str = countryNames[position];
                String nextString = countryNames[position + 1];
                return nextString.equalsIgnoreCase("") || (Character.isLetter(str.toUpperCase(Locale.ENGLISH).charAt(0)) && !str.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(nextString.toUpperCase(Locale.ENGLISH).substring(0, 1)));
            }
        }

        @Override
        public int getCount() {
            return countryNames.length;
        }

        @Override
        public String getItem(int position) {
            return countryNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is offered; the holder is attached as
            // the tag so the code below can fetch it in either case.
            if (convertView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.rate_country_list_row_layout, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.countryNameTextView = (TextView) convertView.findViewById(R.id.country_name_textview);
                viewHolder.countryFlagImageView = (ImageView) convertView.findViewById(R.id.country_flag_imageview);
                viewHolder.countryCodeTextView = (TextView) convertView.findViewById(R.id.country_code_textview);
                convertView.setTag(viewHolder);
                viewHolder.header = (TextView) convertView.findViewById(R.id.header);
                viewHolder.head = (LinearLayout) convertView.findViewById(R.id.head);
                viewHolder.bottomBar = convertView.findViewById(R.id.bottom_bar);
                viewHolder.normalBar = convertView.findViewById(R.id.normal_bar);
            }
            boolean type = isHeader(position);

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.viewType = type;

            String countryName = countryNames[position];
            viewHolder.countryNameTextView.setText(countryName);
            int countryImageResource = countryImageResources[position];
            viewHolder.countryFlagImageView.setImageResource(countryImageResource);
            String countryCode = countryDialingCodes[position];
            viewHolder.countryCodeTextView.setText('+' + countryCode);
            // The header views are hidden on every row, whether or not isHeader marks the row as a
            // header.
            viewHolder.header.setVisibility(View.GONE);
            viewHolder.head.setVisibility(View.GONE);

            // The last row of each letter group, and the last row of the list, shows bottomBar in
            // place of normalBar. For example, "Angola" followed by "Bahamas" gets bottomBar.
            if (isLastItem(position)) {
                viewHolder.bottomBar.setVisibility(View.VISIBLE);
                viewHolder.normalBar.setVisibility(View.GONE);
            } else {
                viewHolder.normalBar.setVisibility(View.VISIBLE);
                viewHolder.bottomBar.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Takes the second comma field as the country name and the text after the next comma, up to
     * "</br>", as the rate. For example, "880,Bangladesh,0.02</br>" gives the first comma at 3,
     * then "Bangladesh,0.02</br>" with its comma at 10, so the name is "Bangladesh" and the rate
     * is "0.02$".
     */
    protected void processRateAPIResponse(String string) {
        Log.i("devone", "callratecountry = " + string);
        int index = string.indexOf(",");
        String country_name = "", rate = "";
        if (index != -1) {
            index += 1;
            string = string.substring(index).trim();
            index = string.indexOf(",");
            // With only one comma, the name and rate stay empty but are still posted, which clears
            // both fields.
            if (index != -1) {
                country_name = string.substring(0, index).trim();
                index += 1;
                int lastIndex = string.indexOf("</br>");
                if (lastIndex != -1) {
                    rate = string.substring(index, lastIndex).trim() + "$";
                } else {
                    rate = string.substring(index).trim() + "$";
                }
            }

            // Before any row has been tapped, code is null and the parsed values are dropped.
            if (code != null) {
                final String finalCountry_name = country_name;
                final String finalRate = rate;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        country_Name.setText(finalCountry_name);
                        call_Rate.setText(finalRate);
                    }
                });
            }
        } else {
            // A reply with no comma at all shows the chosen country name with an empty rate and a
            // "Rate not found" toast.
            call_Rate.setText("");
            country_Name.setText(countryName);
            Toast.makeText(this, "Rate not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Performs a GET with the Apache client and returns the body with its lines joined by newlines
     * and trimmed, or null on a non-200 status or an error.
     */
    class RequestCallRateTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            String responseString = null;
            try {
                String uri = params[0];
                HttpResponse response = client.execute(new HttpGet(uri));
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = response.getEntity().getContent();
                    responseString = "";
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        responseString += line + "\n";
                    }
                    return responseString.trim();
                } else {
                    Log.d("Debug", "error in status code");
                    // The entity stream is closed before the status is turned into an IOException,
                    // which the handler below turns into a null result.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException ex) {
                Log.e("Error", ex.getMessage());
            } catch (IOException e) {

            } catch (NullPointerException localException) {

            } catch (IndexOutOfBoundsException ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Null means the request failed, so the rate fields are left unchanged.
            if (result == null) return;
            RateListActivity.this.processRateAPIResponse(result);
        }
    }

    /**
     * Reacts to one of two extras: the update_balance string replaces the balance text, and
     * otherwise the update_registration_image flag switches the status icon. Broadcasts without
     * extras are ignored.
     */
    BroadcastReceiver bR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                String balance = bundle.getString("com.elvalio.itelmobiledialer.message.update_balance");
                setBalance(balance);
            } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                boolean registered = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                setRegistrationButton(registered);
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bR);
        super.onDestroy();
    }

    /**
     * The update is posted to the main-looper handler, so it runs on the UI thread after the
     * current callback returns. The info view's id comes from com.hbb20.R, not from the app's own
     * R.
     */
    public void setBalance(String balance) {
        final CharSequence text = balance;
        handler.post(new Runnable() {
            public void run() {
                TextView info = ((TextView) findViewById(com.hbb20.R.id.info));
                info.setText(text);
            }
        });
    }

    /**
     * The drawable is chosen here and applied inside the posted task: active when registered,
     * inactive otherwise.
     */
    public void setRegistrationButton(boolean registered) {
        final int image;
        if (registered) {
            image = R.drawable.active;
        } else {
            image = R.drawable.inactive;
        }
        handler.post(new Runnable() {
            public void run() {
                ImageView registerationsButton = ((ImageView) findViewById(R.id.registration_status));
                registerationsButton.setBackgroundResource(image);
            }
        });
    }

    private void setupCountryAdapter() {
        String[] countryNames;
        String[] countryDialingCodes;
        int[] countryImageResources;
        // With no names supplied, the adapter shares the CountryCodes arrays directly; otherwise
        // each flag is looked up from the dialing code at the same index in codes.
        if ((names == null) || (names.length == 0)) {
            countryNames = CountryCodes.countryNames;
            countryImageResources = CountryCodes.countryFlags;
            countryDialingCodes = CountryCodes.countryDialingCodes;
            adapter = new CountryAdapter(countryNames, countryImageResources, countryDialingCodes);
        } else {
            flags = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                flags[i] = CountryCodes.getCountryFlagFromCountryDialingCode(codes[i]);
            }
            countryImageResources = flags;
            countryNames = names;
            countryDialingCodes = codes;
            adapter = new CountryAdapter(countryNames, countryImageResources, countryDialingCodes);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("devtwo", "age");
        // Only request code 1 with RESULT_OK is handled, and the "switch" extra is read there.
        if (requestCode == 1) {
            Log.d("devtwo", "majhe");
            if (resultCode == RESULT_OK) {
                Log.d("devtwo", "majhe");
                data.getStringExtra("switch");
            }
        }
    }

    public void onBack(View view) {
        onBackPressed();
    }
}
