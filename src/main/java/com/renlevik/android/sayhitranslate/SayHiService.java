/*
 * Builds the service key by adding padding to a fixed fragment, joining it after a second fixed
 * Base64 prefix, decoding the result and reading the bytes as UTF-8.
 */
package com.renlevik.android.sayhitranslate;

import android.util.Log;

import com.amazonaws.util.Base64;

import java.io.UnsupportedEncodingException;

public class SayHiService {

    public static final String SERVICE_ENDPOINT = "https://api.example/service";

    public static String ServiceKey() throws IllegalStateException
    {
        final String partA = "iOWFhZDE1ZTY4YmQzNGM3MzQyZA";
        // partB starts as a copy of partA, and only that copy gets the padding.
        String partB = partA;
        String output = "";

        try {
            // Restore the Base64 padding
            for (int ii=0; ii < 2; ii++) partB+="=";

            byte[] partARawBytes = Base64.decode("MDg5Y2NmN2EyNGQyMTRhZmEzZjcxYjgwNTgwMTUyYmJmZjBjNTM3MWZkZDN" + partB);
            output = new String(partARawBytes, "UTF-8");
        } catch(UnsupportedEncodingException ex) {
            Log.e("Service", "Error decoding");
            // The encoding failure is rethrown as the IllegalStateException that the method
            // declares.
            throw new IllegalStateException("Invalid Critical Data");
        }
        return output;
    }
}
