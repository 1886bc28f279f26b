/*
 * Sends a caller-built CreatePhraseRequest to /user/phrase, naming CreatePhraseResponse as the
 * reply class and storing the given handler.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LearningServiceRestRequestHandler;
import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class CreatePhraseRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {

	public CreatePhraseRestRequest(CreatePhraseRequest request, LearningServiceRestResponseHandler responseHandler) {
		setPayloadObject(request);
		setResponseHandler(responseHandler);
		// POST is set explicitly here; request classes that never call setMethod keep the base
		// class default.
		setMethod(LearningServiceRestRequestHandler.RequestMethod.POST);
	}

	@Override public Class getResponseObjectClass() {return CreatePhraseResponse.class;}

	@Override public String getEndpointPath() {return "/user/phrase";}

}
