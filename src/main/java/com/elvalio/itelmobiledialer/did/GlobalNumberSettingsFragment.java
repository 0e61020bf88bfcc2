/*
 * Settings screen for one subscribed global number. It shows the number, its expiry and its
 * forwarding target, and lets the user change forwarding or give the number up. The DID comes from
 * the "did" argument. Changes go to the server through DIDAsyncTask with this fragment as
 * listener, and only the callbacks change the local DID, the stored DataHelper entry and the
 * screen. A successful unsubscribe also clears the caller ID preference if it pointed at this
 * number, notifies the remove listener and removes the fragment.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

public class GlobalNumberSettingsFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, OnDidResponseListener {

    /**
     * Set by the host to drop a number from its list after a successful unsubscribe; it may be
     * left null, in which case onUnsubscribeDid skips it.
     */
    public interface OnGlobalNumberRemoveListener {
        void onRemove(DID did);
    }

    public interface ForwardedNumberDialogListener {
        void onOk(String number);

        void onCancel();

        void onDismiss();
    }

    private OnGlobalNumberRemoveListener onNumberRemoveListener;
    private DID did;
    private RelativeLayout rootLayout, forwardedNumberLayout;
    private ImageView backButton;
    private TextView didNumberTv, expireDateTv, forwardedNumberTv;
    private Switch forwardingSwitch;
    private Button unsubscribeButton;
    /**
     * Stops repeated taps from opening a second confirmation dialog; the dialog's dismiss listener
     * clears it.
     */
    private boolean isDialogVisible;

    public void setOnNumberRemoveListener(OnGlobalNumberRemoveListener onNumberRemoveListener) {
        this.onNumberRemoveListener = onNumberRemoveListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a DID under "did"; without it, onCreateView throws
        // NullPointerException on the first getter call.
        did = (DID) getArguments().getSerializable("did");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_global_number_settings, container, false);

        rootLayout = view.findViewById(R.id.root_layout);
        backButton = view.findViewById(R.id.back_button);
        didNumberTv = view.findViewById(R.id.did_number);
        expireDateTv = view.findViewById(R.id.expire_date);
        forwardingSwitch = view.findViewById(R.id.forwarding_switch);
        forwardedNumberLayout = view.findViewById(R.id.forwarded_number_layout);
        forwardedNumberTv = view.findViewById(R.id.forwarded_number);
        unsubscribeButton = view.findViewById(R.id.unsubscribe_button);

        didNumberTv.setText(did.getDidNumber());
        expireDateTv.setText(did.getExpireDate());
        showForwardedNumber();

        // Clicks on the root fall through onClick with no action; a view with a click listener is
        // clickable, so it consumes those touches.
        rootLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardedNumberLayout.setOnClickListener(this);
        unsubscribeButton.setOnClickListener(this);
        forwardingSwitch.setOnCheckedChangeListener(this);
        return view;
    }

    /**
     * An empty forwarded number means forwarding is off; the switch is set without its listener.
     */
    private void showForwardedNumber() {
        boolean forwarding = !TextUtils.isEmpty(did.getForwardedNumber());
        forwardingSwitch.setOnCheckedChangeListener(null);
        forwardingSwitch.setChecked(forwarding);
        forwardingSwitch.setOnCheckedChangeListener(this);
        forwardedNumberTv.setText(forwarding ? did.getForwardedNumber() : "");
        forwardedNumberLayout.setVisibility(forwarding ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            // The fragment removes itself without using the back stack.
            getFragmentManager().beginTransaction().remove(this).commit();
        } else if (v == forwardedNumberLayout) {
            showForwardingNumberDialog();
        } else if (v == unsubscribeButton) {
            showUnsubscribeConfirmationDialog();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch on only opens the number dialog, and the switch stays on only once
        // the server accepts a number. Turning it off sends an empty number at once.
        if (isChecked) {
            showForwardingNumberDialog();
        } else {
            setForwardedNumber("");
        }
    }

    private void showForwardingNumberDialog() {
        SetForwardingNumberDialogFragment dialogFragment = new SetForwardingNumberDialogFragment();
        dialogFragment.setForwardedNumberDialogListener(new ForwardedNumberDialogListener() {
            @Override
            public void onOk(String number) {
                setForwardedNumber(number);
            }

            @Override
            public void onCancel() {
            }

            /**
             * The switch goes back to the stored state; onForwardedNumberSet turns it on once the
             * server accepts the number.
             */
            @Override
            public void onDismiss() {
                showForwardedNumber();
            }
        });
        dialogFragment.show(getFragmentManager(), "set_forwarding_number_dialog");
    }

    /**
     * The request carries a copy, so the shown number changes only when the server accepts it.
     */
    private void setForwardedNumber(String number) {
        DID request = new DID(did.getDidID(), did.getDidOwner(), did.getDidNumber(), number, did.getExpireDate());
        // 2 and 3 are SERVICE_TYPE_DID and REQUEST_SET_FORWARDED_NUMBER; the thread pool executor
        // lets this task run alongside other AsyncTasks instead of queuing behind them.
        new DIDAsyncTask(2, 3, request, getActivity(), GlobalNumberSettingsFragment.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showUnsubscribeConfirmationDialog() {
        if (isDialogVisible) {
            return;
        }
        isDialogVisible = true;

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.buy_confirmation_dialog);
        TextView numberTv = dialog.findViewById(R.id.number);
        numberTv.setText(did.getDidNumber());

        TextView dialogTitleTv = dialog.findViewById(com.hbb20.R.id.title);
        dialogTitleTv.setText("Do you want to unsubscribe the number: ");

        View okButton = dialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 2 and 4 are SERVICE_TYPE_DID and REQUEST_UNSUBSCRIBE_DID; the local removal
                // waits for onUnsubscribeDid, which runs only on a success status.
                new DIDAsyncTask(2, 4, did, getActivity(), GlobalNumberSettingsFragment.this)
                        .execute();
                dialog.dismiss();
            }
        });

        View cancelButton = dialog.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isDialogVisible = false;
            }
        });

        dialog.show();
    }

    @Override
    public void onForwardedNumberSet(String number) {
        // The local DID changes only here, after the server answers with status 0. It is then
        // saved and redrawn, with the switch matching the new number.
        did.setForwardedNumber(number);
        DataHelper.getInstance(getActivity()).createUserDidEntry(did);
        showForwardedNumber();

        // GlobalNumberFragment shows the result and fetches the user's numbers again.
        Fragment globalNumberFragment = getFragmentManager().findFragmentByTag("global_number_fragment");
        if (globalNumberFragment instanceof OnDidResponseListener) {
            ((OnDidResponseListener) globalNumberFragment).onForwardedNumberSet(number);
        }
    }

    @Override
    public void onUnsubscribeDid(DID did) {
        DataHelper.getInstance(getActivity()).removeUserDidEntry(did);

        // A number given up can no longer be the caller ID.
        SharedPreferences preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        if (did.getDidID().equals(preferences.getString("did_id", "-1"))) {
            // The two edits are committed separately. "-1" matches the default read when no did_id
            // is stored, so the number no longer appears selected.
            preferences.edit().putString("phone", "Unknown").commit();
            preferences.edit().putString("did_id", "-1").commit();
        }

        if (onNumberRemoveListener != null) {
            onNumberRemoveListener.onRemove(did);
        }
        // Removing the screen only after the callback means a failed unsubscribe leaves it open.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * The remaining listener callbacks answer request types this screen never sends, so they do
     * nothing.
     */
    @Override
    public void onCountryListResponse(String[] countryNames, int[] countryImageIds) {
    }

    @Override
    public void onDIDListResponse(ArrayList<DID> dids) {
    }

    @Override
    public void onUsersDidListResponse(ArrayList<DID> dids) {
    }

    @Override
    public void onBuyUsersDID(DID did) {
    }
}
