/*
 * Two lookup maps to Country objects, built from CountryCodes' tables. Reading
 * CountryCodes.countryIsoCodes triggers CountryCodes' own static setup first. Each country is put
 * in under its upper-case code, its lower-case code and its English name. All three keys hold the
 * same object, so changing its public fields changes every lookup.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryInfoProvider {

    public static Map<String, Country> countryIsoCodeToCountry = new HashMap<String, Country>();
    public static Map<String, Country> countryNameToCountry = new HashMap<String, Country>();

    static {
        for (int i = 0; i < CountryCodes.countryIsoCodes.length; i++) {
            String iso = CountryCodes.countryIsoCodes[i];
            Country country = new Country(iso, CountryCodes.countryDialingCodes[i]);
            countryIsoCodeToCountry.put(iso, country);
            countryIsoCodeToCountry.put(iso.toLowerCase(Locale.ENGLISH), country);
            countryNameToCountry.put(CountryCodes.countryNames[i], country);
        }
    }
}
