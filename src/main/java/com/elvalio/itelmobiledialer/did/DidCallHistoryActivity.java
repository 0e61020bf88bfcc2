/*
 * Lets the user pick a from day and a to day, requests the call history of a DID number over that
 * range, and lists the records through DIDCallHistoryAdapter. On creation it reads the number from
 * the "didnumber" intent extra, sets the range to one month ago through today, and requests at
 * once. Later requests run only when submit is tapped. Dates are kept as "dd MMM yyyy" strings,
 * the same form the text views show. They are converted to "yyyy-MM-dd%20HH:mm:ss" just before
 * CallHistoryAPITask runs on the thread pool. The task reports back through onCallHistoryResponse,
 * which builds a new adapter each time.
 */
package com.elvalio.itelmobiledialer.did;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DidCallHistoryActivity extends Activity implements View.OnClickListener, OnCallHistoryResponseListener {

    private String TAG = "CallHistory";

    private TextView fromTimeTv;
    private TextView toTimeTv;
    private TextView submit;
    private ListView listView;

    /**
     * Stays 0 until the matching date is picked in a dialog. The default range does not set these,
     * so the from/to order check is skipped until both ends have been picked.
     */
    private long fromDateMills;
    private long toDateMills;

    private String fromTime;
    private String toTime;

    private int currentYear;
    private int currentMonth;
    private int currentDay;
    /**
     * Today's date, set once in setFromAndToTimeDate and sent with every request as the third time
     * value.
     */
    private String currentTime;

    private String didNumber;

    private DIDCallHistoryAdapter didCallHistoryAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_did_call_history);
        // Must run before setFromAndToTimeDate, which writes to the text views. didNumber must
        // also be read first, because that method calls callApi straight away.
        initView();
        didNumber = getIntent().getStringExtra("didnumber");
        setFromAndToTimeDate();
        initListeners();
    }

    private void parseDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatter2 = new SimpleDateFormat("dd MMM yyyy");

        try {
            Date date  = formatter.parse("0023-03-12 14:14:50");

            String dateString = formatter2.format(date);
            Log.d(TAG, "parseDate: "+dateString);


            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int year = calendar.get(Calendar.YEAR);
            int hour = calendar.get(Calendar.HOUR);
            int min = calendar.get(Calendar.MINUTE);
            int sec = calendar.get(Calendar.SECOND);
            int period = calendar.get(Calendar.AM_PM);
            Log.d(TAG, "parseDate: "+hour);
            Log.d(TAG, "parseDate: "+min);
            Log.d(TAG, "parseDate: "+sec);

        }catch (ParseException e){
        }
    }

    /**
     * Colours characters 3 to 6, which is the month in "12 Mar 2023". The string must be at least
     * six characters long for setSpan to accept that range.
     */
    private Spannable getSpannableDateText(String date) {
        Spannable spannable = new SpannableString(date);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#d45600")),3,6,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
    /**
     * Takes a 0-based month index and returns its full name in the default locale, for example 2
     * gives "March". Any index outside 0 to 11 returns "wrong".
     */
    String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        return month;
    }

    /**
     * "12 Mar 2023" becomes "2023-03-12%2000:00:00". The %20 passes through as literal text
     * because it holds no pattern letters. The time is always midnight because the input has no
     * time part. Returns "" when parsing fails.
     */
    private String convertDateToUrlFormat(String timeText) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");

        try {
            Date date  = formatter.parse(timeText);
            String parsedTimeText = formatter2.format(date);
            Log.d(TAG, "convertDateToUrlFormat: "+parsedTimeText);
            return parsedTimeText;
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void setFromAndToTimeDate() {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        Date now = today.getTime();

        currentYear = today.get(Calendar.YEAR);
        currentMonth = today.get(Calendar.MONTH);       // ranges from 0-11, not 1-12!!!
        currentDay = today.get(Calendar.DAY_OF_MONTH);

        toTime = sdf.format(now);
        currentTime = sdf.format(now);

        Log.d(TAG, "setFromAndToTimeDate: now "+toTime);
        toTimeTv.setText(getSpannableDateText(toTime));

        // Calendar.add clamps to the target month's length, so 31 Mar gives 28 or 29 Feb as the
        // from day.
        today.add(Calendar.MONTH,-1);
        now = today.getTime();
        fromTime = sdf.format(now);

        Log.d(TAG, "setFromAndToTimeDate: one month ago "+fromTime);
        fromTimeTv.setText(getSpannableDateText(fromTime));

        callApi();
    }

    private void initView() {
        fromTimeTv = (TextView) findViewById(R.id.from_time);
        toTimeTv = (TextView) findViewById(R.id.to_time);
        submit = (TextView) findViewById(R.id.submit);
        listView = (ListView) findViewById(R.id.list_view);
    }

    private void initListeners() {
        fromTimeTv.setOnClickListener(this);
        toTimeTv.setOnClickListener(this);
        submit.setOnClickListener(this);
    }

    /**
     * Formats epoch milliseconds as "dd MMM yyyy", and returns "xx" if formatting throws.
     */
    private String getDate(long dateInMills){
        try{
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
            return formatter.format(new Date(dateInMills));
        }catch (Exception e){
            return "xx";
        }
    }
    private String getDate(Calendar calendar){
        try{
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

            return formatter.format(calendar.getTime());
        }catch (Exception e){
            return "xx";
        }
    }

    @Override
    public void onClick(View view) {
        // Matching is by view identity against the fields set in initView.
        if(view == fromTimeTv){
            openDatePickerForFromDate();
        }else if(view == toTimeTv){
            openDatePickerForToDate();
        }else if(view == submit){
            callApi();
        }
    }

    private void callApi() {
        // Without a connection, it shows the dialog and sends no request.
        if (!Util.isInternetAvailable(this)) {
            Util.showNoInternetDialog(this);
            return;
        }
        String toTimeText = convertDateToUrlFormat(toTime);
        String fromTimeText = convertDateToUrlFormat(fromTime);
        String currentTimeText = convertDateToUrlFormat(currentTime);
        new CallHistoryAPITask(fromTimeText,toTimeText,currentTimeText,didNumber,this,
                this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private DatePickerDialog.OnDateSetListener callbackFromDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            Calendar newCal = new GregorianCalendar(year, monthOfYear,
                    dayOfMonth);

            // Rejects a from day later than the chosen to day, but only once a to day has been
            // picked. The GregorianCalendar is at local midnight of the selected day.
            if(toDateMills !=0 && newCal.getTimeInMillis() >toDateMills){
                Toast.makeText(DidCallHistoryActivity.this,"Please select a valid 'From Date'",Toast.LENGTH_SHORT).show();
            }else{
                fromDateMills = newCal.getTimeInMillis();
                fromTime = getDate(newCal);
                fromTimeTv.setText(getSpannableDateText(fromTime));
            }
        }
    };

    private DatePickerDialog.OnDateSetListener callbackToDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            Calendar newCal = new GregorianCalendar(year, monthOfYear,
                    dayOfMonth);

            // Mirrors the from-day check: the to day may not fall before a picked from day.
            if(fromDateMills!=0 && fromDateMills >newCal.getTimeInMillis()){
                Toast.makeText(DidCallHistoryActivity.this,"Please select a valid 'To Date'",Toast.LENGTH_SHORT).show();
            }else{
                toDateMills = newCal.getTimeInMillis();
                toTime = getDate(newCal);
                toTimeTv.setText(getSpannableDateText(toTime));
            }
        }
    };
    private void openDatePickerForFromDate() {
        // The dialog always opens on today, not on the current selection. setMaxDate blocks days
        // after today.
        DatePickerDialog dialog = new DatePickerDialog(DidCallHistoryActivity.this,R.style.DatePickerDialogTheme,callbackFromDate,currentYear,currentMonth,currentDay);
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    private void openDatePickerForToDate() {
        DatePickerDialog dialog = new DatePickerDialog(DidCallHistoryActivity.this,R.style.DatePickerDialogTheme,callbackToDate,currentYear,currentMonth,currentDay);
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis() );
        dialog.show();
    }

    @Override
    public void onCallHistoryResponse(ArrayList<CallHistory> callHistories) {
        Log.d(TAG, "onCallHistoryResponse: "+callHistories.size());
        didCallHistoryAdapter = new DIDCallHistoryAdapter(callHistories,this );
        listView.setAdapter(didCallHistoryAdapter);
    }

    /**
     * Takes a View so it can act as a click handler, and behaves exactly like the back button.
     */
    public void onBack(View view) {
        onBackPressed();
    }
}
