/*
 * Lets the user pick a country, load the numbers offered for it, buy one after a balance check and
 * a confirmation, and browse the numbers they already own. Country and number lists arrive
 * asynchronously through the OnDidResponseListener callbacks of DIDAsyncTask and fill two
 * spinners. Owned numbers are written through DataHelper and read back by a CursorLoader into the
 * dids list, which DIDBuyNumberAdapter displays. The isDialogVisible flag is checked by every
 * dialog method, so only one dialog is open at a time. selectedCountryPos keeps the chosen country
 * across the country-list reloads that follow a purchase or a removal.
 */
package com.elvalio.itelmobiledialer.did;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.appevents.AppEventsLogger;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RechargeOptionMoreActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

/**
 * Listens for its own clicks and spinner selections, DID and do-not-disturb results, cursor loads
 * of owned numbers, and removals reported by GlobalNumberSettingsFragment.
 */
@TargetApi(11)
public class GlobalNumberFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, OnDidResponseListener, LoaderManager.LoaderCallbacks<Cursor>,
        GlobalNumberSettingsFragment.OnGlobalNumberRemoveListener, OnDoNotDisturbListener {

    private RelativeLayout rootLayout, countrySelectionLayout, numberSelectionLayout;
    private LinearLayout bottomInfoTextLayout, selectedRateLayout;
    private Spinner countrySpinner, numberSpinner;
    private TextView selectedCountryNameTv, selectedNumberTv, selectedDIDRateTv;
    private ImageView backButton, selectedCountryFlagIv;
    private Button buyButton;
    private String[] countryNames;
    private int[] countryFlags;
    private String selectedCountryName;
    private int selectedCountryFlag;
    private CountryAdapter countryAdapter;
    private DIDAdapter didAdapter;
    private ArrayList<DID> didList;
    /**
     * Passed as the first DIDAsyncTask argument, always paired with INVALID_REQUEST_TYPE, in
     * onCreateView, onBuyUsersDID and onRemove.
     */
    private final int SERVICE_TYPE_COUNTRY = 3;
    private ListView buyNumberListView;
    private DIDBuyNumberAdapter didBuyNumberAdapter;
    /**
     * Shared guard for the buy, insufficient-balance and unsubscribe dialogs; each sets it before
     * showing and clears it in its dismiss listener.
     */
    private boolean isDialogVisible;
    private SharedPreferences preferences;
    private String TAG = "GlobalNumberFragment";
    /**
     * Owned numbers, and the same list object that didBuyNumberAdapter holds, so it must be
     * mutated in place and never reassigned or the list view stops following it.
     */
    ArrayList<DID> dids;
    /**
     * Written on the loader's background thread in loadInBackground and handed to onLoadFinished.
     */
    private Cursor cursor = null;
    /**
     * Used both as a DIDAsyncTask argument and as the "no country chosen yet" value of
     * selectedCountryPos.
     */
    private static final int INVALID_REQUEST_TYPE = -1;
    private int selectedCountryPos = INVALID_REQUEST_TYPE;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "MobileDialer" preferences supply the username and later store "first_in_settings"
        // and "did_id".
        preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_global_number, container, false);
        init(view);
        initListeners();

        // Both server requests go out only when a network is up; otherwise the spinners stay empty
        // until a later request fills them.
        if(isInternetAvailable()) {
            new DIDAsyncTask(2, 1, "", getActivity(),
                    GlobalNumberFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new DIDAsyncTask(SERVICE_TYPE_COUNTRY, INVALID_REQUEST_TYPE, "", getActivity(),
                    GlobalNumberFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Util.showNoInternetDialog(getActivity());
        }

        // Started whether online or not, because owned numbers come from the local database;
        // restartLoader in onUsersDidListResponse reuses id 0 to reload the same query.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Restores the host activity's title view that onResume hid, so it reappears when this
        // screen goes away.
        showMenuBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Hides the title view on every resume, including returns from the recharge screen, not
        // only on first display.
        hideMenuBar();
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        countrySelectionLayout.setOnClickListener(this);
        numberSelectionLayout.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        countrySpinner.setOnItemSelectedListener(this);
        numberSpinner.setOnItemSelectedListener(this);
    }

    private void init(View view) {
        backButton = view.findViewById(R.id.back_button);
        buyButton = view.findViewById(R.id.global_number_buy);
        selectedCountryFlagIv = view.findViewById(R.id.flag);
        rootLayout = view.findViewById(R.id.root_layout);
        countrySelectionLayout = view.findViewById(R.id.country_selection_layout);
        numberSelectionLayout = view.findViewById(R.id.number_selection_layout);
        countrySpinner = view.findViewById(R.id.country_spinner);
        numberSpinner = view.findViewById(R.id.number_spinner);
        selectedCountryNameTv = view.findViewById(R.id.country_name_textview);
        selectedNumberTv = view.findViewById(R.id.selectedNumber);
        selectedDIDRateTv = view.findViewById(R.id.rate);
        bottomInfoTextLayout = view.findViewById(R.id.bottom_info_text);
        selectedRateLayout = view.findViewById(R.id.selectedRateLayout);

        // The list shows owned numbers, unlike the two spinners, which show purchasable ones.
        buyNumberListView = view.findViewById(R.id.buy_number_listview);

        dids = new ArrayList<>();

        didBuyNumberAdapter = new DIDBuyNumberAdapter(dids);

        // Empty header and footer views go in before setAdapter; ListView still passes adapter
        // positions to getView, so the row click handlers index numbers directly.
        buyNumberListView.addFooterView(new View(getActivity()), null, true);
        buyNumberListView.addHeaderView(new View(getActivity()), null, true);
        buyNumberListView.setAdapter(didBuyNumberAdapter);

        // setDropDownVerticalOffset exists only from API 16, so older devices keep the default
        // offset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            numberSpinner.setDropDownVerticalOffset(0);
        }

        TextView freeNote = view.findViewById(R.id.free_note);
        // Html.fromHtml lets the single word "FREE" carry its own color inside one TextView.
        freeNote.setText(Html.fromHtml("<font color=\"#5ED000\">FREE</font> incoming calls, roam-free worldwide"));
    }

    private void showMenuBar() {
        // Relies on the host activity's layout containing a view with this title id; both menu-bar
        // methods look it up again on each call.
        getActivity().findViewById(com.hbb20.R.id.title).setVisibility(View.VISIBLE);
    }

    private void hideMenuBar() {
        getActivity().findViewById(com.hbb20.R.id.title).setVisibility(View.GONE);
    }

    @Override
    public void onClick(final View v) {
        // Back removes this fragment outright instead of popping the back stack.
        if (v == backButton) {
            getFragmentManager().beginTransaction().remove(this).commit();
        } else if (v == countrySelectionLayout) {
            countrySpinner.performClick();
        } else if (v == numberSelectionLayout) {
            // Before the first number list arrives didList is null and the tap is ignored; an
            // empty list gives a toast instead of an empty drop-down.
            if (didList != null) {
                if (didList.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.did_not_available), Toast.LENGTH_SHORT).show();
                } else {
                    numberSpinner.performClick();
                }
            }
        } else if (v == buyButton) {
            // The spinner position indexes didList directly because didAdapter wraps that same
            // list; INVALID_POSITION (-1) means no adapter or no items yet.
            int buyNumberPosition = numberSpinner.getSelectedItemPosition();

            if (buyNumberPosition == Spinner.INVALID_POSITION) {
                Toast.makeText(getActivity(), getString(R.string.please_select_number), Toast.LENGTH_SHORT).show();

            } else {
                DID didModel = didList.get(buyNumberPosition);
                // The balance must strictly exceed the rate: balance "5.00" against rate "5.00"
                // fails and opens the recharge screen, as does any unparsable value.
                if (hasSufficientBalance(SIPProvider.currentBalance, didModel.getRate())) {
                    showBuyConfirmationDialog(didModel);
                } else {
                    startActivity(new Intent(getActivity(), RechargeOptionMoreActivity.class));
                }
            }
        }
    }

    /**
     * Sends an "Insufficient Balance" app event tagged with the stored username, or an empty
     * string if none is saved.
     */
    private void facebookEventInsufficientBalance() {
        AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
        Bundle params = new Bundle();
        params.putString("userName", preferences.getString("username", ""));
        logger.logEvent("Insufficient Balance", params);
    }

    /**
     * Null or empty input on either side, or a value Double.parseDouble rejects, counts as
     * insufficient. Example: "10.5" and "2" parse to 10.5 > 2.0, giving true.
     */
    private boolean hasSufficientBalance(String currentBalance, String rate) {
        if (TextUtils.isEmpty(currentBalance) || TextUtils.isEmpty(rate)) {
            return false;
        }
        try {
            Double balance = Double.parseDouble(currentBalance);
            Double numberRate = Double.parseDouble(rate);
            return balance > numberRate;
        } catch (NumberFormatException err) {
            return false;
        }
    }

    /**
     * Shows the chosen number and, on OK, sends the purchase request carrying the whole DID; the
     * result comes back through onBuyUsersDID.
     */
    private void showBuyConfirmationDialog(final DID did) {
        if (isDialogVisible) {
            return;
        }
        isDialogVisible = true;

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.buy_confirmation_dialog);
        TextView numberTv = dialog.findViewById(R.id.number);
        numberTv.setText(did.getDidNumber());

        View okButton = dialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Util.isInternetAvailable(getActivity())) {
                    // execute() uses AsyncTask's serial executor, unlike the thread-pool calls
                    // elsewhere in this class.
                    new DIDAsyncTask(2, 5, did, getActivity(), GlobalNumberFragment.this)
                            .execute();

                    // When offline the dialog stays open behind the no-internet dialog, so the
                    // user can retry OK.
                    dialog.dismiss();
                } else {
                    Util.showNoInternetDialog(getActivity());
                }
            }
        });

        View cancelButton = dialog.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The dismiss listener covers OK, Cancel and the back key alike, so the guard flag is
        // always cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isDialogVisible = false;
            }
        });

        dialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spinner = (Spinner) parent;
        // A new country resets the number label, hides the rate, and clears the old numbers before
        // requesting new ones, so a number from the previous country cannot be bought meanwhile.
        if (spinner == countrySpinner) {
            // Kept so that onCountryListResponse can reselect the same index after the country
            // list is reloaded.
            selectedCountryPos = position;
            selectedCountryName = countryNames[position];
            selectedCountryFlag = countryFlags[position];
            selectedCountryFlagIv.setImageResource(selectedCountryFlag);
            selectedCountryNameTv.setText(selectedCountryName);
            selectedRateLayout.setVisibility(View.GONE);
            selectedNumberTv.setText(getString(R.string.select_your_number));

            // didList and didAdapter are assigned together in onDIDListResponse, so a non-null
            // list implies an adapter to notify.
            if (didList != null) {
                didList.clear();
                didAdapter.notifyDataSetChanged();
            }

            // Spinner reports selections made through setSelection and the initial selection after
            // setAdapter as well, so each country-list response also triggers this number request.
            new DIDAsyncTask(2, 2,
                    selectedCountryName, getActivity(), GlobalNumberFragment.this).execute();

        } else if (spinner == numberSpinner) {
            // position indexes didList, the list backing didAdapter.
            selectedNumberTv.setText(didList.get(position).getDidNumber());
            selectedDIDRateTv.setText(didList.get(position).getRate());
            selectedRateLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Spinner spinner = (Spinner) parent;
        // Shows a fixed default label and flag without changing selectedCountryName or
        // selectedCountryPos.
        if (spinner == countrySpinner) {
            selectedCountryFlagIv.setImageResource(R.drawable.flag_united_states);
            selectedCountryNameTv.setText("United States");
        }
    }

    @Override
    public void onCountryListResponse(String[] countries, int[] countryFlags) {
        countryNames = countries;
        this.countryFlags = countryFlags;
        countryAdapter = new CountryAdapter(countries, countryFlags);
        countrySpinner.setAdapter(countryAdapter);
        Log.d(TAG, "onCountryListResponse: " + countrySpinner.getSelectedItemPosition());
        // With no earlier choice, or one past the new list's end, "Egypt" is searched for: an
        // earlier index 12 against a 10-entry list falls back to that search. If "Egypt" is
        // absent, the spinner keeps its first item and selectedCountryPos is left unchanged.
        if (selectedCountryPos == INVALID_REQUEST_TYPE ||
                selectedCountryPos >= countries.length) {
            // select egypt
            for (int i = 0; i < countries.length; i++) {
                if (countries[i].equals("Egypt")) {
                    countrySpinner.setSelection(i);
                    selectedCountryPos = i;
                    break;
                }
            }
        } else {
            countrySpinner.setSelection(selectedCountryPos);
        }

    }

    @Override
    public void onDIDListResponse(ArrayList<DID> didList) {
        if (didList != null) {
            this.didList = didList;
            didAdapter = new DIDAdapter(this.didList);
            numberSpinner.setAdapter(didAdapter);
        } else {
            facebookEventInsufficientBalance();
            showInsufficientBalanceDialog();
        }
    }

    /**
     * This dialog cannot be dismissed by touching outside or pressing back; only its two buttons
     * close it.
     */
    private void showInsufficientBalanceDialog() {
        if (isDialogVisible) {
            return;
        }
        isDialogVisible = true;
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.insufficient_balance_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView numberTv = dialog.findViewById(R.id.number);
        TextView dialogTitleTv = dialog.findViewById(com.hbb20.R.id.title);

        View okButton = dialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fragment commits are applied asynchronously, so getActivity() is still available
                // to startRechargePage right after this call.
                getFragmentManager().beginTransaction().remove(GlobalNumberFragment.this).commit();
                startRechargePage();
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


    private void startRechargePage() {
        Intent intent = new Intent(getActivity(), RechargeOptionMoreActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onUsersDidListResponse(ArrayList<DID> didList) {
        Log.d(TAG, "onUsersDidListResponse: " + didList.size());
        for (int i = 0; i < didList.size(); i++)
            DataHelper.getInstance(getActivity()).createUserDidEntry(didList.get(i));

        getLoaderManager().restartLoader(0, null, this);

        // Clears "first_in_settings" the first time owned numbers arrive; commit() writes it
        // synchronously.
        if (preferences.getBoolean("first_in_settings", true)) {
            preferences.edit().putBoolean("first_in_settings", false).commit();
        }
    }

    @Override
    public void onBuyUsersDID(DID did) {

        // This local variable shadows the field but opens the same "MobileDialer" file.
        SharedPreferences preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // A new number's forwarded number starts as the logged-in username, or an empty string if
        // none is stored.
        did.setForwardedNumber(preferences.getString("username", ""));

        dids.add(did);

        DataHelper.getInstance(getActivity()).createUserDidEntry(did);

        didBuyNumberAdapter.notifyDataSetChanged();
        bottomInfoTextLayout.setVisibility(View.GONE);

        // Records the bought number's id in preferences under "did_id".
        preferences.edit().putString("did_id", did.getDidID()).commit();

        // Three requests run in parallel on the thread pool: a country-list refresh, a
        // do-not-disturb request for the new number's id, and the same (2, 1) request that
        // onCreateView and onForwardedNumberSet issue.
        new DIDAsyncTask(SERVICE_TYPE_COUNTRY,
                INVALID_REQUEST_TYPE, selectedCountryName, getActivity(),GlobalNumberFragment.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new DoNotDisturbAsynctask(7, 1, getActivity(), GlobalNumberFragment.this, did.getDidID(), false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new DIDAsyncTask(2,
                1, "", getActivity(),GlobalNumberFragment.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends a local broadcast carrying the "send_unregister" extra; only receivers registered with
     * LocalBroadcastManager for this action get it.
     */
    private synchronized void unregisterSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Sends a local broadcast carrying the "start_registration" extra on the same action.
     */
    private synchronized void restartRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Builds the same intent as restartRegistration.
     */
    private synchronized void restartSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Do-not-disturb results are received here but do not change this screen.
     */
    @Override
    public void onEnable(boolean flag) {

    }

    @Override
    public void onDisable(boolean flag) {

    }

    @Override
    public void onFailed(boolean flag) {

    }

    @Override
    public void setSwitchStatus(String did_id) {

    }

    @Override
    public void onUnsubscribeDid(DID did) {
        dids.remove(did);
        didBuyNumberAdapter.notifyDataSetChanged();

        if (dids.size() == 0) {
            bottomInfoTextLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onForwardedNumberSet(String forwardedNumber) {
        // An empty forwarded number means forwarding was turned off. Either way, the (2, 1)
        // request is sent again afterwards.
        if (forwardedNumber.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.call_forwarding_disabled), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.call_forwarding_enabled), Toast.LENGTH_SHORT).show();
        }
        new DIDAsyncTask(2, 1, "", getActivity(), GlobalNumberFragment.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader: ");
        return new CursorLoader(getActivity(), null, null, null, null, "ASC") {
            @Override
            public Cursor loadInBackground() {
                try {
                    // An SQLException is only printed; the method then returns whatever the cursor
                    // field holds.
                    cursor = DataHelper.getInstance(getActivity()).getUserDIDs();
                } catch (SQLException err) {
                    err.printStackTrace();
                }

                if (cursor != null) {
                    // Marks the cursor with DID_TABLE_URI as its notification URI.
                    cursor.setNotificationUri(getContext().getContentResolver(), DataHelper.DID_TABLE_URI);
                }

                return cursor;
            }
        };

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        dids.clear();

        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // the empty-state text is shown.
        data.moveToFirst();
        while (!data.isAfterLast()) {
            DID did = new DID(data.getString(0), data.getString(1),
                    data.getString(2), data.getString(3), data.getString(4));
            dids.add(did);

            data.moveToNext();
        }

        if (dids.size() == 0) {
            bottomInfoTextLayout.setVisibility(View.VISIBLE);
        } else {
            bottomInfoTextLayout.setVisibility(View.GONE);
        }

        didBuyNumberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        dids.clear();
        didBuyNumberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRemove(DID did) {
        dids.remove(did);
        didBuyNumberAdapter.notifyDataSetChanged();

        if (dids.size() == 0) {
            bottomInfoTextLayout.setVisibility(View.VISIBLE);
        }
        new DIDAsyncTask(SERVICE_TYPE_COUNTRY,
                INVALID_REQUEST_TYPE, selectedCountryName, getActivity(),GlobalNumberFragment.this)
                .execute();
    }

    /**
     * Adapter for owned numbers; it holds the fragment's dids list by reference, so the fragment's
     * changes show after notifyDataSetChanged.
     */
    private class DIDBuyNumberAdapter extends BaseAdapter {
        private ArrayList<DID> numbers;

        public DIDBuyNumberAdapter(ArrayList<DID> numbers) {
            this.numbers = numbers;
        }


        @Override
        public int getCount() {
            return numbers.size();
        }

        @Override
        public DID getItem(int position) {
            return numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            NumberViewHolder numberViewHolder;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.buy_global_number_list_item, null);
                numberViewHolder = new NumberViewHolder();
                numberViewHolder.numberTv = view.findViewById(R.id.did_item_number);
                numberViewHolder.cancelButton = view.findViewById(R.id.did_item_cancel);
                numberViewHolder.showDetailsButton = view.findViewById(R.id.did_show_details);
                numberViewHolder.didLayout = view.findViewById(R.id.did_layout);
                view.setTag(numberViewHolder);

            } else {
                numberViewHolder = (NumberViewHolder) view.getTag();
            }

            numberViewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cancel icon only logs the row's position and number.
                    Log.d(TAG, "onCancelButtonClick: " + position);

                    Log.d(TAG, "onCancelButtonClick: " + numbers.get(position).getDidNumber());
                }
            });

            numberViewHolder.didLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a row opens the settings screen over android.R.id.tabcontent,
                    // passing the DID as a Serializable under "did", with this fragment registered
                    // as its remove listener.
                    GlobalNumberSettingsFragment globalNumberSettingsFragment
                            = new GlobalNumberSettingsFragment();
                    globalNumberSettingsFragment.setOnNumberRemoveListener(GlobalNumberFragment.this);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("did", numbers.get(position));
                    globalNumberSettingsFragment.setArguments(bundle);
                    getFragmentManager().beginTransaction()
                            .add(android.R.id.tabcontent, globalNumberSettingsFragment, "global_number_setting_fragment")
                            .commit();
                }
            });

            String did = numbers.get(position).getDidNumber();
            numberViewHolder.numberTv.setText(did);

            return view;
        }

        /**
         * Reuses the buy-confirmation layout with a different title; both buttons only dismiss,
         * and the shared flag is cleared on dismiss.
         */
        private void showUnsubscribeConfirmationDialog(final DID did) {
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
    }

    /**
     * Caches a row's subviews in the row tag so recycled rows skip findViewById.
     */
    private static class NumberViewHolder {
        public TextView numberTv;
        public RelativeLayout didLayout;
        public ImageView cancelButton;
        public ImageView showDetailsButton;
    }

    /**
     * Shows a country name and flag per row from arrays that are parallel by index.
     */
    private class CountryAdapter extends BaseAdapter {
        private String[] countryNames;
        private String[] countryDialingCodes;
        private int[] countryImageResources;

        public CountryAdapter(String[] countryNames, int[] imageResources, String[] dialingCodes) {
            this.countryNames = countryNames;
            countryImageResources = imageResources;
            countryDialingCodes = dialingCodes;
        }

        public CountryAdapter(String[] countryNames, int[] imageResources) {
            this.countryNames = countryNames;
            countryImageResources = imageResources;
        }

        /**
         * Copies the lists into arrays; the image and dialing-code lists need at least as many
         * entries as the names list, since all three are read at every index of the names loop.
         */
        public CountryAdapter(ArrayList<String> countryNamesList, ArrayList<Integer> countryImageResourcesList,
                              ArrayList<String> countryDialingCodesList) {

            countryNames = new String[countryNamesList.size()];
            countryImageResources = new int[countryImageResourcesList.size()];
            countryDialingCodes = new String[countryDialingCodesList.size()];

            for (int i = 0; i < countryNamesList.size(); i++) {
                countryNames[i] = countryNamesList.get(i);
                countryImageResources[i] = countryImageResourcesList.get(i);
                countryDialingCodes[i] = countryDialingCodesList.get(i);
            }
        }

        @Override
        public int getCount() {
            return countryNames.length;
        }

        @Override
        public String getItem(int position) {
            return countryNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            CountryViewHolder viewHolder;
            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.country_list_row_layout, null);
                viewHolder = new CountryViewHolder();
                viewHolder.countryNameTextView = row.findViewById(R.id.country_name_textview);
                viewHolder.countryFlagImageView = row.findViewById(R.id.country_flag_imageview);
                row.setTag(viewHolder);

            } else {
                viewHolder = (CountryViewHolder) row.getTag();
            }

            String countryName = countryNames[position];
            viewHolder.countryNameTextView.setText(countryName);

            int countryImageResource = countryImageResources[position];
            viewHolder.countryFlagImageView.setImageResource(countryImageResource);


            return row;
        }
    }

    /**
     * Holds one country row's subviews; DIDAdapter reuses it for its number rows.
     */
    private static class CountryViewHolder {
        public TextView countryNameTextView;
        public ImageView countryFlagImageView;
    }

    /**
     * Spinner adapter for purchasable numbers, reusing the country row layout with the flag
     * hidden; it wraps the fragment's didList by reference.
     */
    private class DIDAdapter extends BaseAdapter {

        private ArrayList<DID> dids;

        DIDAdapter(ArrayList<DID> dids) {
            this.dids = dids;
        }

        @Override
        public int getCount() {
            return this.dids.size();
        }

        @Override
        public DID getItem(int position) {
            return this.dids.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            CountryViewHolder viewHolder;
            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.country_list_row_layout, null);
                viewHolder = new CountryViewHolder();
                viewHolder.countryNameTextView = row.findViewById(R.id.country_name_textview);
                viewHolder.countryFlagImageView = row.findViewById(R.id.country_flag_imageview);
                // The flag is hidden once, at inflation; rows recycled by this adapter already
                // have it hidden.
                viewHolder.countryFlagImageView.setVisibility(View.GONE);
                row.setTag(viewHolder);

            } else {
                viewHolder = (CountryViewHolder) row.getTag();
            }

            String didNumber = this.dids.get(position).getDidNumber();
            viewHolder.countryNameTextView.setText(didNumber);

            return row;
        }
    }

    /**
     * Returns false when there is no active network; a connection that is still connecting counts
     * as available.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

}
