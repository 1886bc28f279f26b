/*
 * Describes the SMS login call. The constructor packs the device, phone number and token id into a
 * LoginSMSRequest as the payload, and stores the handler for the reply.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class LoginSMSRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {

	public LoginSMSRestRequest(Device device, String phoneNumber, String tokenId, LearningServiceRestResponseHandler responseHandler) {
		setPayloadObject(new LoginSMSRequest().withDevice(device)
				.withPhoneNumber(phoneNumber)
				.withTokenId(tokenId));
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		// The path is fixed, so it does not depend on the payload.
		return "/account/loginSMS";
	}

	@Override
	public Class getResponseObjectClass() {
		return LoginSMSResponse.class;
	}
}
