package com.renlevik.android.dataobjects;

/**
 * This interface is more of a marker to help manage classes designed only for REST communications.
 * It also helps to visually categorize these datatypes.
 */
public interface APIObject {
}
