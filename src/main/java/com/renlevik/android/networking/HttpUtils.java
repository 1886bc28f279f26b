/*
 * Detects HTTPS by case-insensitive prefix after trimming surrounding whitespace.
 */
package com.renlevik.android.networking;

public final class HttpUtils {

    private HttpUtils() {};

    public static boolean isHttpsUrl(String targetUrl) {
        return (targetUrl.toLowerCase().trim().startsWith("https"));
    }

}
