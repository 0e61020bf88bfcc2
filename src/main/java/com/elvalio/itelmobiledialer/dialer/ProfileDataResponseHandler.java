/*
 * Talks to a profile web service through form-encoded HTTP POSTs and turns its plain-text replies
 * into status codes, a nonce and profile fields. A caller first gets a nonce with
 * getNonceHttpPost. It then hashes nonce, PIN and SIP password with createMD5Password and passes
 * nonce and hash to getProfileData or an updateProfileInfo overload. Replies are comma-separated
 * key=value text, and the first value is read as the status code. Profile fields go into the
 * static ProfileDataHolder, so each successful profile fetch overwrites state shared by the whole
 * process instead of returning it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ProfileDataResponseHandler {
    private static final String TAG = "ProfileDataResponse";
    /**
     * Status code for a reply that gave no usable result; ResponseHolder starts with this value,
     * so a holder whose code was never set from a reply reads -1.
     */
    public static final int OPERATION_FAILED = -1;

    /**
     * Keeps the value half of each comma-separated key=value pair, in reply order, so callers read
     * results by position and not by key. A pair without exactly one '=' makes the whole result
     * null. Example: "status=0,nonce=ab12" gives ["0","ab12"], "status=0" gives ["0"], and "a=b=c"
     * gives null.
     */
    public static String[] parseResponse(String response) {
        Log.d(TAG, "Trying to parse server response");
        String[] responseValue;

        // response is a comma separated list of key=value pairs; only the values are kept
        String[] allSplited = response.split(",");
        responseValue = new String[allSplited.length];

        for (int i = 0; i < allSplited.length; i++) {
            // split drops trailing empty strings, so a pair such as "nonce=" yields one element
            // and fails the length check.
            String[] _split = allSplited[i].split("=");
            if (_split.length != 2) {
                return null;
            }
            Log.d(TAG, allSplited[i].trim());
            responseValue[i] = _split[1];
        }
        return responseValue;
    }

    /**
     * Looks only at the first comma-separated segment and returns the text after its first '=' up
     * to any next '='. Example: "status=0,nonce=x" gives "0". split always returns at least one
     * element, so the first segment is always read.
     */
    public static String getStatusCode(String response) {
        String[] components = response.split(",");
        String statusCode = "-1";

        if (components.length > 0) {
            String[] s = components[0].split("=");
            statusCode = s[1];
        }

        return statusCode;
    }


    /**
     * Joins nonce, PIN and SIP password in that order, hashes the UTF-8 bytes with MD5 and returns
     * 32 lowercase hex digits. Any change to the order or the encoding changes the hash the server
     * receives.
     */
    public static String createMD5Password(String nonce, String pin, String sipPassword) {

        String toBeMD5 = nonce + pin + sipPassword;
        Log.d(TAG, "Creating md5 password");

        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(toBeMD5.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] md5sum = mdEnc.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < md5sum.length; i++) {
            // Adding 0x100 always gives three hex digits, and substring(1) drops the first, so the
            // leading zero is kept: byte 0x0a becomes 0x10a, then "10a", then "0a".
            hexString.append(Integer.toString((md5sum[i] & 0xff) + 0x100, 16).substring(1));
        }

        return hexString.toString();
    }

    /**
     * Posts requesttype and username with an empty nonce field and maps the reply into a
     * ResponseHolder. One value is read as the status only, and two values as status then nonce.
     * Returns null only when building or running the request throws. An empty body or a reply
     * parseResponse rejects returns a holder with OPERATION_FAILED and a null nonce.
     */
    public static ResponseHolder getNonceHttpPost(String url, String requestType, String mobileNo) {
        Log.d(TAG, "**********Inside get nonce new************");
        ResponseHolder serverResponse = new ResponseHolder();

        HttpResponse response;
        try {
            // Create a new HttpClient and Post Header----
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost( url );
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("requesttype", requestType));
            params.add(new BasicNameValuePair("username", mobileNo));
            // This request is the one that obtains a nonce, so the field is sent empty.
            params.add(new BasicNameValuePair("nonce", ""));
            httpPost.setEntity(new UrlEncodedFormEntity(params));

            response = httpClient.execute(httpPost);
        } catch (Exception e) {
            Log.e(TAG, "Exeption while http execute of get nonce - " + e);
            e.printStackTrace();
            return null;
        }

        // response is always assigned here, because the catch above returns before this point.
        if(response.getEntity() == null) {
            Log.d(TAG, "responseEntity is null");
        }
        else {
            try {
                String res = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "Response before parsing " + res.trim());
                String[] splitedResponse = parseResponse(res.trim());

                if (splitedResponse != null) {
                    // A reply with three or more values matches neither branch, and the holder
                    // keeps its defaults.
                    if(splitedResponse.length == 1) {

                        serverResponse.statusCode = Integer.parseInt(splitedResponse[0]);
                        serverResponse.nonce = null;
                    }
                    else if(splitedResponse.length == 2) {
                        serverResponse.statusCode = Integer.parseInt(splitedResponse[0]);
                        serverResponse.nonce = splitedResponse[1];
                    }

                }
                else {
                    serverResponse.statusCode = OPERATION_FAILED;
                    serverResponse.nonce = null;
                    Log.d(TAG, "Response can not be parsed properly");
                }

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return serverResponse;
    }

    /**
     * Sends the username, nonce and hashed password and reads the status from the first value of
     * the reply. The returned holder carries only that status; its nonce stays null. Profile
     * fields are not returned: they are written into ProfileDataHolder as a side effect. A
     * non-numeric status is caught by the inner handlers and leaves the code at OPERATION_FAILED.
     */
    public static ResponseHolder getProfileData(String requestType, String singleValueInForm, String nonce, String md5Password, String url) {
        ResponseHolder statusHolder = new ResponseHolder();

        try {
            // Create a new HttpClient and Post Header----
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost( url );
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);

            params.add(new BasicNameValuePair("requesttype", requestType));
            params.add(new BasicNameValuePair("username", singleValueInForm));
            params.add(new BasicNameValuePair("nonce", nonce));
            params.add(new BasicNameValuePair("password", md5Password));

            httpPost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpClient.execute(httpPost);

            if(response.getEntity() == null) {
                Log.d(TAG, "responseEntity for Profile info fetch is null");
            }
            else {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.v(TAG, "Response before parsing Profile info" + res.trim());
                    statusHolder.statusCode = Integer.parseInt( getStatusCode(res.trim()) );
                    Log.i(TAG, "***************statusHolder.statusCode = " + statusHolder.statusCode);

                    // Only status 0 parses the body; for any other code ProfileDataHolder keeps
                    // the values from earlier calls.
                    if(statusHolder.statusCode == 0){
                        parseProfileDataNEW(res.trim());
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exeption during getting Profile info" + e);
        }
        return statusHolder;
    }

    /**
     * Splits the body into lines, each line into "<br>"-separated fields and each field into
     * key=value. Keys are matched without regard to case. Unknown keys, fields without exactly one
     * '=', and the literal value "null" are all skipped, so the earlier holder value stays.
     * Example: "name=First;Last<br>emailID=a@b" sets fullName to "First;Last", firstName to
     * "First", lastName to "Last" and email to "a@b".
     */
    public static void parseProfileDataNEW(String result){
        // The optional \r lets both \n and \r\n line endings split the same way.
        String resultParts[] = result.split("\\r?\\n");
        for(String x : resultParts){
            String pairs[] = x.split("<br>");
            for(int i = 0; i < pairs.length; i++){
                String parts[] = pairs[i].split("=");
                if(parts.length == 2){
                    if(parts[0].equalsIgnoreCase("name"))
                    {
                        if(!parts[1].equalsIgnoreCase("null")){
                            ProfileDataHolder.fullName = parts[1];
                            parseName(parts[1]);
                        }
                    }else if(parts[0].equalsIgnoreCase("emailID"))
                    {
                        if(!parts[1].equalsIgnoreCase("null")){
                            ProfileDataHolder.email = parts[1];
                        }
                    }else if(parts[0].equalsIgnoreCase("nationality"))
                    {
                        if(!parts[1].equalsIgnoreCase("null")){
                            ProfileDataHolder.country = parts[1];
                        }
                    }else if(parts[0].equalsIgnoreCase("state"))
                    {
                        // This value can be overwritten by parseBillingAddress, which also writes
                        // state. Whichever of the two keys comes later in the reply wins, but a
                        // billing address with fewer than four parts writes nothing.
                        if(!parts[1].equalsIgnoreCase("null")){
                            ProfileDataHolder.state = parts[1];
                        }
                    }else if(parts[0].equalsIgnoreCase("billingAddress"))
                    {
                        if(!parts[1].equalsIgnoreCase("null")){
                            ProfileDataHolder.billingAddress = parts[1];
                            parseBillingAddress(ProfileDataHolder.billingAddress);
                        }
                    }

                }
            }
        }

        Log.i(TAG, "ProfileDataHolder.fullName = " + ProfileDataHolder.fullName);
        Log.i(TAG, "ProfileDataHolder.email = " + ProfileDataHolder.email);
        Log.i(TAG, "ProfileDataHolder.country = " + ProfileDataHolder.country);
        Log.i(TAG, "ProfileDataHolder.billingAddress = " + ProfileDataHolder.billingAddress);
    }

    /**
     * Static store for the profile shared by the whole process. Text fields start as "" and the
     * date fields start at 1/1/1980. Values persist across calls until a new reply overwrites
     * them.
     */
    public static class ProfileDataHolder {
        public static String fullName = "";
        public static String firstName = "";
        public static String lastName = "";
        public static String email = "";
        public static int day = 1;
        public static int month = 1;
        public static int year = 1980;
        public static String country = "";
        public static String state = "";
        public static String billingAddress = "";

        public static String address = "";
        public static String zipCode = "";
        public static String city = "";

        public static String DateOfBirth = "";
    }

    /**
     * Expects "first;last". With fewer than two parts both names stay unchanged, and parts after
     * the second are ignored: "A;B;C" sets first "A" and last "B".
     */
    public static void parseName(String name){
        String parts[] = name.split(";");
        if(parts.length < 2){
            return;
        }
        ProfileDataHolder.firstName = parts[0];
        ProfileDataHolder.lastName = parts[1];

        Log.i(TAG,"ProfileDataHolder.firstName = " + ProfileDataHolder.firstName);
        Log.i(TAG,"ProfileDataHolder.lastName = " + ProfileDataHolder.lastName);
    }

    /**
     * Expects "address;zip;state;city" and needs at least four parts, otherwise no field changes.
     * The third part replaces ProfileDataHolder.state even if the reply also had a state key.
     */
    public static void parseBillingAddress(String address){
        String parts[] = address.split(";");
        if(parts.length < 4){
            return;
        }

        ProfileDataHolder.address = parts[0];
        ProfileDataHolder.zipCode = parts[1];
        ProfileDataHolder.state = parts[2];
        ProfileDataHolder.city = parts[3];

        Log.i(TAG,"ProfileDataHolder.address = " + ProfileDataHolder.address);
        Log.i(TAG,"ProfileDataHolder.zipCode = " + ProfileDataHolder.zipCode);
        Log.i(TAG,"ProfileDataHolder.state = " + ProfileDataHolder.state);
        Log.i(TAG,"ProfileDataHolder.city = " + ProfileDataHolder.city);
    }

    /**
     * Result of one request. statusCode starts at OPERATION_FAILED so failed paths need not set
     * it. nonce stays null unless the reply had exactly two values.
     */
    public static class ResponseHolder {
        public int statusCode = OPERATION_FAILED;
        public String nonce;
    }

    /**
     * Posts the update type as "updateData", the credentials and every profile field, including
     * dateOfBirth. The reply is read like the nonce reply: one value is the status, and two are
     * the status and a new nonce for the next request. Any exception around the request ends in
     * the empty catch and returns the holder as it was at that point.
     */
    public static ResponseHolder updateProfileInfo(String url, String profileUpdate, String username,
                                                   String nonce, String md5Password,
                                                   String name, String nationality,
                                                   String emailID, String state,
                                                   String billingAddress, String dob) {
        ResponseHolder statusHolder = new ResponseHolder();
        Log.i(TAG, "Requesting for Profile update name = "
                + name + " nationality = "
                + nationality + " state = "
                + state + " emailID = "
                + emailID + " billingAddress =" + billingAddress);
        try {
            // Create a new HttpClient and Post Header----
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost( url );
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            // The update type goes under "updateData", not the "requesttype" key the other
            // requests use.
            params.add(new BasicNameValuePair("updateData", profileUpdate));
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("nonce", nonce));
            params.add(new BasicNameValuePair("password", md5Password));
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("nationality", nationality));
            params.add(new BasicNameValuePair("state", state));
            params.add(new BasicNameValuePair("emailID", emailID));
            params.add(new BasicNameValuePair("billingAddress", billingAddress));
            params.add(new BasicNameValuePair("dateOfBirth", dob));

            httpPost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpClient.execute(httpPost);

            if(response.getEntity() == null) {
                Log.d(TAG, "responseEntity is null");
            }
            else {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.v(TAG, "Response before parsing at 2nd Request" + res.trim());
                    String[] splited = parseResponse(res.trim());

                    // A null result from parseResponse leaves statusCode at OPERATION_FAILED.
                    if(splited != null) {
                        if(splited.length == 1) {
                            statusHolder.statusCode = Integer.parseInt(splited[0]);
                        }
                        else if(splited.length == 2) {
                            statusHolder.statusCode = Integer.parseInt(splited[0]);
                            statusHolder.nonce = splited[1];
                        }
                    }
                    Log.v(TAG, "Splited Response Status Code: " + statusHolder.statusCode + " Nonce: " + statusHolder.nonce);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
        }
        return statusHolder;
    }


    /**
     * Smaller overload that sends only name and emailID besides the credentials. Its parameter
     * order differs from the other overload: url is last here and first there. Both take strings
     * only, so the number of arguments decides which one is called. The reply is parsed the same
     * way, status then optional nonce.
     */
    public static ResponseHolder updateProfileInfo(String requestType, String singleValueInForm,
                                                   String nonce, String md5Password,
                                                   String name, String emailID, String remainString,
                                                   String url) {

        ResponseHolder statusHolder = new ResponseHolder();

        Log.v(TAG, "Requesting for Update Info");

        try {
            // Create a new HttpClient and Post Header----
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost( url );

            List<NameValuePair> params = new ArrayList<NameValuePair>(1);

            params.add(new BasicNameValuePair("updateData", requestType));
            params.add(new BasicNameValuePair("username", singleValueInForm));
            params.add(new BasicNameValuePair("nonce", nonce));
            params.add(new BasicNameValuePair("password", md5Password));
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("emailID", emailID));

            httpPost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpClient.execute(httpPost);

            if(response.getEntity() == null) {
                Log.d(TAG, "responseEntity is null");
            }
            else {
                try {
                    String res = EntityUtils.toString(response.getEntity());
                    Log.v(TAG, "Response before parsing at 2nd Request" + res.trim());
                    String[] splited = parseResponse(res.trim());

                    if(splited != null) {
                        if(splited.length == 1) {
                            statusHolder.statusCode = Integer.parseInt(splited[0]);
                        }
                        else if(splited.length == 2) {
                            statusHolder.statusCode = Integer.parseInt(splited[0]);
                            statusHolder.nonce = splited[1];
                        }
                    }

                    Log.v(TAG, "Splited Response Status Code: " + statusHolder.statusCode + " Nonce: " + statusHolder.nonce);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exeption during Change Password" + e);
        }
        return statusHolder;
    }

}
