/*
 * Turns account creation into a request to /account/create. The constructor fills a
 * CreateAccountRequest with the device and the initial L2 and L1 codes and stores the callback.
 * The overrides give the path and CreateAccountResponse; no HTTP method is set.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class CreateAccountRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {
	public CreateAccountRestRequest(Device device, LanguageCode initialL2, LanguageCode initialL1, LearningServiceRestResponseHandler responseHandler) {
		setPayloadObject(new CreateAccountRequest()
								.withDevice(device)
								.withInitialL2(initialL2)
								.withInitialL1(initialL1));
		setResponseHandler(responseHandler);
	}

	@Override public Class getResponseObjectClass() {return CreateAccountResponse.class;}
	
	@Override public String getEndpointPath() {return "/account/create";}

}
