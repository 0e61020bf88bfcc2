/*
 * A country's upper-case ISO code and its dialing code, which can be passed between Android
 * components as a Parcelable. The parcel constructor reads the fields in the order writeToParcel
 * writes them, isoCode then dialingCode. Changing one order without the other would swap the two
 * fields.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable {

    public String isoCode;
    /** Without "+", e.g. "880". */
    public String dialingCode;

    public Country(String isoCode, String dialingCode) {
        this.isoCode = isoCode;
        this.dialingCode = dialingCode;
    }

    protected Country(Parcel in) {
        isoCode = in.readString();
        dialingCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(isoCode);
        dest.writeString(dialingCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls CREATOR to rebuild a Country, or an array of them, from a parcel.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
