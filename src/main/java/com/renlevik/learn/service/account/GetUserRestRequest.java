/*
 * Looks up a user by token id. The constructor wraps the token in a GetUserRequest and stores the
 * callback, and the overrides name /account/getUser and GetUserResponse.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class GetUserRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {
	public GetUserRestRequest(String tokenId, LearningServiceRestResponseHandler responseHandler) {
		setPayloadObject(new GetUserRequest()
								.withTokenId(tokenId));
		setResponseHandler(responseHandler);
	}

	@Override public Class getResponseObjectClass() {return GetUserResponse.class;}
	
	@Override public String getEndpointPath() {return "/account/getUser";}
}
