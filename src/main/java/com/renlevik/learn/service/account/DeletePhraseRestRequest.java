/*
 * Sends a DELETE for one user phrase, with its id in the path and the whole request also set as
 * payload.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LearningServiceRestRequestHandler;
import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class DeletePhraseRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {
	private String phraseId;
	
	public DeletePhraseRestRequest(DeletePhraseRequest request, LearningServiceRestResponseHandler responseHandler) {
		// Copied once here, so later changes to the request's id don't alter the path. A null id
		// gives /user/phrase/null, and a null request throws NullPointerException.
		phraseId = request.getUserPhraseId();
		setPayloadObject(request);
		setResponseHandler(responseHandler);
		setMethod(LearningServiceRestRequestHandler.RequestMethod.DELETE);
	}

	@Override public String getEndpointPath() {return "/user/phrase/" + phraseId;}

	@Override public Class getResponseObjectClass() {return DeletePhraseResponse.class;}

}
