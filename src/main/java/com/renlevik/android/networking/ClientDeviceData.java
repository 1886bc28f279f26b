/*
 * Process-wide mutable static values describing the client; the IP address and device ID start as
 * null.
 */
package com.renlevik.android.networking;

public class ClientDeviceData {
	public static String CLIENT_IP_ADDRESS = null;
	public static String CLIENT_NAME = "SayHi Learn Android";
	public static String CLIENT_OS = "Android";
	public static String DEVICE_ID = null;
}
