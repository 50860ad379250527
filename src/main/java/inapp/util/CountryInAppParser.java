package inapp.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

// The countries where the app's in-app purchases are offered, read from assets/in_app_countries.txt
// (ISO 3166 alpha-2 codes, one a line)
public class CountryInAppParser {
    private final Context context;
    private final Set<String> countries = new HashSet<String>();

    public CountryInAppParser(Context context) {
        this.context = context;
    }

    public void loadInAppCountries() throws IOException {
        // Tokens split on any whitespace. Upper-casing with Locale.ROOT makes "us" match "US"
        // under every default locale. Calling this again adds to the set.
        try (Scanner scanner = new Scanner(context.getAssets().open("in_app_countries.txt"), "UTF-8")) {
            while (scanner.hasNext()) countries.add(scanner.next().toUpperCase(Locale.ROOT));
        }
    }

    // Whether the device's country (the SIM's, else the default locale's) is on the list
    public boolean checkInAppCountry() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getSimCountryIso();
        if (TextUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
        // Before loadInAppCountries the set is empty, so every country answers false.
        return countries.contains(country.toUpperCase(Locale.ROOT));
    }
}
