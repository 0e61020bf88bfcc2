/*
 * Static helpers for a SIP dialer app: a persistent generated device id, local IP lookup,
 * private-file I/O, display formatting of times, dates and durations, connectivity checks, PCM
 * sample gain, version comparison, and phone-number normalisation built on libphonenumber. None of
 * the methods need an instance, and most are independent. The shared static state is the cached
 * uniqueID, the ipv4 field and the cached localIP. Several number helpers build on each other:
 * translateNumber(String, int) falls back to getInternationalNumber, and translateNumber(String,
 * String) calls getUserCountryCode.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	/**
	 * True when the device model, lowercased, contains the given model string; it is computed once
	 * when the class loads.
	 */
	public static final boolean IS_I9003 = android.os.Build.MODEL.toLowerCase().contains("gt-i9003");
    /**
     * Used both as the SharedPreferences file name and as the key inside it.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static String IMEI = "";
    private static String localIP = null;

    /**
     * Delegates to getDeviceId, so the value returned is the generated app-level id rather than a
     * hardware identifier.
     */
    public static String getIMEI(Context c) {
        return getDeviceId(c);
    }

    private static String uniqueID = null;

    /**
     * Synchronized so that two first-time callers cannot each generate and store a different id.
     * The value is cached in uniqueID after the first call, and because it is persisted it
     * survives restarts until the app's data is cleared.
     */
    public synchronized static String getDeviceId(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            // An empty or missing stored value causes a new id to be created from a random UUID
            // passed through SHA1.hash. apply() writes asynchronously, but the static cache
            // already holds the value for this process.
            if (TextUtils.isEmpty(uniqueID)) {
                uniqueID = SHA1.hash(UUID.randomUUID().toString());
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }

    /*Get the IP number of device*/
    public static String getLocalIP() {
        // When localIP is null, it connects a TCP socket to a fixed remote host on port 80 and
        // reports the local address the OS bound for that route. The socket is closed in the
        // finally block. Any failure, including no network or a network call on Android's main
        // thread, yields 127.0.0.1.
        try {
            if (localIP == null) {
                Socket socket = new Socket("74.125.224.72", 80);
                try {
                    return socket.getLocalAddress().getHostAddress();
                } finally {
                    socket.close();
                }
            } else {
                return localIP;
            }
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /*return IP Address of Mobile Device*/
    public static String ipv4 = "127.0.0.1";

    public static String getLocalIpAddress() {
        ipv4 = "127.0.0.1";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.i("getLocalIpAddress()", "ip1--:" + inetAddress);
                    Log.i("getLocalIpAddress()", "ip2--:" + inetAddress.getHostAddress());

                    // for getting IPV4 format
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ipv4 = inetAddress.getHostAddress();
                        Log.i("getLocalIpAddress()", "ip---::" + inetAddress.getHostAddress());
                        return ipv4;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return "127.0.0.1";
    }

    /*Return a random number*/
    public static int random() {
        // Math.random() is in [0, 1), so the result is non-negative and ranges from 0 to
        // Integer.MAX_VALUE - 1.
        return (int) (Math.random() * (Integer.MAX_VALUE));
    }

    /*Save file in internal storage*/
    static public int saveToFile(Context ctx, String filename, byte[] data,
                                 int offset, int len) {
        // MODE_PRIVATE replaces any existing file contents. It returns len on success, or -1 if
        // opening or writing throws.
        try {
            FileOutputStream os = ctx.openFileOutput(filename,
                    Context.MODE_PRIVATE);
            os.write(data, offset, len);
            os.close();
        } catch (Exception e) {
            len = -1;
        }
        return len;
    }


    /*Read file from internal storage*/
    static public int readFromFile(Context ctx, String filename, byte[] data) {
        int len = -1;
        try {
            // A single read call fills at most data.length bytes and may return fewer. It returns
            // -1 for an empty file or on any exception.
            FileInputStream is = ctx.openFileInput(filename);
            len = is.read(data);
            is.close();
        } catch (Exception e) {
            len = -1;
        }
        return len;
    }


    public static String getIpFromInt(int ip) {
        StringBuilder b = new StringBuilder(15);
        b.append((ip >> 24) & 0xFF);
        b.append('.');
        b.append((ip >> 16) & 0xFF);
        b.append('.');
        b.append((ip >> 8) & 0xFF);
        b.append('.');
        b.append(ip & 0xFF);
        return b.toString();
    }

    /*Get Current Time in Android*/
    public static CharSequence getTime(long time) {
        StringBuilder dt = new StringBuilder();
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);

        // Calendar.HOUR is 0 to 11, so midnight and noon are shown as 12. For example, 13:05:09
        // local time gives "1:05:09 PM" (the hour is not padded; minutes and seconds are).
        int h = calendar.get(Calendar.HOUR);
        if (h == 0) {
            h = 12;
        }
        int s = calendar.get(Calendar.SECOND);
        int m = calendar.get(Calendar.MINUTE);
        dt.append(h);
        dt.append(':');
        if (m < 10) {
            dt.append('0');
        }
        dt.append(m);
        dt.append(':');
        if (s < 10) {
            dt.append('0');
        }
        dt.append(s);
        dt.append(' ');
        int i = calendar.get(Calendar.AM_PM);
        dt.append(i == 0 ? "AM" : "PM"); // AM_PM.AM
        return dt;
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7, so index 0 is a placeholder and the names line up
     * without subtracting one.
     */
    private static String[] days = {"Zero", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * Indexed directly by Calendar.MONTH, which is zero-based (0 is January).
     */
    private static String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /*Get Current Date in Android*/
    public static CharSequence getDate(Context ctx, long time) {
        Calendar current = new GregorianCalendar();
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);

        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DATE);

        // Compares year, month and day-of-month with the current local date. A match gives the
        // localized "today" string; otherwise current is moved back one day to test for
        // "yesterday", with Calendar handling month and year rollover.
        if (y == current.get(Calendar.YEAR) &&
                m == current.get(Calendar.MONTH) &&
                d == current.get(Calendar.DATE)) {
            return ctx.getString(R.string.today);
        } else {
            current.add(Calendar.DATE, -1);
            if (y == current.get(Calendar.YEAR) &&
                    m == current.get(Calendar.MONTH) &&
                    d == current.get(Calendar.DATE)) {
                return ctx.getString(R.string.yesterday);
            }
        }

        int dow = calendar.get(Calendar.DAY_OF_WEEK);

        // Any older timestamp is formatted as "Sun, 5-Jan-" followed by the four-digit year; the
        // day is not zero-padded.
        StringBuilder dt = new StringBuilder();
        dt.append(days[dow]);
        dt.append(", ");
        dt.append(d);
        dt.append('-');
        dt.append(months[m]);
        dt.append('-');
        dt.append(y);

        return dt;
    }

    /*Get Total Duration (From Second to Hour)*/
    public static CharSequence getDuration(long ms) {
        StringBuilder duration = new StringBuilder("Duration: ");

        // Input is milliseconds, truncated to whole seconds. For example, 3,725,000 ms gives 3725
        // s and then "Duration: 1h:02m:05s". The comparisons are strict, so exactly 3600 s prints
        // "Duration: 60m:00s" and exactly 60 s prints "Duration: 60s".
        long sec = ms / 1000;
        if (sec > 3600) {
            duration.append(sec / 3600);
            duration.append("h:");
            sec = sec % 3600;
        }
        if (sec > 60) {
            long min = sec / 60;
            if (min < 10) {
                duration.append('0');
            }
            duration.append(min);
            duration.append("m:");
            sec = sec % 60;
        }
        if (sec < 10) {
            duration.append('0');
        }
        duration.append(sec);
        duration.append('s');

        return duration;
    }

    
    /*Formats a duration that is given in seconds*/
    public static CharSequence getCallThroughDuration(long seconds) {
        // Same layout as getDuration, but the input is already in seconds. For example, 125 gives
        // "Duration: 02m:05s".
        StringBuilder duration = new StringBuilder("Duration: ");

        if (seconds > 3600) {
            duration.append(seconds / 3600);
            duration.append("h:");
            seconds = seconds % 3600;
        }
        if (seconds > 60) {
            long min = seconds / 60;
            if (min < 10) {
                duration.append('0');
            }
            duration.append(min);
            duration.append("m:");
            seconds = seconds % 60;
        }
        if (seconds < 10) {
            duration.append('0');
        }
        duration.append(seconds);
        duration.append('s');

        return duration;
    }
    
    
    /*Check internet availability*/
    public static boolean hasConnection(Context context) {
        // Checks the mobile and Wi-Fi NetworkInfo objects separately; either may be null on
        // devices without that radio.
        boolean WIFI = false;
        boolean MOBILE = false;
        ConnectivityManager CManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileNetwork = CManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null) {
            MOBILE = mobileNetwork.isConnected();
        }
        NetworkInfo wifiNetwork = CManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null) {
            WIFI = wifiNetwork.isConnected();
        }
        if (MOBILE || WIFI)
            return true;
        else {
            // If neither typed network reports connected, it falls back to whatever network is
            // currently active, such as Ethernet or a VPN.
            NetworkInfo networkInfo = CManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                return true;
            else
                return false;
        }

    }

    public static boolean hasWiFiConnection(Context context) {
        ConnectivityManager CManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = CManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    public static boolean hasMobileConnection(Context context) {
        ConnectivityManager CManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = CManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    public static byte[] ShortToByte_ByteBuffer_Method(short[] input) {
        int index;
        int iterations = input.length;

        // Two bytes are produced per short. ByteBuffer defaults to big-endian, so 0x1234 is
        // written as 0x12 followed by 0x34.
        ByteBuffer bb = ByteBuffer.allocate(input.length * 2);

        for (index = 0; index != iterations; ++index) {
            bb.putShort(input[index]);
        }

        return bb.array();
    }

    /**
     * Chosen so that the largest unclipped sample times 5 stays in range: 6550 * 5 = 32750, which
     * is also the clip value.
     */
    final static short PCM16_MAX = 6550;

    /*Microphone level increase (x5) with clipping*/
    public static void calc(short input[], final int offset, final int len) {
        // Works in place on input[offset .. offset+len-1]. For example, 1000 becomes 5000, 7000 is
        // clipped to 32750, and -7000 is clipped to -32750. The caller must ensure offset+len does
        // not exceed the array length.
        int i;
        short sample;
        for (i = 0; i < len; i++) {
            sample = input[i + offset];
            if (sample > PCM16_MAX) {
                input[i + offset] = 32750;
            } else if (sample < -PCM16_MAX) {
                input[i + offset] = -32750;
            } else {
                input[i + offset] = (short) (sample * 5);
            }

        }
    }

    /**
     * 16350 * 2 = 32700, the same value used when clipping, so output is continuous at the
     * threshold.
     */
    final static short PCM16_MAX2 = 16350;

    /*Microphone level increase (x2) with clipping*/
    public static void calc2(short input[], final int offset, final int length) {
        // Doubles each sample in place by shifting left one bit. For example, 1000 becomes 2000,
        // and 20000 is clipped to 32700.
        int i;
        short sample;
        for (i = 0; i < length; i++) {
            sample = input[i + offset];
            if (sample > PCM16_MAX2) {
                input[i + offset] = 32700;
            } else if (sample < -PCM16_MAX2) {
                input[i + offset] = -32700;
            } else {
                input[i + offset] = (short) (sample << 1);
            }

        }
    }

    /**
     * The value is only the package name's hashCode widened to a long, so it is identical on every
     * run for a given package.
     */
    public static long getResourceChecksum(Context ctx) {
        // Calculate resource checksum
        long res_checksum = ctx.getPackageName().hashCode();

        // Store resource checksum in shared preferences
        SharedPreferences preferences = ctx.getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // commit() writes synchronously, so the value is on disk before the method returns.
        edit.putLong("resource_checksum", res_checksum).commit();

        return res_checksum;
    }

    private static int[] getAllStringResourcesId() {
        R.string strings = new R.string();
        // Reflection over the generated R.string class collects every string resource id.
        Field[] fields = R.string.class.getDeclaredFields();
        int[] resId = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            try {
                // A field whose value cannot be read leaves 0 in its slot. After sorting, any such
                // zeros come first.
                resId[i] = fields[i].getInt(strings);
            } catch (Exception e) {
            }
        }
        java.util.Arrays.sort(resId);
        return resId;
    }

    private static String getStringOfStringXmlFile(Context ctx, int[] resId) {
        String nl = System.getProperty("line.separator");
        // Builds a strings.xml-style document, using the platform line separator.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + nl + "<resources>" + nl + nl);

        for (int id : resId) {
            String str = ctx.getString(id);
            // Apostrophes and double quotes are backslash-escaped, as Android string resources
            // require.
            str = str.replace("'", "\\'").replace("\"", "\\\"");

            sb.append("    <string name=\"");
            String resourceEntryName = ctx.getResources().getResourceEntryName(id);
            sb.append(resourceEntryName);
            sb.append("\">" + str + "</string>" + nl);
        }
        sb.append(nl + "</resources>");

        return sb.toString();
    }

    /* Need it to Create an Image file name in PhotoSelect Activity*/
    public static File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Formatting in GMT makes the name independent of the device's time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timeStamp = sdf.format(new Date());
        // createTempFile appends random characters after this prefix, so two calls in the same
        // second still get distinct files such as JPEG_<timestamp>_<random>.jpg.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = null;
        // mkdir creates only the last path segment, so the parent storage directory must already
        // exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            if (!storageDir.exists()) {
                storageDir.mkdir();
            }
        } else {
            storageDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
            if (!storageDir.exists()) {
                storageDir.mkdir();
            }
        }

        return File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );
    }


    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        // Recurses through directories and mirrors their structure under targetLocation. Files are
        // copied byte for byte in 1 KB chunks, and existing target files are overwritten.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            // make sure the parent directory of the target exists
            File directory = targetLocation.getParentFile();
            // Creating missing parent directories lets a single file be copied into a path that
            // does not yet exist.
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    public static final String join(String delimiter, String[] array) {
        // The delimiter goes only between elements, so {"a","b","c"} with "," gives "a,b,c". An
        // empty array gives "".
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < array.length - 1; i++) {
            sb.append(array[i]).append(delimiter);
        }
        if (array.length > 0) // just to make sure that the array is not empty!!
            sb.append(array[array.length - 1]);
        return sb.toString();
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density
     */
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density where 1 dp equals 1 px. The result is rounded up: 10 dp
        // at 480 dpi gives 30 px, and 1 dp at 240 dpi gives 1.5, which becomes 2.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) Math.ceil(px);

    }

    /*CODE TO CHECK VERSION*/
    public static boolean isUpdateAvailable() throws NumberFormatException {

        // Without a remote version or an update URL, no update is reported.
        if (SIPProvider.getStunInfo().dialerVersion == null ||
                SIPProvider.getStunInfo().dialerVersion.length == 0 ||
                SIPProvider.getStunInfo().autoUpdateUrl == null) {
            return false;
        }

        // The first three dot-separated parts are compared numerically, most significant first.
        // For example, current "1.2.3" against remote "1.3.0" returns true at the second part.
        // Equal versions return false. A non-numeric part throws NumberFormatException, and fewer
        // than three parts throws ArrayIndexOutOfBoundsException.
        String curr[] = Configuration.VERSION.split("\\.");
        String remote[] = SIPProvider.getStunInfo().dialerVersion.toString().split("\\.");

        int vs1, vc1;
        for (int i = 0; i < 3; i++) {
            vc1 = Integer.parseInt(curr[i]);
            vs1 = Integer.parseInt(remote[i]);

            if (vs1 == vc1)
                continue;
            else {
                if (vs1 > vc1)
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    public static String getUserCountryCode(String mobileNumber) {
        String countryCode = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Adding "+" and parsing with an empty region makes libphonenumber read the country
            // code from the leading digits. For example, "441234567890" yields "44". On a parse
            // failure the result stays "".
            if (!mobileNumber.startsWith("+"))
                mobileNumber = "+" + mobileNumber;
            Phonenumber.PhoneNumber number = phoneUtil.parse(mobileNumber, "");
            countryCode = "" + number.getCountryCode();
        } catch (NumberParseException e) {
            Log.e("MobileDialer", "NumberParseException was thrown: " + e.toString());
        }

        return countryCode;
    }


    /*Append to file in internal storage*/
    static public int appendToFile(Context ctx,
                                   String filename,
                                   byte[] data, int offset,
                                   int len) {
        // MODE_APPEND adds data to the end of the file and creates the file if it is absent. It
        // returns len, or -1 on any exception.
        try {
            FileOutputStream os = ctx.openFileOutput(filename,
                    Context.MODE_APPEND);
            os.write(data, offset, len);
            os.close();
        } catch (Exception e) {
            len = -1;
        }
        return len;
    }

    //for No internet connection message
    public static boolean isInternetAvailable(Context context) {
        // Reports SIPProvider's registration flag rather than querying connectivity; the context
        // is not read.
        return SIPProvider.registrationFlag;
    }

    public static void showNoInternetDialogForSplash(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Uses the same layout as showNoInternetDialog, but forces the offline button visible.
        dialog.setContentView(R.layout.no_internet_dialog);

        View goOfflineButton = dialog.findViewById(R.id.offline_button);
        goOfflineButton.setVisibility(View.VISIBLE);

        dialog.findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi settings, then dismisses the dialog so it is not left
                // behind when the user returns.
                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                dialog.dismiss();
            }
        });

        goOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    public static void showNoInternetDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.no_internet_dialog);

        dialog.findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                dialog.dismiss();
            }
        });

        // Unlike the splash variant, this does not change the offline button's visibility, so the
        // layout's own setting applies.
        dialog.findViewById(R.id.offline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    public static String translateNumberToSaveINCallLog(String number) {
        String translatedNumber = number;

        // Strips only the first matching international prefix, checking "011" before "00". For
        // example, "00441234" becomes "441234".
        if (number.startsWith("011")) {
            translatedNumber = number.substring(3);
        } else if (number.startsWith("00")) {
            translatedNumber = number.substring(2);
        }

        return translatedNumber;
    }

    public static String translateNumber(String number, String userCountryCode) {

        Log.i("MobileDialer", "Number to call: " + number);

        // A leading "+" is dropped first, so "+00..." is then also handled by the "00" branch
        // below.
        if (number.startsWith("+")) {
            Log.i("MobileDialer", "Number to call starts with: +");
            number = number.substring(1);
        }

        if (number.startsWith("00")) {
            Log.i("MobileDialer", "Number to call starts with: 00");
            number = number.substring(2);
        } else if (number.startsWith("0")) {
            // userCountryCode is passed to getUserCountryCode, so it must be a full number
            // carrying a country code, not a bare code. With "441234567890", "0123" becomes
            // "44123".
            String countryCode = Util.getUserCountryCode(userCountryCode);
            Log.i("MobileDialer", "Number to call starts with: 0 appending country code: " + countryCode);
            number = countryCode + number.substring(1);
        }

        return number;
    }

    public static String translateNumber(String number, int countryCode) {

        String countryStr = countryCode + "";
        // If the number starts with * and ends with # then return it as it is
        if (number.startsWith("*") && number.endsWith("#"))
            return number;
        if (Util.containsAlpha(number)) {
            return number;
        }

        String originalNumber = number;
        // Removes every non-digit, including spaces, dashes and "+", before the prefix checks.
        // originalNumber keeps the raw text for the libphonenumber fallback.
        number = number.replaceAll("\\D", "");
        if (number.startsWith("+")) {
            number = number.substring(1);
        }

        if (number.startsWith("00")) {
            number = number.substring(2);
        } else if (number.startsWith("0") && number.length() >= 7) {
            number = countryCode + number.substring(1);
        } else if (number.startsWith(countryStr) && number.length() >= 7) {
            // Do nothing
        } else {
            // Treat this as an international number
            number = getInternationalNumber(originalNumber, countryCode);
        }

        return number;
    }

    // If a string contains alphabets, then return true
    public static boolean containsAlpha(String str) {
        // Matches any ASCII letter anywhere in the string, so "1-800-FLOWERS" counts, while
        // accented letters do not.
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        Matcher matcher = pattern.matcher(str);

        return matcher.find();
    }

    public static String getInternationalNumber(String number, int countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Maps the numeric country code to a region such as "GB", which serves as the default
        // region when the number has no "+".
        String regionCode = phoneUtil.getRegionCodeForCountryCode(countryCode);

        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, regionCode);
            // Only a number that libphonenumber considers valid is rewritten, to its international
            // form reduced to digits (country code followed by national number). Invalid or
            // unparsable input is returned unchanged.
            if (phoneUtil.isValidNumber(numberProto)) {
                number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                number = number.replaceAll("\\D", "");
            }
        } catch (Exception e) {
            Log.e("Log", "Exception was thrown -- processing Number: " + number + " and CountryCode: " + countryCode + " \nReason: " + e.toString());
        }

        return number;
    }

    public static boolean isValidNumber(String number, String countryCode) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // countryCode may contain non-digits, which are stripped before parsing. If nothing is
        // left, Integer.parseInt throws before the try block is reached.
        String sCD = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replaceAll("\\D", "")));
        Log.d("Dev", "Number: " + number + " CC: " + sCD);

        Phonenumber.PhoneNumber phoneNumber;

        try {
            // Because the number is forced to start with "+", its country comes from its own
            // leading digits and the region argument acts only as a default.
            if (!number.startsWith("+"))
                number = "+" + number;
            phoneNumber = phoneUtil.parse(number, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replaceAll("\\D", ""))));
        } catch (Exception e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            return false;
        }

        // Validity is judged by libphonenumber's length and prefix rules for the parsed country.
        return phoneUtil.isValidNumber(phoneNumber);
    }
}
