/*
 * Describes the user update call. The constructor wraps the user and token id in an
 * UpdateUserRequest as the payload and stores the handler for the reply. The path is fixed, and
 * the reply type is UpdateUserResponse.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class UpdateUserRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {

	public UpdateUserRestRequest(User user, String tokenId, LearningServiceRestResponseHandler responseHandler) {
		setPayloadObject(new UpdateUserRequest().withUser(user).withTokenId(tokenId));
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		return "/account/updateUser";
	}

	@Override
	public Class getResponseObjectClass() {
		return UpdateUserResponse.class;
	}
}
