/*
 * Turns an SMS code check into a request to /account/authenticateSMS. The constructor builds the
 * AuthenticateSMSRequest payload and stores the callback, and the overrides give the path and
 * AuthenticateSMSResponse as the reply class.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class AuthenticateSMSRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {
	/**
	 * Values go into the payload by name; the code and the id are both strings, so swapping them
	 * at the call site still compiles.
	 */
	public AuthenticateSMSRestRequest(Device device, String authenticationCode, String authenticationId, LearningServiceRestResponseHandler responseHandler) {
		setPayloadObject(new AuthenticateSMSRequest()
								.withDevice(device)
								.withAuthenticationCode(authenticationCode)
								.withAuthenticationId(authenticationId));
		setResponseHandler(responseHandler);
	}

	@Override public Class getResponseObjectClass() {return AuthenticateSMSResponse.class;}
	
	@Override public String getEndpointPath() {return "/account/authenticateSMS";}
}
