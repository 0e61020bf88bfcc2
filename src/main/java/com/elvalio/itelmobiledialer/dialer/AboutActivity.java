/*
 * Shows the app version, the current balance, the registration status image and a contact-us
 * dialog. The balance and status come from static values when the screen is created, and later
 * from local broadcasts on the dialpad filter action, which mMessageReceiver passes to setBalance
 * or setRegistrationButton. Both setters post their view change through handler, so it must exist
 * before either runs. The contact dialog's call, SMS and IMS buttons send a local broadcast on the
 * dialer GUI action, carrying the contact number under a start key, and then close the dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class AboutActivity extends Activity implements View.OnClickListener{

    /**
     * This function makes the balance display area of
     * the layout updated.
     *
     * @param credit The credit String to set.
     */

    public void setBalance(String credit){

        // Copied into a final local so the anonymous Runnable can capture it; the text is applied
        // later on the handler's thread, not at call time.
        final CharSequence balanceText = credit;
        handler.post(new Runnable() {

            @Override
            public void run() {

                // The view is looked up on every post rather than cached, so each update finds the
                // current layout's info view.
                TextView textView = (TextView) findViewById(com.hbb20.R.id.info);
                textView.setText(balanceText);
            }
        });
    }

    /**
     * This function makes the registration status image
     * of the layout updated.
     *
     * @param isActive the state of registration.
     */

    public void setRegistrationButton(boolean isActive){

        // Chosen before posting so the Runnable only captures the resolved drawable id; true gives
        // the active image, false the inactive one.
        final int image;
        if(isActive){
            image = R.drawable.active;
        }else{
            image = R.drawable.inactive;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {

                ImageView view = (ImageView) findViewById(R.id.registration_status);
                view.setBackgroundResource(image);
            }
        });
    }

    /**
     * Reacts only to intents with extras; null extras are ignored. Because of the else-if, an
     * intent carrying both keys updates the balance and never the registration image.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if(extras != null){

                if(extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    setBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                }else if(extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")){
                    setRegistrationButton(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    /**
     * Created in onCreate on the main thread, so posted Runnables touch views on that thread even
     * when a broadcast arrives elsewhere.
     */
    private Handler handler;
    /**
     * Set only by the contact-us case in onClick; the call, SMS, IMS and email cases dismiss this
     * same instance, so they rely on that dialog having been shown first.
     */
    private AlertDialog dialog;
    private String app_ver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Must be assigned before the receiver is registered and before the initial setBalance and
        // setRegistrationButton calls below, since both post through it.
        handler = new Handler();

        try {
            // If the package lookup fails, the exception message is logged and app_ver stays null.
            app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("DevLog", e.getMessage());
        }

        TextView versionTextView = (TextView) findViewById(R.id.aboutAppVersion);
        versionTextView.setText(getString(R.string.version) + " " + app_ver);
        Button share = (Button) findViewById(R.id.share_button);
        share.setOnClickListener(this);
        // The share and social buttons keep their click listeners but are hidden, so showing them
        // again only needs a visibility change.
        share.setVisibility(View.GONE);


        ImageButton bt_facebookpage = (ImageButton) findViewById(R.id.facebookpagelink_button);
        bt_facebookpage.setOnClickListener(this);
        bt_facebookpage.setVisibility(View.GONE);

        ImageButton bt_twitterpage = (ImageButton) findViewById(R.id.twitterpagelink_button);
        bt_twitterpage.setOnClickListener(this);
        bt_twitterpage.setVisibility(View.GONE);

        Button bt_contactus = (Button) findViewById(R.id.contactus_button);
        bt_contactus.setOnClickListener(this);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // Seeds the display from the current static state, so the screen is correct before any
        // update broadcast arrives.
        setBalance(ITelMobileDialerGUI.balance);
        setRegistrationButton(SIPProvider.registrationFlag);

        TextView fantyeldotcomwebLink = (TextView) findViewById(R.id.infoText7);
        fantyeldotcomwebLink.setClickable(true);
        // LinkMovementMethod makes the anchor span produced by Html.fromHtml below respond to
        // taps; without it the link would render but not open.
        fantyeldotcomwebLink.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='http://www.dialer.example'>www.dialer.example</a>";
        fantyeldotcomwebLink.setText(Html.fromHtml(text));

    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * This is an view.onClickListener type function
     * to redirect the event of different buttons to
     * different function accordingly
     *
     * @param view The clicked view.
     */

    @Override
    public void onClick(View view) {

        // Dispatches on the clicked view's id; ids with no matching case fall through and do
        // nothing.
        switch (view.getId()) {

            case R.id.share_button:
                Intent msgShareIntent = new Intent(Intent.ACTION_SEND);
                msgShareIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.share_text));
                msgShareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.share_subject));
                msgShareIntent.setType("text/plain");
                // Wrapped in a chooser so the user always picks the target app, even if a default
                // is set.
                startActivity(Intent.createChooser(msgShareIntent,
                        getString(R.string.share_chooser_title)));
                break;

            case R.id.contactus_button:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View inflatedView = getLayoutInflater().inflate(R.layout.contact_us_dialog_layout, null);
                builder.setView(inflatedView);
                builder.setTitle(getString(R.string.contact_us_dialog_title));
                dialog = builder.create();
                dialog.show();
                break;
            case R.id.contact_us_call_button:
                Intent callc_intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                callc_intent.putExtra("startcall", getString(R.string.contact_number));
                LocalBroadcastManager.getInstance(this).sendBroadcast(callc_intent);
                dialog.dismiss();
                break;
            case R.id.contact_us_sms_button:
                Intent sms_intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                sms_intent.putExtra("startsms", getString(R.string.contact_number));
                LocalBroadcastManager.getInstance(this).sendBroadcast(sms_intent);
                dialog.dismiss();
                break;
            case R.id.contact_us_ims_button:
                Intent callims_intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                callims_intent.putExtra("startims", getString(R.string.contact_number));
                LocalBroadcastManager.getInstance(this).sendBroadcast(callims_intent);
                dialog.dismiss();
                break;
            case R.id.contact_us_email_button:

                // Unlike share, this starts the send intent directly, with one recipient from
                // resources and an empty subject and body.
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setType("text/plain");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_email)});
                Email.putExtra(Intent.EXTRA_SUBJECT, "");
                Email.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Email);
                dialog.dismiss();
                break;
            case R.id.facebookpagelink_button:
                Intent facebookintent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page_link)));
                startActivity(facebookintent);
                break;
            case R.id.twitterpagelink_button:
                Intent twitterintent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_page_link)));
                startActivity(twitterintent);
                break;
        }
    }
}
