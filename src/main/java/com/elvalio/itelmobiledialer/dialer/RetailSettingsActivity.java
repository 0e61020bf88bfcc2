/*
 * Preference screen for switch IP, port, username, password, caller ID, IVR extension and
 * auto-start. onCreate loads the preference XML, then loadCurrentValues sets each summary and
 * registers this class as the change listener. onPreferenceChange then checks IPs and refreshes
 * summaries while the user edits. Nothing reaches the MobileDialer file until onOk, which checks
 * the IP against PATTERN and the port against "0", commits every field and finishes with
 * RESULT_OK. onCancel finishes with RESULT_CANCELED. IPAddressKeyListener limits the IP field to
 * digits and dots and refuses edits that push an octet past 255.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.regex.Pattern;

public class RetailSettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener{
	
	private SharedPreferences preferences;
	
	private final static String PATTERN = 
        "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_preferences);
		setContentView(R.layout.options_layout);
		preferences = getApplicationContext().getSharedPreferences(
				"MobileDialer", 0);
		loadCurrentValues();

		// This sets a listener on the screen object itself. The per-field listeners set in
		// loadCurrentValues are what fire for individual edits.
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}
		
    @Override
    public boolean onPreferenceChange (Preference preference, Object newValue)
    {
    	// Returning false rejects the new value, so the preference keeps its old text; returning
    	// true accepts it.
    	boolean invalid = false;
    	if( preference.getKey().equals("switch_ip"))
    	{
    		if(!newValue.toString().equals("") && !newValue.toString().equals("0.0.0.0"))
    		{
    			String s = newValue.toString();
    			// split drops trailing empty strings, so "1.2.3." yields three parts and is
    			// rejected, while "1..2.3" yields four parts, one of them empty.
    			String[] ip = s.split("\\.");
    			if( ip.length != 4 ) 
    			{
    				Toast.makeText(this, "Invalid IP Address!!", Toast.LENGTH_LONG).show();
    				return false;
    			}
    			for( int i = 0; i < ip.length; i++ )
    			{
        			try
        			{
        				if( Integer.valueOf( ip[i] ) > 255 || Integer.valueOf( ip[i] ) < 0 )
        				{
        					invalid = true;
        				}
        			}
        			catch (Exception e)
        			{
        				// non-numeric parts are not rejected here
        			}
        			if( invalid )
        			{
        				Toast.makeText(this, "Invalid IP Address!!", Toast.LENGTH_LONG).show();
        				return false;
        			}
        		}    				
        		
        		// The summary shows the new value only after all four parts have passed.
        		preference.setSummary(newValue.toString());
    		}
    		else
    		{
    			preference.setSummary( "No IP Specified." );
    		}
    	}
    	else if(preference.getKey().equals("switch_port"))
    	{
        	if(newValue.toString().equals(""))
        	{
        		preference.setSummary( "No Port Specified." );
        	}
        	else
        	{
        		preference.setSummary(newValue.toString());
        	}	    		
    	}
    	else if(preference.getKey().equals("user_name"))
    	{
        	if(newValue.toString().equals(""))
        	{
        		preference.setSummary( "No Username Specified." );
        	}
        	else
        	{
        		preference.setSummary(newValue.toString());
        	}	    		
    	}
    	else if(preference.getKey().equals("caller_id"))
    	{
        	if(newValue.toString().equals(""))
        	{
        		preference.setSummary( "No Caller ID Specified." );
        	}
        	else
        	{
        		preference.setSummary(newValue.toString());
        	}	    		
    	}
    	else if(preference.getKey().equals("ivr_extension"))
    	{
        	if(newValue.toString().equals(""))
        	{
        		preference.setSummary( "No IVR Extension Specified." );
        	}
        	else
        	{
        		preference.setSummary(newValue.toString());
        	}	    		
    	}
		// Keys not matched above, such as auto_start_state and password, are always accepted and
		// their summary is left untouched.
		return true;
   }
	/**
	 * Each summary picks its placeholder from the preference's own text but displays the value
	 * saved in the MobileDialer file. For example, the IP summary shows switch_ip from that file,
	 * defaulting to 0.0.0.0.
	 */
	private void loadCurrentValues() {

		EditTextPreference switchIpPref;
		EditTextPreference switchPortPref;
		EditTextPreference usernamePref;
		EditTextPreference callerIdPref;
		EditTextPreference ivrExtensionPref;

		String ipToDisplay;
		String portToDisplay;
		String usernameToDisplay;
		String callerIdToDisplay;
		String ivrExtensionToDisplay;
		
		ipToDisplay = preferences.getString("switch_ip", "0.0.0.0");

		switchIpPref = (EditTextPreference) findPreference( "switch_ip" );
		// Installs the shared IPAddressKeyListener on the dialog's EditText so only digits and
		// dots can be typed.
		switchIpPref.getEditText().setKeyListener(IPAddressKeyListener.getInstance());
		if( switchIpPref != null )
		{
			if (switchIpPref.getText() == null || switchIpPref.getText().equals("0.0.0.0") || 
					switchIpPref.getText().equals("") )
			{
				switchIpPref.setSummary( "No IP Specified." );
			}
			else
			{
				switchIpPref.setSummary(ipToDisplay);
			}
		}	
		// Registering per preference is what makes onPreferenceChange fire for this key.
		switchIpPref.setOnPreferenceChangeListener(this);

		// The port defaults to "0", the same value onOk refuses.
		portToDisplay = preferences.getString("switch_port", "0");
		switchPortPref = (EditTextPreference) findPreference("switch_port");
		if( switchPortPref != null )
		{
			if ( switchPortPref.getText() == null || switchPortPref.getText().equals(""))
			{
				switchPortPref.setSummary( "No Port Specified." );
			}
			else
			{
				switchPortPref.setSummary(portToDisplay);
			}
		}
		switchPortPref.setOnPreferenceChangeListener(this);

		usernameToDisplay = preferences.getString("username", "");
		usernamePref = (EditTextPreference) findPreference("user_name");
		if( usernamePref != null )
		{
			if (usernamePref.getText() == null || usernamePref.getText().equals("") )
			{
				usernamePref.setSummary( "No Username Specified." );
			}
			else
			{
				usernamePref.setSummary(usernameToDisplay);
			}
		}
		usernamePref.setOnPreferenceChangeListener(this);

		// The caller_id preference is shown from the saved key phone. In the same way,
		// ivr_extension maps to ivr and user_name to username, the keys onOk writes.
		callerIdToDisplay = preferences.getString("phone", "");
		callerIdPref = (EditTextPreference) findPreference("caller_id");
		if( callerIdPref != null )
		{
			if (callerIdPref.getText() == null || callerIdPref.getText().equals("") )
			{
				callerIdPref.setSummary( "No Caller ID Specified." );
			}
			else
			{
				callerIdPref.setSummary(callerIdToDisplay);
			}	
		}
		callerIdPref.setOnPreferenceChangeListener(this);

		ivrExtensionToDisplay = preferences.getString("ivr", "");
		ivrExtensionPref = (EditTextPreference) findPreference("ivr_extension");
		if( ivrExtensionPref != null )
		{
			if (ivrExtensionPref.getText() == null || ivrExtensionPref.getText().equals("") )
			{
				ivrExtensionPref.setSummary( "No IVR Extension Specified." );
			}
			else
			{
				ivrExtensionPref.setSummary(ivrExtensionToDisplay);
			}	
		}
		ivrExtensionPref.setOnPreferenceChangeListener(this);

		CheckBoxPreference autoStartStatePref = (CheckBoxPreference) findPreference("auto_start_state");
		autoStartStatePref.setOnPreferenceChangeListener(this);
	}

	public void onOk(View view) {
		// Values are read from the preference widgets, not from the MobileDialer file, so whatever
		// onPreferenceChange accepted is what gets saved.
		String switchIPToSet = ((EditTextPreference) findPreference("switch_ip")).getText();
		String switchPortToSet = ((EditTextPreference) findPreference("switch_port")).getText();
		String userNameToSet = ((EditTextPreference) findPreference("user_name")).getText();
		String passwordToSet = ((EditTextPreference) findPreference("password")).getText();
		String callerIdToSet = ((EditTextPreference) findPreference("caller_id")).getText();
		String ivrExtensionToSet = ((EditTextPreference) findPreference("ivr_extension")).getText();
		boolean autoStartState = ((CheckBoxPreference) findPreference("auto_start_state")).isChecked();

		// validate runs the full regex, so values onPreferenceChange let through, such as 1..2.3
		// or an empty field, are stopped here.
		if(!validate(switchIPToSet))
		{
			Toast.makeText(this,"please enter a valid ip",3000).show();
			return;
		}
		// Only the exact text "0" is refused here; no numeric range check is made.
		if(switchPortToSet.equalsIgnoreCase("0"))
		{
			Toast.makeText(this,"please enter a valid port",3000).show();
			return;
		}
		// commit writes before finish runs, so a caller that reads these keys after RESULT_OK sees
		// the new values.
		preferences.edit()
		.putString("switch_ip", switchIPToSet)
		.putString("switch_port",switchPortToSet)
		.putString("ivr", ivrExtensionToSet)
		.putString("username", userNameToSet)
		.putString("password", passwordToSet)
		.putString("phone", callerIdToSet)
		.putBoolean("autostart", autoStartState)
		.commit();
		
		setResult(RESULT_OK);
		finish();
	}
	
	public void onCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Compiles PATTERN on every call. matches() requires the whole string to fit, as the ^ and $
	 * anchors also do.
	 */
	public static boolean validate(final String ip){          
	return Pattern.compile(PATTERN).matcher(ip).matches();             
	}
	static class IPAddressKeyListener extends NumberKeyListener {
	    /*
	     * NOTE: This number listener can't entirely validate inputs.
	     */

	    private static final char[] CHARACTERS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.'};
	    /**
	     * Lazily created single instance returned by getInstance and shared by every field that
	     * uses it.
	     */
	    private static IPAddressKeyListener sInstance;
	    private char[] mAccepted = CHARACTERS;

	    @Override
	    protected char[] getAcceptedChars() {
	        return mAccepted;
	    }

	    private IPAddressKeyListener() {
	    }

	    public static IPAddressKeyListener getInstance() {
	        if (sInstance != null)
	            return sInstance;

	        sInstance = new IPAddressKeyListener();
	        return sInstance;
	    }

	    @Override
	    public int getInputType() {
	        // There is no input type only for IP addresses, so use a decimal number type.
	        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

	    }



	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        // The parent filter strips characters outside CHARACTERS. A non-null result replaces
	        // the inserted text, while null means the insertion was already acceptable.
	        CharSequence out = super.filter(source, start, end, dest, dstart, dend);


	        if (out != null) {
	            source = out;
	            start = 0;
	            end = out.length();
	        }

	        boolean isDotPresentStart = false;
	        boolean isDotPresentEnd = false;
	        if (dstart > 0 && dest.charAt(dstart - 1) == '.')
	            isDotPresentStart = true;
	        if (dend < dest.length() && dest.charAt(dend) == '.')
	            isDotPresentEnd = true;
	        if (!isDotPresentStart && !isDotPresentEnd) {
	            int dotsBeforeStart = 0;
	            int dotsAfterEnd = 0;
	            for (int i = 0; i < dstart; i++) {
	                if (dest.charAt(i) == '.')
	                    dotsBeforeStart++;
	            }
	            for (int i = dend; i < dest.length(); i++) {
	                if (dest.charAt(i) == '.')
	                    dotsAfterEnd++;
	            }
	        }
	        for (int i = end - 1; i >= start; i--) {
	            char c = source.charAt(i);
	        }
	        if (out == null) out = null;
	        // Builds the text the field would hold after the edit: the part before dstart, the
	        // inserted text, then the part after dend. Example: with dest "10.25", inserting "6"
	        // at the end gives "10.256".
	        String result = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend, dest.toString().length());
	        String ip = result;

	        String[] parts = ip.split("\\.");



	        // reject the edit if any octet of the resulting text leaves 0..255
	        for (String s : parts) {
	            try {
	                // Empty parts come from leading or consecutive dots and are skipped, so text
	                // such as "1..2" is not refused while typing.
	                if (s.length() == 0) {
	                    continue;
	                }
	                int parsedInt = Integer.valueOf(s).intValue();
	                if (parsedInt > 255 || parsedInt < 0) {
	                    // An empty result cancels the insertion. In the example above, 256 exceeds
	                    // 255, so the field stays "10.25".
	                    out = "";
	                    break;
	                }
	            } catch (Exception e) {
	                // A part that does not parse, such as digits beyond int range, makes the
	                // filter insert "0" in place of the typed characters.
	                out = "0";
	                if (true) break;
	            }
	        }
	        // Null keeps the edit as typed; any other value replaces the inserted characters.
	        return out;
	    }
	}
}
