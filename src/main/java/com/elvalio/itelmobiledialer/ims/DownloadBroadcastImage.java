/*
 * Downloads a file attached to a broadcast message and records the message in the local log.
 * doInBackground first asks the billing server for a nonce and hashes nonce, user name and
 * password with MD5. It then posts to a download URL built from AUTHORITY and PATH, which the
 * constructor parsed out of the billing URL. A binary reply is written to a fixed storage
 * directory and sets saved_status to 1; a text reply is only read for its status code. On the UI
 * thread, onPostExecute stores a log entry unless one with that call id exists, sends a local
 * broadcast and can show a notification.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CustomNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DownloadBroadcastImage extends AsyncTask<String, String, String> {
    private static final String TAG = "BroadcastImage";
    private Context mContext;
    private LocalBroadcastManager mLocalBroadcastManager;
    private String mNumber;
    private String mContent;
    private String call_id = null;
    private String fromUser = null;
    private String mPath;
    /**
     * Holds -1 while the task runs and 1 only after the file is fully written. onPostExecute
     * treats every value other than 1 as a failure.
     */
    private int saved_status = 0;
    public static final String UPLOAD_COMPLETE = "uploadComplete";
    public static final String DOWNLOAD_COMPLETE = "downloadComplete";
    private final static String REQUEST_TYPE_NONCE = "getNonce";

    /**
     * These are the status codes the server puts first in its comma-separated key=value replies;
     * here they only name codes in log output.
     */
    private final static int RESPONSE_TYPE_UPLOAD_SUCCESSFULL = 0;
    private final static int RESPONSE_TYPE_INTERNAL_SERVER_ERROR = 101;
    private final static int RESPONSE_TYPE_INVALID_NONCE = 106;
    private final static int RESPONSE_TYPE_INVALID_PASSWORD = 108;
    private final static int RESPONSE_TYPE_INVALID_USER = 109;
    private final static int RESPONSE_TYPE_NEW_NONCE_CREATED = 110;
    private final static int RESPONSE_TYPE_HASH_MATCH_FOUND = 111;
    private final static int RESPONSE_TYPE_HASH_MATCH_NOT_FOUND = 112;
    private final static int RESPONSE_TYPE_INSUFFICIENT_PARAM = 113;
    private final static int RESPONSE_TYPE_INVALID_PARAM = 114;
    private final static int RESPONSE_TYPE_PRO_PIC_NOT_YET_SET = 115;


    private boolean showIMNotification = false;
    /**
     * Default host and path segment, kept when the one-argument constructor is used or the billing
     * URL has no "//".
     */
    String AUTHORITY = "pin.example";
    String PATH = "billing";

    private SmsLogEntry smsLogEntry = null;

    /**
     * mNumber and mContent stay null and AUTHORITY and PATH keep their defaults.
     */
    public DownloadBroadcastImage(Context context) {
        mContext = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        showIMNotification = false;
    }

    public DownloadBroadcastImage(Context context, String number, String content) {
        mContext = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mNumber = number;
        mContent = content;
        showIMNotification = false;
        String imgUrl = SIPProvider.getStunInfo().billingUrl.toString();
        int startIndex = imgUrl.indexOf("//");
        if(startIndex  != -1) {
            AUTHORITY = imgUrl.substring(startIndex +2);
            int endIndex = AUTHORITY.indexOf("/");
            if (endIndex != -1) {
                PATH = AUTHORITY.substring(endIndex +1,(AUTHORITY.length()-1));
                AUTHORITY = AUTHORITY.substring(0,endIndex);
            }
        }
        Log.i("BroadcastImage-billing-check","[DownloadBroadcastImage] AUTHORITY = "+AUTHORITY);
        Log.i("BroadcastImage-billing-check","[DownloadBroadcastImage] PATH = "+PATH);
    }

    /**
     * Parses the URL the same way as the three-argument constructor; only this constructor can
     * turn the notification on.
     */
    public DownloadBroadcastImage(Context context, String number, String content, boolean showIMNotification) {
        mContext = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mNumber = number;
        mContent = content;
        this.showIMNotification = showIMNotification;

        String imgUrl = SIPProvider.getStunInfo().billingUrl.toString();
        int startIndex = imgUrl.indexOf("//");
        if (startIndex != -1) {
            AUTHORITY = imgUrl.substring(startIndex + 2);
            int endIndex = AUTHORITY.indexOf("/");
            if (endIndex != -1) {
                PATH = AUTHORITY.substring(endIndex + 1, (AUTHORITY.length() - 1));
                AUTHORITY = AUTHORITY.substring(0, endIndex);
            }
        }

        Log.i("BroadcastImage-billing-check", "[DownloadBroadcastImage] AUTHORITY = " + AUTHORITY);
        Log.i("BroadcastImage-billing-check", "[DownloadBroadcastImage] PATH = " + PATH);

    }

    @Override
    protected String doInBackground(String... params) {
        // params must hold, in order, the file name, user name, password, call id and sender.
        // These are read before the try block, so fewer than five throws out of the task.
        String fileName = params[0];
        String userName = params[1];
        String password = params[2];
        call_id = params[3];
        fromUser = params[4];
        InputStream is = null;
        // Reset so that a failure anywhere in the try block leaves the status not equal to 1.
        saved_status = -1;
        try{
            HttpClient httpclient = new DefaultHttpClient();

            // The nonce request goes to the billing URL unchanged, while the download URL below is
            // rebuilt from AUTHORITY and PATH with the scheme forced to http. A null holder ends
            // the attempt through the catch below.
            ResponseHolder holder = getNonceHttpPost(SIPProvider.getStunInfo().billingUrl.toString()+"profilePictureHandler.do" ,userName,null);
            Log.i(TAG, "Nonce " + holder.nonce);

            String hash = null;
            if (holder.nonce != null) {
                hash = createMD5Password(holder.nonce, userName, password);
            }
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("http").authority(AUTHORITY).appendPath(PATH).appendPath("api").appendPath("downloadAttachment.jsp")
                    .appendQueryParameter("fileName",fileName)
                    .appendQueryParameter("user",userName)
                    .appendQueryParameter("password",hash)
                    .appendQueryParameter("nonce",holder.nonce);
            String myURL = builder.build().toString();

            Log.i(TAG,"myURL = "+myURL);
            HttpPost httppost = new HttpPost(myURL);

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            // getContentType returns the whole header, so the string reads like "Content-Type:
            // text/plain", and the check below matches "text" anywhere in it.
            String responseType = entity.getContentType().toString();
            Log.d(TAG,"Response type: "+ responseType);

            // A text reply carries a status instead of the file. Its code is only logged and
            // saved_status stays -1.
            if (responseType.contains("text")){
                byte[] responseBody = EntityUtils.toByteArray(entity);
                String responseString = new String(responseBody);
                Log.d(TAG,"Response before parsing "+responseString.trim());
                String[] keyValuePairs = parseResponse(responseString.trim());
                if (keyValuePairs != null) {
                    int statusCode = Integer.parseInt(keyValuePairs[0]);
                    Log.d(TAG, "status code: "+ statusCode);
                }
            }
            else {
                if (entity != null) {
                    is = entity.getContent();
                    File dir = new File("/storage/emulated/0/fanytel/");
                    if (dir.exists() == false) {
                        dir.mkdirs();
                    }
                    dir.listFiles();
                    // Resolves fileName against the directory and rejects any name whose canonical
                    // path leaves it, e.g. "../x", before anything is written.
                    if (!isInsideDirectory(dir, new File(dir, fileName))) {
                        Log.i(TAG, "Image Download Failed");
                        return null;
                    }
                    // This path names the same file that was just checked, and it is later
                    // appended to the log entry's content.
                    mPath = "/storage/emulated/0/fanytel/"+fileName;
                    FileOutputStream fos = new FileOutputStream(mPath);
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    // Set only after the whole body has been copied and the output stream closed.
                    saved_status = 1;
                } else {
                    Log.i(TAG, "Image Download Failed");
                }
            }
        }catch(Exception e){
            Log.d(TAG,"Exeption during httpExecute: "+e);
        }
        return null;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.i(TAG, "Sending broadcast message after file saving.........");
        // Both branches fill a type 3 entry with the number, call id and current time; only
        // success appends " [file]:" and the saved path to the content.
        if (saved_status == 1) {
            Log.i("BroadcastImage-test", "File download successful");
            if (smsLogEntry == null) {
                smsLogEntry = new SmsLogEntry();
            }
            smsLogEntry.number = mNumber;
            smsLogEntry.callId = call_id;
            smsLogEntry.time = System.currentTimeMillis();
            smsLogEntry.content = mContent +" [file]:"+mPath;
            smsLogEntry.type = 3;

            Log.i("BroadcastImage-test", "[DownloadBroadcastImage] smsLogEntry.number = " + smsLogEntry.number);
            Log.i("BroadcastImage-test", "[DownloadBroadcastImage] smsLogEntry.content = " + smsLogEntry.content);
            // Skips the insert when an entry with this call id is already stored, so running the
            // task again does not add a duplicate.
            if (!DataHelper.getInstance(mContext).doesMessageExist(call_id)){
                DataHelper.getInstance(mContext).createCallLogForBroadCast(smsLogEntry);
            }
        }else {
            Log.i("BroadcastImage-test", "File download failed");

            if (smsLogEntry == null) {
                smsLogEntry = new SmsLogEntry();
            }
            smsLogEntry.number = mNumber;
            smsLogEntry.callId = call_id;
            smsLogEntry.time = System.currentTimeMillis();
            smsLogEntry.content = mContent;
            smsLogEntry.type = 3;

            Log.i("BroadcastImage-test", "[DownloadBroadcastImage] smsLogEntry.number = " + smsLogEntry.number);
            Log.i("BroadcastImage-test", "[DownloadBroadcastImage] smsLogEntry.content = " + smsLogEntry.content);
            if (!DataHelper.getInstance(mContext).doesMessageExist(call_id)){
                DataHelper.getInstance(mContext).createCallLogForBroadCast(smsLogEntry);
            }
        }

        // Sent whether or not the download succeeded; it carries the message text and number but
        // not the file path.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("im_broadcast_file_received", "");
        intent.putExtra("content", mContent);
        intent.putExtra("fromUser", mNumber);
        mLocalBroadcastManager.sendBroadcast(intent);
        if (showIMNotification) {

            CustomNotification.getNotificationInstance(mContext).showIMNotiication(mNumber, "You have received a file", call_id);
        }
    }

    /**
     * Appending the separator before the prefix check keeps a sibling like "/dirX/a" from matching
     * the base "/dir". A path that cannot be resolved throws IOException, which the outer handler
     * in doInBackground catches.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the lowercase hex MD5 of nonce, username and password concatenated in that order and
     * encoded as UTF-8. Adding 0x100 keeps two digits per byte: byte 0x0a becomes "10a", and
     * substring(1) leaves "0a".
     */
    private String createMD5Password(String nonce,String username,String password) {
        String stringToBeMd5 = nonce + username +password;
        Log.d(TAG,"Creating md5 of nonce, username and password");

        MessageDigest mdEnc = null;
        byte[] md5 = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");

            md5 = stringToBeMd5.getBytes("UTF-8");
            mdEnc.update(md5);

        }catch (Exception e){
            e.printStackTrace();
        }
        // Hex-encode the digest
        byte[] digest = mdEnc.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Posts a multipart form with requesttype getNonce and the user name, plus the hash when one
     * is given; the only caller passes null. Returns null when the reply has no body or cannot be
     * parsed.
     */
    private ResponseHolder getNonceHttpPost(String urlToSend,String username , String hash) {
        Log.d(TAG,"**********Inside get nonce new************");
        HttpResponse response = null;
        try
        {
            // Create a new HttpClient and Post Header
            HttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost(urlToSend);

            MultipartEntity multiPartEntity = new MultipartEntity();
            multiPartEntity.addPart("requesttype", new StringBody(REQUEST_TYPE_NONCE));
            multiPartEntity.addPart("username", new StringBody(username));

            if (hash != null) {
                multiPartEntity.addPart("hash", new StringBody(hash));
            }

            httpPost.setEntity(multiPartEntity);
            response = httpClient.execute(httpPost);

        }catch(Exception e)
        {
            Log.d(TAG,"Exeption while http execute of get nonce"+e);
            e.printStackTrace();
        }



        String nonce = null;
        String[] keyValuePairs;
        int statusCode = 0;
        ResponseHolder returnable = null;
        HttpEntity responseEntity = response.getEntity();

        if (responseEntity == null) {
            Log.d(TAG,"responseEntity is null");

        }
        else {


            try {
                String responseString = EntityUtils.toString(response.getEntity());
                Log.d(TAG,"Response before parsing "+responseString.trim());
                keyValuePairs = parseResponse(responseString.trim());

                if (keyValuePairs != null) {
                    // For "status=110,nonce=abc" this gives statusCode 110 and nonce "abc". A
                    // non-numeric first value throws NumberFormatException, which propagates to
                    // the caller.
                    statusCode = Integer.parseInt(keyValuePairs[0]);
                    Log.d(TAG, "Status code :" + statusCode + " Description :" + describeStatusCode(statusCode));

                    nonce = keyValuePairs[1];
                    returnable = new ResponseHolder();
                    returnable.nonce = nonce;
                    returnable.statusCode = statusCode;
                } else {
                    Log.d(TAG, "Response can not be parsed properly");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return returnable;
    }
    /**
     * Splits on ',' and then each part on '=', keeping only the values in order. A part without
     * exactly one '=' makes the whole result null, e.g. "a=1,b", "a=1=2", or "a=" because split
     * drops the trailing empty piece. A space before a key does no harm: "a=1, b=2" yields "1" and
     * "2".
     */
    private String[] parseResponse(String response){
        Log.d(TAG,"Trying to parse server response");
        String[] keyValuePairs = response.split(",");
        String[] value = new String[keyValuePairs.length];
        for (int i = 0; i < keyValuePairs.length; i++) {
            String[] str = keyValuePairs[i].split("=");
            if (str.length != 2) {
                return null;
            }
            Log.d(TAG,keyValuePairs[i].trim());
            value[i] = str[1];
        }
        return value;
    }

    /**
     * Maps a status code to its constant name for logging; unknown codes give null.
     */
    private String describeStatusCode(int statusCode){
        String description = null;
        switch (statusCode){
            case RESPONSE_TYPE_UPLOAD_SUCCESSFULL:{
                description = "RESPONSE_TYPE_UPLOAD_SUCCESSFULL";
                break;
            }
            case RESPONSE_TYPE_INTERNAL_SERVER_ERROR:{
                description ="RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
                break;
            }
            case RESPONSE_TYPE_INVALID_NONCE:{
                description = "RESPONSE_TYPE_INVALID_NONCE";
                break;
            }
            case RESPONSE_TYPE_INVALID_PASSWORD:{
                description = "RESPONSE_TYPE_INVALID_PASSWORD";
                break;
            }
            case RESPONSE_TYPE_INVALID_USER:{
                description = "RESPONSE_TYPE_INVALID_USER";
                break;
            }
            case RESPONSE_TYPE_NEW_NONCE_CREATED:{
                description = "RESPONSE_TYPE_NEW_NONCE_CREATED";
                break;
            }
            case RESPONSE_TYPE_HASH_MATCH_FOUND:{
                description = "RESPONSE_TYPE_HASH_MATCH_FOUND";
                break;
            }
            case RESPONSE_TYPE_HASH_MATCH_NOT_FOUND:{
                description = "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
                break;
            }
            case RESPONSE_TYPE_INSUFFICIENT_PARAM:{
                description = "RESPONSE_TYPE_INSUFFICIENT_PARAM";
                break;
            }
            case RESPONSE_TYPE_INVALID_PARAM:{
                description = "RESPONSE_TYPE_INVALID_PARAM";
                break;
            }
            case RESPONSE_TYPE_PRO_PIC_NOT_YET_SET:{
                description = "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
                break;
            }
        }
        return description;
    }
    /**
     * Pairs the nonce with its status code; doInBackground reads only the nonce.
     */
    private static class ResponseHolder{
        public String nonce;
        public int statusCode;
    }
}
