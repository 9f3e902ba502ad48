/*
 * Checks synchronously, from the country of the first configured locale, whether social sign-in
 * should be hidden, and tells the listener at once.
 */
package com.pelridor.visited.UI;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

/**
 * Decides from the device's region whether social sign-in needs consent first: in the EEA and the
 * UK it does, so the social rows hide there.
 */
public final class ConsentChecker {
    public interface ConsentListener {
        void onConsentChecked(boolean hideSocial);
    }

    /**
     * Upper-case two-letter country codes, matched exactly against the locale's country.
     */
    private static final List<String> CONSENT_REGIONS = Arrays.asList(("AT BE BG HR CY CZ DK EE FI FR DE GR HU"
            + " IE IT LV LT LU MT NL PL PT RO SK SI ES SE IS LI NO GB").split(" "));

    public static void checkConsent(Activity activity, ConsentListener listener) {
        // Configuration.getLocales needs API 24; only the first, preferred locale decides.
        String region = activity.getResources().getConfiguration().getLocales().get(0).getCountry();
        listener.onConsentChecked(CONSENT_REGIONS.contains(region));
    }
}
