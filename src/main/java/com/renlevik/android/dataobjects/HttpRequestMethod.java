package com.renlevik.android.dataobjects;

/**
 * This is a strongly typed enum which allows the definition of what type of HTTP request
 * to fire off.
 */
public enum HttpRequestMethod {
    /**
     * Only these two methods can be named through this type.
     */
    GET,
    POST
}
