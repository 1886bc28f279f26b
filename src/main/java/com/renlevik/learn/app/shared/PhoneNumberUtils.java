/*
 * Parses, validates and formats phone numbers with the libphonenumber library, taking the country
 * calling code as a string. parse produces the number object that formatPhoneNumber and
 * isPhoneNumberValid take. Those two both treat the calling code "0" as a special case that
 * bypasses the library's result.
 */
package com.renlevik.learn.app.shared;

import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Objects;

public class PhoneNumberUtils {
    private static final String LOGGER_TAG = "PhoneNumberUtils";

    public static String formatPhoneNumber(String countryCallingCode,
                                           String phoneNumber,
                                           Phonenumber.PhoneNumber cachedNumber,
                                           PhoneNumberUtil.PhoneNumberFormat format) {

        if (Objects.equals("0", countryCallingCode)) {
            // Country calling code "0" is shown without library formatting
            return "+0 " + phoneNumber;
        }
        // Returned when no parsed number is given, for example after parse failed.
        String formattedNumber = "(Invalid)";
        if (cachedNumber != null) {
            formattedNumber = PhoneNumberUtil.getInstance().format(
                    cachedNumber, format);
        }
        return formattedNumber;
    }

    public static com.google.i18n.phonenumbers.Phonenumber.PhoneNumber parse(String countryCallingCode,
                                                                             String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsedNumber = null;
        try {
            // The leading plus makes the text an international number, so no default region is
            // needed; for example, code "1" and number "5550100" parse "+1 5550100". A parse
            // failure is logged and null is returned.
            parsedNumber = phoneUtil.parse("+" + countryCallingCode + " " + phoneNumber, null);
        } catch (NumberParseException e) {
            Log.e(LOGGER_TAG, e.toString());
        }

        return parsedNumber;
    }

    public static boolean isPhoneNumberValid(Phonenumber.PhoneNumber phoneNumber,
                                             String countryCallingCode) {
        Boolean result = (phoneNumber != null && PhoneNumberUtil.getInstance().isValidNumber(phoneNumber));
        // Country calling code "0" is always accepted
        if (!result && Objects.equals("0", countryCallingCode)) {
            result = true;
        }
        return result;
    }
}
