/*
 * Describes the call that creates a session for a journey. The request is the payload, its journey
 * id fills the path, and the reply type is JourneySessionResponse.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class JourneySessionCreateRestMessage extends LearningServiceRestRequestHandlerWithResponseHandler<JourneySessionResponse> {

	JourneySessionCreateRequest sessionRequest;

	public JourneySessionCreateRestMessage(JourneySessionCreateRequest sessionRequest, LearningServiceRestResponseHandler<JourneySessionResponse> responseHandler) {
		this.sessionRequest = sessionRequest;
		setPayloadObject(sessionRequest);
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		// The id is read on each call. Journey "j1" gives "/learn/journey/j1/session", and a null
		// id gives "/learn/journey/null/session".
		return String.format("/learn/journey/%s/session", sessionRequest.getJourneyId());
	}

	@Override
	public Class<JourneySessionResponse> getResponseObjectClass() {
		return JourneySessionResponse.class;
	}
}
