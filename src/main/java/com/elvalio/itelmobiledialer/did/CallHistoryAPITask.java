/*
 * Fetches DID call history from the billing server with two HTTP GETs on the AsyncTask background
 * thread. The first request sends the user and password and reads back a nonce. The MD5 hex of
 * nonce, user and password then goes with the time range and DID number in the second request. The
 * second reply becomes comma-joined lines: the first line holds an error code as key=value, and
 * each line from index 2 on is a semicolon-separated record. onPostExecute tells the outcome apart
 * by type, calls the listener only for a list, and always dismisses the blocking dialog shown in
 * onPreExecute.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.BlockDialog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;

public class CallHistoryAPITask extends AsyncTask
{

	/**
	 * Read from SIPProvider.getStunInfo() once, when each task is built.
	 */
	private final String CONTACT_HISTORY_BASE_URL = SIPProvider.getStunInfo().billingUrl.toString()
		+ "api/didCallHistoryAPI.jsp?";
	private String fromTime, toTime, currentTime, didNumber;
	private Activity activity;
	private String userName, password;
	private BlockDialog blockDialog;
	private OnCallHistoryResponseListener onCallHistoryResponseListener;
	/**
	 * Both URLs are fixed in the constructor from the stored credentials, which are empty strings
	 * when absent.
	 */
	private final String urlWithUserAndPass;
	private final String urlWithUser;
	private String TAG = "CallHistoryAsyncTask";

	public CallHistoryAPITask(String fromTime, String toTime, String currentTime, String didNumber,
		Activity activity, OnCallHistoryResponseListener onCallHistoryResponseListener)
	{

		this.fromTime = fromTime;
		this.toTime = toTime;
		this.currentTime = currentTime;
		this.didNumber = didNumber;
		this.activity = activity;
		blockDialog = new BlockDialog(activity, "Please Wait...");
		this.onCallHistoryResponseListener = onCallHistoryResponseListener;
		SharedPreferences pref = activity.getSharedPreferences("MobileDialer", 0);
		userName = pref.getString("username", "");
		password = pref.getString("password", "");
		urlWithUserAndPass = CONTACT_HISTORY_BASE_URL + "user=" + userName + "&pass=" + password;
		urlWithUser = CONTACT_HISTORY_BASE_URL + "user=" + userName;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		blockDialog.show();
	}

	@Override
	protected Object doInBackground(Object[] objects)
	{

		// No connection gives the String "-1", which onPostExecute tells apart from the Integer -1
		// used when the reply cannot be parsed.
		if( !isInternetAvailable() )
		{
			return "-1";
		}

		String url = buildFirstUrl();

		Log.d(TAG, "doInBackground: firstUrl: " + CONTACT_HISTORY_BASE_URL);

		// The nonce is "" on an IOException, and null when the first reply's code is neither 106
		// nor 110.
		String nonce = connectUrlAndReadStream(url, true);

		String md5Password = createMD5Password(nonce, userName, password);

		url = buildSecondUrl(md5Password, nonce);

		String response = connectUrlAndReadStream(url, false);

		Log.d(TAG, "doInBackground: " + response);

		// An empty reply, for example after an IOException, splits into [""]; its error code is
		// then "", and the task returns Integer -1.
		String[] split = response.split(",");

		for( String str : split )
		{
			Log.d(TAG, "doInBackground: split str: " + str);
		}

		if( split.length == 0 )
		{
			return -1;
		}
		String errorCode = parseErrorCode(split[0]);
		if( errorCode.isEmpty() )
		{
			return -1;
		}
		// A non-zero code comes back as a String. onPostExecute acts only on "-1", so any other
		// code just closes the dialog.
		if( !errorCode.equals("0") )
		{
			return errorCode;
		}

		else if( split.length >= 2 )
		{
			return parseCallHistories(split);
		}
		// Reached when the code is "0" but the reply has a single line; onPostExecute then only
		// dismisses the dialog.
		return null;
	}

	private ArrayList<CallHistory> parseCallHistories(String[] split)
	{
		ArrayList<CallHistory> callHistories = new ArrayList<>();
		// Index 0 is the error-code line and index 1 is skipped. Records start at index 2.
		for( int i = 2; i < split.length; i++ )
		{
			String[] split2 = split[i].split(";");
			// Missing fields are padded with "", so the record "a;b;c" yields a, b, c and four
			// empty strings.
			CallHistory callHistory = new CallHistory(getCallHistoryItem(split2, 0), getCallHistoryItem(split2, 1),
				getCallHistoryItem(split2, 2), getCallHistoryItem(split2, 3), getCallHistoryItem(split2, 4),
				getCallHistoryItem(split2, 5), getCallHistoryItem(split2, 6));

			callHistories.add(callHistory);
		}
		return callHistories;

	}

	private String getCallHistoryItem(String[] split, int index)
	{
		if( index < split.length )
		{
			return split[index];
		}
		return "";

	}

	@Override
	protected void onPostExecute(Object o)
	{
		super.onPostExecute(o);
		if( o instanceof Integer )
		{
			if( (Integer) o == -1 )
			{
				//response could not be parsed, nothing to show
			}
		}
		else if( o instanceof String )
		{
			if( ((String) o).equals("-1") )
			{
				//no internet found
				Util.showNoInternetDialog(activity);
			}
		}
		else if( o instanceof ArrayList )
		{
			ArrayList<CallHistory> callHistories = (ArrayList<CallHistory>) o;

			onCallHistoryResponseListener.onCallHistoryResponse(callHistories);
		}
		// Runs for every outcome, including null.
		dismissDialog();
	}

	private String parseErrorCode(String s)
	{
		if( !s.isEmpty() )
		{
			// Only exactly one "=" counts: "code=0" gives "0", while "code" or "a=b=c" gives "".
			String[] split = s.split("=");
			if( split.length == 2 )
			{
				return split[1];

			}
		}

		return "";
	}

	private String buildSecondUrl(String md5Password, String nonce)
	{
		return urlWithUser + "&password=" + md5Password + "&nonce=" + nonce + "&from_time=" + fromTime + "&to_time="
			+ toTime + "&current_time=" + currentTime + "&DIDNumber=" + didNumber;
	}

	private String connectUrlAndReadStream(String urlString, boolean isGetNonce)
	{
		try
		{
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// The flag picks the parser. A failed connection or read returns "".
			BufferedInputStream reader = new BufferedInputStream(urlConnection.getInputStream());

			if( isGetNonce )
			{
				return readStreamFirstRequest(reader);
			}
			else
			{
				return readStreamSecondRequest(reader);
			}

		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

		return "";
	}

	private String createMD5Password(String nonce, String user_name, String password)
	{

		// The order is nonce, then user name, then password, hashed as UTF-8 bytes.
		String stringToMd5 = nonce + user_name + password;
		MessageDigest mdEnc = null;
		try
		{
			mdEnc = MessageDigest.getInstance("MD5");
			mdEnc.update(stringToMd5.getBytes("UTF-8"));
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		byte[] digest = mdEnc.digest();

		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < digest.length; i++ )
		{
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte
			// 0x0A becomes "10a" and then "0a", keeping the leading zero.
			sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString();

	}

	private String readStreamFirstRequest(InputStream reader)
	{ //Reading first stream
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(reader));

		String buffer = "";
		String line = "";
		String response = "";
		try
		{

			while( (line = bufferedReader.readLine()) != null )
			{
				// Lines are joined with no separator; segments are split only on "<br/>" markers.
				buffer += (line);

			}
			Log.d(TAG, "readStreamFirstRequest: " + buffer);
			// For "x=106<br/>n=abc" the code is "106" and the nonce is "abc". A 106 or 110 code
			// with no second segment leaves the nonce "".
			String[] split = buffer.split("<br/>");
			String[] codeSplit = split[0].split("=");
			String code = codeSplit.length > 1 ? codeSplit[1] : "";
			Log.d(TAG, "readStreamFirstRequest: " + code);
			if( code.equals("106") || code.equals("110") )
			{
				if( split.length > 1 )
				{
					response = split[1].substring(split[1].indexOf("=") + 1);
					Log.d(TAG, "readStreamFirstRequest: " + response);
				}

			}
			else
			{
				response = null;
			}

		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

		return response;
	}

	private String buildFirstUrl()
	{
		return urlWithUserAndPass;
	}

	private String readStreamSecondRequest(InputStream reader)
	{ //read 2nd stream
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(reader));

		String buffer = "";
		String line = "";
		String response = "";
		try
		{

			while( (line = bufferedReader.readLine()) != null )
			{
				if( !line.isEmpty() )
				{
					// Each non-empty line has "<br/>" removed and gets a trailing comma, which
					// String.split later drops. Empty lines are skipped.
					buffer = line.replaceAll("<br/>", "");
					Log.d(TAG, "doInBackground:  buffer " + buffer);
					response += (buffer + ",");

				}
			}

		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

		return response;
	}

	private boolean isInternetAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

		return isConnected;
	}

	private void dismissDialog()
	{
		// dismiss is called only when the dialog exists and is showing.
		if( blockDialog != null && blockDialog.isShowing() )
		{
			blockDialog.dismiss();
		}
	}

}
