/*
 * Tests PhoneNumberUtils' validity check and formatting. The helper valid() parses a number for a
 * country code and then validates the parsed result against that same code.
 */
package com.renlevik.learn.app.shared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberUtilsTest {
    private static boolean valid(String countryCode, String number) {
        return PhoneNumberUtils.isPhoneNumberValid(PhoneNumberUtils.parse(countryCode, number), countryCode);
    }

    @Test
    public void emptyMalformedAndShortNumbersAreInvalidWellFormedOnesValid() {
        assertFalse(valid("1", ""));
        assertFalse(valid("1", "abc"));
        // Too few digits to be valid for country code 1.
        assertFalse(valid("1", "555"));
        assertTrue(valid("1", "2015550123"));
        assertTrue(valid("44", "7400123456"));
        // country code 0 takes any number
        assertTrue(valid("0", "12345"));
    }

    @Test
    public void formatsParsedNumbersAndMarksUnparsedOnes() {
        assertEquals("+1 201-555-0123", PhoneNumberUtils.formatPhoneNumber("1", "2015550123",
                PhoneNumberUtils.parse("1", "2015550123"),
                com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        // With no parsed number, null here, the result is the "(Invalid)" marker rather than the
        // raw "x".
        assertEquals("(Invalid)", PhoneNumberUtils.formatPhoneNumber("1", "x", null,
                com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
    }
}
