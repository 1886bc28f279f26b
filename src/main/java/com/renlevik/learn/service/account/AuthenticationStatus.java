/*
 * Three authentication states, reported in CreateAccountResponse's authenticationStatus field.
 */
package com.renlevik.learn.service.account;

public enum AuthenticationStatus {
	NOT_AUTHENTICATED,
	AUTHENTICATED,
	AWAITING_AUTHENTICATION
}
