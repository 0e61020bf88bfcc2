/*
 * Builds, when the class loads, four arrays that share one index: name, dialing code, flag
 * drawable and ISO code, sorted by English name. The lookups below scan these arrays linearly and
 * give an index that is valid in all four. CountryInfoProvider reads the same arrays to build its
 * maps.
 */
package com.elvalio.itelmobiledialer.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.hbb20.CCPCountry;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodes {

    public static String[] countryNames;
    public static String[] countryDialingCodes;
    public static int[] countryFlags;
    /** Upper-case ISO 3166 codes, parallel to the tables above. */
    static String[] countryIsoCodes;

    // Sorted by English name: regions and dialing codes (without "+") from libphonenumber, names
    // from java.util.Locale, flags from the CountryCodePicker library's drawables.
    static {
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<String> regions = new ArrayList<String>(util.getSupportedRegions());
        // The collator makes a name such as "Åland Islands" sort among the A's, not after
        // "Zimbabwe" as a character-by-character compare would place it.
        final Collator collator = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return collator.compare(nameOf(a), nameOf(b));
            }
        });

        int n = regions.size();
        countryNames = new String[n];
        countryDialingCodes = new String[n];
        countryFlags = new int[n];
        countryIsoCodes = new String[n];
        for (int i = 0; i < n; i++) {
            String region = regions.get(i);
            countryIsoCodes[i] = region;
            countryNames[i] = nameOf(region);
            // For example, region "BD" gives 880, stored as "880".
            countryDialingCodes[i] = String.valueOf(util.getCountryCodeForRegion(region));
            // -99 is the picker's "not resolved yet" value, so getFlagID looks the flag up by the
            // ISO code (its transparent flag when it has none).
            countryFlags[i] = new CCPCountry(region, countryDialingCodes[i], countryNames[i], -99).getFlagID();
        }
    }

    private static String nameOf(String region) {
        return new Locale("", region).getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * Case-insensitive; -1 when the name is not in the table.
     */
    public static int getIndexOfArrayFromCountryName(String name) {
        // A null name matches nothing, because equalsIgnoreCase(null) is false, so it gives -1.
        for (int i = 0; i < countryNames.length; i++) {
            if (countryNames[i].equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    /**
     * A code shared by several countries (e.g. "1", "44", "7") gives libphonenumber's main country
     * for it (United States, United Kingdom, Russia). -1 when no country has the code.
     */
    public static int getIndexOfArrayFromCountryDialingCode(String dialingCode) {
        int index = -1;
        for (int i = 0; i < countryDialingCodes.length; i++) {
            if (countryDialingCodes[i].equals(dialingCode)) {
                // The first country with the code is kept as a fallback. For "1", "American Samoa"
                // comes first alphabetically, but the scan returns early when it reaches the
                // United States, the region libphonenumber names for 1.
                if (index == -1)
                    index = i;
                if (PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(dialingCode)).equals(countryIsoCodes[i]))
                    return i;
            }
        }
        return index;
    }

    /**
     * 0 (no image) when no country has the code.
     */
    public static int getCountryFlagFromCountryDialingCode(String dialingCode) {
        int index = getIndexOfArrayFromCountryDialingCode(dialingCode);
        // Because getIndexOfArrayFromCountryDialingCode is used, a shared code gives the main
        // country's flag.
        return (index == -1) ? 0 : countryFlags[index];
    }
}
