package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

/**
 * This activity contains a {@link PhoneBookFrargment} fragment which contains contact list.
 * Clicking on each contact shows the details of the contact in a separate pane if one is
 * present, otherwise the details replace the contact list in the fragment container.
 */
public class PhoneBookContainerActivity extends FragmentActivity implements
        OnContactSelectedListener {

    private PhoneBookFrargment mPhoneBookFragment;
    private static final String SHOW_DETAILS_FRAGMENT_TAG = "showDetailsFragment";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_phone_book_container);
        // The fragment is added here only if the layout has a fragment_container. Otherwise the
        // title view is hidden.
        if (findViewById(R.id.fragment_container) != null) {
            // After recreation the fragment manager restores the fragments, so adding another
            // would duplicate the list. mPhoneBookFragment stays null in that case.
            if (savedInstanceState != null) {
                // do not do anything so that on changing orientation this does not
                //create more fragments
                return;
            }
            mPhoneBookFragment = new PhoneBookFrargment();
            mPhoneBookFragment.setArguments(this.getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, mPhoneBookFragment).commit();
        } else {
            findViewById(com.hbb20.R.id.title).setVisibility(View.GONE);
        }
    }

    /**
     * Called when a contact is selected from the contact list. Updates the
     * <code>showdetails_fragment</code> if it is present. Otherwise creates a new
     * {@link ShowDetailsFragment} and replaces the content of R.id.fragment_container with it
     *
     * @param args Arguments to be added to above mentioned fragment
     */
    @Override
    public void onContactSelected(Bundle args) {

        ShowDetailsFragment showDetailFragment = (ShowDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.showdetails_fragment);
        // A details pane declared in the layout is updated in place rather than replaced.
        if (showDetailFragment != null) {
            // If the details fragment is available, we're in two-pane layout...

            // Update the content of the details fragment
            showDetailFragment.updateView(args);
        } else {
            // If the frag is not available, we're in the one-pane layout and must swap frag...

            // Create fragment and give it the arguments of the selected contact
            ShowDetailsFragment newFragment = new ShowDetailsFragment();
            newFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment,
            // and add the transaction to the back stack so the user can navigate back
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);
            // The tag lets onBackPressed detect a details fragment that was swapped into the
            // container.
            transaction.replace(R.id.fragment_container, newFragment,
                    SHOW_DETAILS_FRAGMENT_TAG);
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();
        }
    }

    /**
     * Handles back interaction. Switches to the dialpad if no
     * {@link ShowDetailsFragment} is open. If a details fragment is open and
     * the options list is open hides the options list. Otherwise the default action is taken
     * by the super class
     */
    @Override
    public void onBackPressed() {
        // Details count as open when there is either a details pane in the layout or a swapped-in
        // details fragment.
        boolean showDetailsOpen = (getSupportFragmentManager().findFragmentById(
                R.id.showdetails_fragment) != null ||
                getSupportFragmentManager().findFragmentByTag(SHOW_DETAILS_FRAGMENT_TAG) != null) ?
                true : false;
        if (showDetailsOpen) {
            View optionsView = findViewById(R.id.show_options_layout);
            ListView listView = (ListView) findViewById(R.id.phoneno);
            int visibility = optionsView.getVisibility();
            // When the options list is showing, back closes it and makes the phone list clickable
            // again instead of leaving the details.
            if(visibility == View.VISIBLE){
                optionsView.setVisibility(View.GONE);
                listView.setClickable(true);
            }else {
                super.onBackPressed();
            }
        } else {
            // With no details open, back goes to the dial pad through the parent activity, which
            // must be a RootActivity.
            switchToDialPad();
        }
    }

    /**
     * Replaces this activity with the dial pad
     */
    public void switchToDialPad() {
        ((RootActivity) getParent()).switchToDialPad();
    }

}
