/*
 * Dialog that collects a call-forwarding number with its country dialing code and hands it to a
 * ForwardedNumberDialogListener. The country row opens CountrySelectionActivity, whose result
 * fills the code, name and flag views. The OK button prefixes that code to the typed number. OK
 * and Cancel call onOk or onCancel before dismissing, and every dismissal then reports onDismiss,
 * so the listener has to be set before the dialog is shown to receive any of these.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class SetForwardingNumberDialogFragment extends DialogFragment
{
	private GlobalNumberSettingsFragment.ForwardedNumberDialogListener forwardedNumberDialogListener;
	private EditText number;
	private TextView countryCodeTv;
	private TextView countryTv;

	private ImageView countryImage;
	private RelativeLayout countryLayout;
	/**
	 * Request code that lets onActivityResult recognise the result of the country picker.
	 */
	public static final int COUNTRY_SELECTION_CODE = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Back and outside touches cannot close the dialog, leaving the OK and Cancel buttons as
		// the way to close it.
		getDialog().setCancelable(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);

		View view = inflater.inflate(R.layout.set_forwarded_number_dialog, container, false);


		initView(view);

		return view;
	}


	private void initView(View view)
	{
		number = view.findViewById(R.id.number);
		countryCodeTv = view.findViewById(R.id.country_code);
		countryTv = view.findViewById(R.id.country_name);

		countryImage = view.findViewById(R.id.flag);

		countryLayout = view.findViewById(R.id.country_layout);
		countryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getActivity(), CountrySelectionActivity.class);
				// Started from the fragment, so the picker's result is delivered to this
				// fragment's onActivityResult.
				startActivityForResult(i, COUNTRY_SELECTION_CODE);
			}
		});

		view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!number.getText().toString().trim().isEmpty())
				{
					if (forwardedNumberDialogListener != null)
					{
						String num = number.getText().toString().trim();
						// One leading zero is dropped before the country code is prefixed; for
						// example, code +44 and input " 07700 " give +447700.
						if (num.startsWith("0"))
							num = num.substring(1);

						num = countryCodeTv.getText().toString() + num;

						Log.d("ForwardingNumber", "onClick: " + num);

						forwardedNumberDialogListener.onOk(num);
					}
					// The dialog is dismissed even with no listener set, but an empty field keeps
					// it open and shows a toast instead.
					dismiss();
				} else Toast.makeText(getActivity(), "Number cannot be empty", Toast.LENGTH_SHORT).show();
			}
		});

		view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (forwardedNumberDialogListener != null)
				{
					forwardedNumberDialogListener.onCancel();
				}
				dismiss();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == COUNTRY_SELECTION_CODE) {
			if (resultCode == Activity.RESULT_OK) {

				// The country name is the lookup key; its index selects both the dialing code and
				// the flag, which share positions in the CountryCodes arrays.
				String cname = data.getStringExtra("CountryName");

				int index = CountryCodes.getIndexOfArrayFromCountryName(cname);

				String cc = "+" + CountryCodes.countryDialingCodes[index];

				int flagId = CountryCodes.countryFlags[index];

				countryCodeTv.setText(cc);
				countryTv.setText(cname);

				countryImage.setImageResource(flagId);
			}
		}
	}
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		return dialog;
	}


	public void setForwardedNumberDialogListener(GlobalNumberSettingsFragment.ForwardedNumberDialogListener forwardedNumberDialogListener)
	{
		this.forwardedNumberDialogListener = forwardedNumberDialogListener;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Runs after every dismissal, including those from OK and Cancel, so onDismiss always
		// follows onOk or onCancel.
		if (forwardedNumberDialogListener != null)
			forwardedNumberDialogListener.onDismiss();
	}
}
