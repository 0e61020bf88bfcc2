/*
 * Fetches a user's SMS history from the billing server in two steps using a nonce, and stores new
 * entries in the local SMS log. The constructor fixes the base URL and the time window once.
 * doInBackground then requests a nonce with the plain credentials and hashes nonce plus username
 * plus password with MD5. It sends that hash in a second request for inbox or sent messages,
 * chosen by serviceType. The JSON reply becomes SmsLogEntry rows, skipping any whose sender
 * reference already exists, and the dialog built in the constructor is dismissed in onPostExecute.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Activity;
import android.util.Log;

import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.dialer.BlockDialog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSHistoryApiTask extends AsyncTask
{

	private static final String TAG = "SMSHistoryApiTask";
	private String username;
	private String password;
	private int serviceType; // 0 for smsinbox, 1 for smssent

	private Activity activity;

	/**
	 * Built once per task from the billing URL in the STUN info; both requests append their query
	 * string to it.
	 */
	private final String DID_BASE_URL;

	/**
	 * These hold timestamps in the "dd MMM yyyy HH:mm:ss" text form set by setFromAndToTimeDate,
	 * and are converted to epoch milliseconds only when the second URL is built.
	 */
	private String fromTime;
	private String toTime;
	private String currentTime;
	private int currentYear;
	private int currentMonth;
	private int currentDay;

	private BlockDialog blockDialog;

	public SMSHistoryApiTask(String username, String password, int serviceType, Activity activity)
	{
		DID_BASE_URL = SIPProvider.getStunInfo().billingUrl.toString() + "" +
				"api/smsHistoryAPI.jsp?";

		this.username = username;
		this.password = password;
		this.serviceType = serviceType;
		this.activity = activity;
		// The time window is captured here, at construction, not when doInBackground later runs.
		setFromAndToTimeDate();

		blockDialog = new BlockDialog(activity, activity.getString(R.string.please_wait));
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	private void dismissDialog()
	{
		if (blockDialog != null && blockDialog.isShowing())
			blockDialog.dismiss();
	}

	@Override
	protected Object doInBackground(Object[] params)
	{

		String firstUrl = buildFirstUrl();
		Log.d(TAG, "doInBackground: firstUrl built for user " + username);

		// The nonce is null when the reply status is not 110 and an empty string if the connection
		// fails; the hashing and the second request run either way.
		String response = connectUrlAndReadStream(firstUrl, true);
		Log.d(TAG, "doInBackground: nonce " + response);

		String md5 = createMD5Password(response, username, password);
		Log.e(TAG, "md5= " + md5);

		String secondUrl = buildSecondUrl(md5, response, serviceType);
		Log.d(TAG, "doInBackground: secondUrl: " + secondUrl);

		String secondResponse = connectUrlAndReadStream(secondUrl, false);
		Log.d(TAG, "doInBackground: secondresponse " + secondResponse);

		// Parsing writes straight to the database; the task returns null and passes no result back
		// to onPostExecute.
		parseSecondResponse(secondResponse);

		return null;
	}

	@Override
	protected void onPostExecute(Object o)
	{
		super.onPostExecute(o);
		dismissDialog();
	}

	private void parseSecondResponse(String secondResponse)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(secondResponse);
			String errorCode = jsonObject.getString("errorCode");

			Log.d(TAG, "parseSecondResponse: " + errorCode);

			// Rows are read only when errorCode is the string "0" and a data array is present; any
			// other reply leaves the log unchanged.
			if (errorCode.equals("0"))
			{
				if (jsonObject.has("data"))
				{
					JSONArray dataArray = jsonObject.getJSONArray("data");
					Log.d(TAG, "parseSecondResponse: length " + dataArray.length());

					for (int i = 0; i < dataArray.length(); i++)
					{
						JSONObject dataObj = dataArray.getJSONObject(i);

						Log.d(TAG, "parseSecondResponse: requestTime (" + i + ")" + dataObj
								.getString("requestTime"));

						SmsLogEntry smsLogEntry = new SmsLogEntry();
						smsLogEntry.time = Long.parseLong(dataObj.getString("requestTime"));
						smsLogEntry.content = dataObj.getString("smsContent");
						smsLogEntry.status = 0;

						// serviceType 1 reads the receiver and marks the entry sent (0); any other
						// value reads the sender and marks it received (1).
						if (serviceType == 1) // sms sent
						{
							smsLogEntry.number = dataObj.getString("receiver");
							smsLogEntry.sentOrReceived = 0;
						} else
						{
							smsLogEntry.number = dataObj.getString("sender");
							smsLogEntry.sentOrReceived = 1;
						}

						smsLogEntry.id = Long.parseLong(dataObj.getString("referenceID"));
						// This composite key drives de-duplication. For example, number 5551234
						// and referenceID 42 give "5551234_42", so fetching the same history again
						// inserts no duplicate rows.
						smsLogEntry.senderRefId = smsLogEntry.number + "_" + smsLogEntry.id;
						Log.d(TAG, "parseSecondResponse: id " + smsLogEntry.id);


						if (!DataHelper.getInstance(activity).doesAPISMSExist(smsLogEntry.senderRefId))
						{
							DataHelper.getInstance(activity).createSmsLog(smsLogEntry);
						}
					}
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds the number, parsed as a long, to the entry time; for example, time 1000 and number
	 * "555" give 1555. A non-numeric number instead adds a random value from 0 to 30.
	 */
	private long generateID(SmsLogEntry smsLogEntry)
	{
		long id = smsLogEntry.time;
		long nonumberLogId = 0;
		try
		{
			nonumberLogId = Long.parseLong(smsLogEntry.number);
			Log.d(TAG, "generateID: " + nonumberLogId);
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
			return id + new Random().nextInt(31);
		}

		return id + nonumberLogId;
	}

	private String buildSecondUrl(String md5, String response, int serviceType)
	{
		// Each stored text date is parsed back to epoch milliseconds; since the text form has no
		// millisecond field, the results are whole seconds.
		String _toTime = convertDateToUrlFormat(toTime);
		convertDateToUrlFormat(fromTime);
		String _currentTime = convertDateToUrlFormat(currentTime);

		String url = DID_BASE_URL + "user=" + username + "&password=" + md5
				+ "&nonce=" + response + "&from_time=" + 0 + "&to_time=" + _toTime +
				"&current_time=" + _currentTime +
				"&service_type=" + serviceType;
		return url;
	}

	private String convertDateToUrlFormat(String date)
	{
		String convertedDate = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
		Date d = null;
		// On a parse failure the empty string is returned, so the matching URL parameter is sent
		// blank.
		try
		{
			d = simpleDateFormat.parse(date);
			convertedDate = String.valueOf(d.getTime());
			Log.d(TAG, "convertDateToUrlFormat: " + convertedDate);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		return convertedDate;
	}

	private void setFromAndToTimeDate()
	{
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		Date now = calendar.getTime();

		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);

		toTime = dateFormat.format(now);
		currentTime = dateFormat.format(now);
		Log.d(TAG, "setFromAndToTimeDate: now " + toTime);

		// Stepping twelve months back from now gives fromTime, e.g. a task created in March gets a
		// fromTime in March of the previous year at the same time of day.
		calendar.add(Calendar.MONTH, -12);
		Date oneYearEarlier = calendar.getTime();
		fromTime = dateFormat.format(oneYearEarlier);

		Log.d(TAG, "setFromAndToTimeDate: one month ago " + fromTime);
	}

	private String buildFirstUrl()
	{
		// The first request carries the plain password; only the second request carries the hashed
		// one.
		String url = DID_BASE_URL + "user=" + username + "&password=" + password;
		return url;
	}

	private String createMD5Password(String nonce, String username, String password)
	{

		String combined = nonce + username + password;
		Log.d(TAG, "String to be md5 built for user " + username);
		MessageDigest messageDigest = null;
		try
		{
			// md5 the username, password and nonce-> bytes->convert to hexadecimal then.
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(combined.getBytes("UTF-8"));

		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		byte[] digest2 = messageDigest.digest();
		StringBuffer md5Stirng = new StringBuffer();
		// Each byte is lifted into 0x100..0x1ff and its leading "1" dropped, giving exactly two
		// lowercase hex digits. For example, byte 0x0a becomes 266, then "10a", then "0a", so the
		// whole digest yields 32 characters.
		for (int i = 0; i < digest2.length; i++)
			md5Stirng.append(Integer.toString((digest2[i] & 0xff) + 0x100, 16).substring(1));

		return md5Stirng.toString();
	}

	private String connectUrlAndReadStream(String stringUrl, boolean isFirstHit)
	{
		String response = "";
		URL url;
		HttpURLConnection urlConnection = null;
		try
		{
			url = new URL(stringUrl);
			urlConnection = (HttpURLConnection) url
					.openConnection();
			InputStream inputStream = new BufferedInputStream(
					urlConnection.getInputStream());
			// isFirstHit picks the reader: the first one returns only the extracted nonce, the
			// second the raw body for parseSecondResponse. An IOException leaves the empty string
			// as the result.
			if (isFirstHit)
				response = readStreamFirstRequest(inputStream);
			else
				response = readStreamSecondRequest(inputStream);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return response;
	}

	private String readStreamSecondRequest(InputStream inputStream)
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		String total = "";
		String line = null;
		try {
			// Lines are joined without separators, which keeps a JSON body intact for parsing.
			while ((line = r.readLine()) != null) {
				total += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return total;
	}

	private String readStreamFirstRequest(InputStream inputStream)
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		String total = "";
		String total2 = "";
		String line = null;
		try
		{
			while ((line = r.readLine()) != null)
			{
				total += line;
			}
			Log.d(TAG, "readStreamFirstRequest: " + total);
			JSONObject jsonObject = new JSONObject(total);

			String string = String.valueOf(jsonObject.getInt("status"));
			total2 = jsonObject.getString("nonce");

			// A nonce is returned only when status is 110, otherwise null. Either caught exception
			// returns the empty string, since total2 is assigned only after the last call that can
			// throw.
			if (string.equals("110") && total2 != null)
			{
				Log.e("Thread :101 ", "Nonce= " + total2);
				return total2;
			}
			return null;

		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (JSONException e)
		{
		}

		return total2;
	}
}
