/*
 * Fetches a user's recharge history from the billing server with two HTTP GETs on whatever thread
 * runs it, while a blocking dialog is shown through the supplied Handler. The first request sends
 * the user name and PIN and reads a nonce from the JSON array it gets back. The second request
 * sends an MD5 of nonce, user name and PIN, plus a one-month time window in epoch milliseconds.
 * Its reply goes to ReportObject.processSecondUrl together with the caller's list. The dialog is
 * then dismissed and the outcome reaches the caller as a numeric code through
 * ReportInterface.callback.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportThread implements Runnable{
	
	private static final String TAG="ReportThread";
	/**
	 * Set together by setFromAndToTimeDate: currentTime and toTime hold the same formatted
	 * instant, and fromTime holds the instant one calendar month earlier.
	 */
	private String currentTime;
	private String fromTime="";
	private String toTime="";
	ReportInterface reportInterface;
	ArrayList<ReportObject> list;
	private int currentDay;
	private int currentMonth;
	private int currentYear;
	Handler handler;
	Context context;
	String userName;
	String pin;
	/**
	 * Created asynchronously on the handler's thread by the constructor, so it is only touched
	 * inside runnables posted to that same handler.
	 */
	BlockDialog dialog;
	/**
	 * Passed unchanged to ReportObject.processSecondUrl as its first argument.
	 */
	int requestActivity;
	
	
	/**
	 * Reads the clock once, so toTime and currentTime are identical. Calendar.add clamps the day
	 * when the previous month is shorter: on 31 March the window starts on the last day of
	 * February.
	 */
	private void setFromAndToTimeDate(){
		Log.d(TAG, "setFromAndToTimeDate: "+System.currentTimeMillis());
		Calendar cal=Calendar.getInstance();
		SimpleDateFormat dateFormatter=new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		Date date=cal.getTime();
		currentYear=cal.get(Calendar.YEAR);
		currentMonth=cal.get(Calendar.MONTH);
		currentDay=cal.get(Calendar.DAY_OF_MONTH);
		toTime=dateFormatter.format(date);
		currentTime=dateFormatter.format(date);
		Log.d(TAG, "setFromAndToTimeDate: now "+toTime);
		cal.add(Calendar.MONTH, -1);
		date=cal.getTime();
		fromTime=dateFormatter.format(date);
		Log.d(TAG, "setFromAndToTimeDate: one month ago "+fromTime);
	}

	/**
	 * Round-trips through the same pattern, which has no millisecond field, so the result is cut
	 * to a whole second: 12:00:00.750 becomes the millis of 12:00:00. Returns an empty string if
	 * parsing fails.
	 */
	private String convertDateToUrlFormat(String strDate){
		SimpleDateFormat formatter=new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		String timeInMili="";
		java.util.Date convertedDate=null;
		try {
			convertedDate=formatter.parse(strDate);

			Calendar calendar=Calendar.getInstance();
			calendar.setTime(convertedDate);

			timeInMili=String.valueOf(calendar.getTimeInMillis());

		} catch (ParseException e) {
			// an unparsable date is sent as an empty value
		}
		return timeInMili;

	}
	
	public ReportThread(Context con,Handler handler,int activityPriority,String userName,
			                                 String pin,ArrayList<ReportObject>list,ReportInterface reportInterface) {
		this.list=list;
		this.reportInterface=reportInterface;
		this.userName=userName;
		this.pin=pin;
		this.handler=handler;
		context=con;
		requestActivity=activityPriority;
		// Posted rather than built here so the dialog is created on the handler's thread; the
		// handler's queue runs it before the show posted later by run.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				dialog=new BlockDialog(context, "Please Wait...");
			}
		});
		
	}

	@Override
	public void run() {
		// Only posted, so the network work below starts without waiting for the dialog to appear.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.show();
			}
		});
		
		
		setFromAndToTimeDate();
		String fromTimeMillis=convertDateToUrlFormat(fromTime);
		String currentTimeMillis=convertDateToUrlFormat(currentTime);
		String toTimeMillis=convertDateToUrlFormat(toTime);
		
		HttpResponse firstResponse=null;
		HttpParams httpParameters = new BasicHttpParams();
		// Connect and read time-outs are both 10 seconds; a stalled server shows up as an
		// exception in the catch blocks below.
		int timeoutConnection =10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		String userNamePasswordURL=SIPProvider.getStunInfo().billingUrl.toString() + "api/rechargeHistoryAPINew.jsp?user=" + userName + "&password=" + pin ;
		Log.e(TAG, "first Url = "+userNamePasswordURL.replace("&password=" + pin, "&password=***"));
		HttpClient client=new DefaultHttpClient(httpParameters);
		HttpGet getFirstURL=new HttpGet(userNamePasswordURL);
		

		String nonce="";
		String firstUrlRes="";
		try {
			firstResponse=client.execute(getFirstURL);

			HttpEntity entity = firstResponse.getEntity();
			InputStream in = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			// Lines are joined without separators, which does not matter for the JSON parse below.
			while ((line = reader.readLine()) != null) {
				firstUrlRes += line;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			dismissDialog();
			// Code 1 means the first request failed; the dialog is dismissed first and the thread
			// ends.
			reportInterface.callback(1);
			return;
		}

		try {
			JSONArray currentJsonArray=null;
			JSONObject currentJsonObject=null;
			

			// Expects a JSON array whose first object carries a nonce string; a parse failure is
			// only logged and the second request is still sent.
			currentJsonArray=new JSONArray(firstUrlRes);
			currentJsonObject=currentJsonArray.getJSONObject(0);
			nonce=currentJsonObject.getString("nonce");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e(TAG, "Nonce= "+nonce);
		String md5=createMD5Password(nonce,userName,pin);
		Log.e(TAG, "md5 created");

		String requestType="BOTH";
		// Reuses the same client; the PIN itself is not sent again, only its hash with the nonce.
		String url=SIPProvider.getStunInfo().billingUrl.toString() + "api/rechargeHistoryAPINew.jsp?user=" + userName + "&password=" + md5 + "&nonce=" + nonce +
		"&fromTime=" + fromTimeMillis + "&toTime=" + toTimeMillis + "&currentTime="+ currentTimeMillis + "&requestType=" + requestType;


		Log.e(TAG, "second url is "+url.replace("&password=" + md5, "&password=***"));

		HttpGet getSecondURL;
		getSecondURL=new HttpGet(url);
		
		HttpResponse reportRespnse;
		String result="";
		try {
			reportRespnse=client.execute(getSecondURL);
			HttpEntity entityReport = reportRespnse.getEntity();
			InputStream inReport = entityReport.getContent();
			BufferedReader readerReport = new BufferedReader(new InputStreamReader(inReport));
			String lineReport = null;

			while ((lineReport = readerReport.readLine()) != null) {
				result += lineReport;
			}
		} catch (Exception e) {
			e.printStackTrace();
			dismissDialog();
			// Code 2 means the second request failed.
			reportInterface.callback(2);
			return;
		}
		
		Log.e(TAG, "second response is"+result);
		// Code 4 when processSecondUrl reports success, code 3 otherwise; the dialog is dismissed
		// before either callback.
		if(ReportObject.processSecondUrl(requestActivity, result, list)){
			dismissDialog();
			reportInterface.callback(4);
		}else{
			dismissDialog();
			reportInterface.callback(3);
			return;
		}
		

	}
	
	/**
	 * Hashes the plain concatenation nonce + userName + pin as UTF-8 and returns 32 lowercase hex
	 * digits.
	 */
	private String createMD5Password(String nonce,String userName,String pin){
		String str=nonce+userName+pin;
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");

			md.update(str.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] digest=md.digest();


		StringBuffer hexString = new StringBuffer();
		for (int i=0;i<digest.length;i++) {
			// Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero: byte
			// 0x0A gives 266, then "10a", then "0a".
			hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
		} 
		
		return hexString.toString();
	}
	
	
	/**
	 * Posts the dismiss so it runs on the handler's thread, after the show posted earlier.
	 */
	public void dismissDialog(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
		
	}

}
