/*
 * Three client kinds as plain enum constants, serialized by name.
 */
package com.renlevik.learn.service.account;

public enum ClientType {CLIENT_ANDROID_SAYHI_LEARN, CLIENT_IOS_SAYHI_LEARN, CLIENT_ALEXA_SAYHI_LANGUAGE_LEARNING}
