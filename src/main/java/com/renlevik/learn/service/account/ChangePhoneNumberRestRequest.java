/*
 * Wraps a phone number change as a request to /account/changePhoneNumber. The constructor fills a
 * ChangePhoneNumberRequest with both numbers, the token id and the device, and records the
 * callback. The overrides give the path and ChangePhoneNumberResponse.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class ChangePhoneNumberRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {
	public ChangePhoneNumberRestRequest(String oldPhoneNumber, String newPhoneNumber, String tokenId, Device device, LearningServiceRestResponseHandler responseHandler) {
		setPayloadObject(new ChangePhoneNumberRequest()
								.withOldPhoneNumber(oldPhoneNumber)
								.withNewPhoneNumber(newPhoneNumber)
								.withTokenId(tokenId)
								.withDevice(device));
		setResponseHandler(responseHandler);
	}

	@Override public Class getResponseObjectClass() {return ChangePhoneNumberResponse.class;}
	
	@Override public String getEndpointPath() {return "/account/changePhoneNumber";}
}
