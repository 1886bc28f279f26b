/*
 * Three authentication kinds as plain enum constants, without fields or methods.
 */
package com.renlevik.learn.service.account;

public enum AuthenticationType {UNKNOWN, NO_AUTH, SMS}
