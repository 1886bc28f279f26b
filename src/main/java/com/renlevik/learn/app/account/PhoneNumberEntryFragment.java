package com.renlevik.learn.app.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.renlevik.learn.R;

import java.util.Locale;

/**
 * A country calling code field and a phone number field (R.id.phone_number_input). The code
 * starts as the device region's code; the host reads the number field and getCountryCodeString.
 */
public class PhoneNumberEntryFragment extends Fragment {

    private EditText countryCodeInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_number_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        countryCodeInput = (EditText) view.findViewById(R.id.country_code_input);
        // Only on first creation; a restored view keeps what the user typed.
        if (savedInstanceState == null) {
            int countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getDeviceRegion());
            // 0 means the region is unknown; the field then stays empty.
            if (countryCode != 0) {
                countryCodeInput.setText(String.valueOf(countryCode));
            }
        }
    }

    /**
     * The calling code digits without "+", e.g. "1" or "52". PhoneNumberUtils adds the "+".
     */
    public String getCountryCodeString() {
        return countryCodeInput.getText().toString().replaceAll("[^0-9]", "");
    }

    /**
     * The SIM's country when there is one, otherwise the locale's, as an ISO 3166 region code.
     */
    private String getDeviceRegion() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String region = (telephonyManager != null) ? telephonyManager.getSimCountryIso() : null;
        if (region == null || region.isEmpty()) {
            region = Locale.getDefault().getCountry();
        }
        return region.toUpperCase(Locale.US);
    }
}
