/*
 * Supplies the Account Kit login screens with fixed button labels and a fixed text position, and
 * carries those choices through a Parcel. All five settings are set at construction and never
 * change. getButtonType chooses between the two button types according to the login step, while
 * the fragment getters supply nothing. writeToParcel and the private Parcel constructor must keep
 * the same field order: four enum names as strings, then the theme id as an int.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Fragment;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.ui.AdvancedUIManager;
import com.facebook.accountkit.ui.ButtonType;
import com.facebook.accountkit.ui.LoginFlowState;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.TextPosition;

public class MyAdvancedUIManager implements AdvancedUIManager {

    private final ButtonType confirmButton;
    private final ButtonType entryButton;
    private final LoginType loginType;
    private final TextPosition textPosition;
    private final int themeId;
    private AdvancedUIManagerListener listener;

    public MyAdvancedUIManager(ButtonType confirmButton, ButtonType entryButton, LoginType loginType,
                               TextPosition textPosition, int themeId) {
        this.confirmButton = confirmButton;
        this.entryButton = entryButton;
        this.loginType = loginType;
        this.textPosition = textPosition;
        this.themeId = themeId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; valueOf throws
     * IllegalArgumentException if a stored name matches no constant of the enum.
     */
    private MyAdvancedUIManager(Parcel source) {
        confirmButton = ButtonType.valueOf(source.readString());
        entryButton = ButtonType.valueOf(source.readString());
        loginType = LoginType.valueOf(source.readString());
        textPosition = TextPosition.valueOf(source.readString());
        themeId = source.readInt();
    }

    @Override
    public Fragment getActionBarFragment(LoginFlowState state) {
        // Returns null for every state, so no custom fragment is supplied for this region or for
        // the three regions below.
        return null;
    }

    @Override
    public Fragment getBodyFragment(LoginFlowState state) {
        return null;
    }

    @Override
    public Fragment getFooterFragment(LoginFlowState state) {
        return null;
    }

    @Override
    public Fragment getHeaderFragment(LoginFlowState state) {
        return null;
    }

    @Override
    public ButtonType getButtonType(LoginFlowState state) {
        // Phone and email entry steps get entryButton; code entry and both confirmation steps get
        // confirmButton. For example, CODE_INPUT returns confirmButton, and any state not listed
        // returns null.
        switch (state) {
            case PHONE_NUMBER_INPUT:
            case EMAIL_INPUT:
                return entryButton;
            case CODE_INPUT:
            case CONFIRM_ACCOUNT_VERIFIED:
            case CONFIRM_INSTANT_VERIFICATION_LOGIN:
                return confirmButton;
            default:
                return null;
        }
    }

    @Override
    public TextPosition getTextPosition(LoginFlowState state) {
        // The same position is returned whatever the state.
        return textPosition;
    }

    @Override
    public void setAdvancedUIManagerListener(AdvancedUIManagerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(AccountKitError error) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Names are written rather than ordinals, so reordering enum constants does not change how
        // a parcel reads back; a null field here would throw NullPointerException.
        dest.writeString(confirmButton.name());
        dest.writeString(entryButton.name());
        dest.writeString(loginType.name());
        dest.writeString(textPosition.name());
        dest.writeInt(themeId);
    }

    /**
     * Required by the Parcelable contract; createFromParcel hands the parcel to the private
     * constructor, which reads the fields back in writing order.
     */
    public static final Parcelable.Creator<MyAdvancedUIManager> CREATOR = new Parcelable.Creator<MyAdvancedUIManager>() {
        @Override
        public MyAdvancedUIManager createFromParcel(Parcel source) {
            return new MyAdvancedUIManager(source);
        }

        @Override
        public MyAdvancedUIManager[] newArray(int size) {
            return new MyAdvancedUIManager[size];
        }
    };
}
