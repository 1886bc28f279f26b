/*
 * Describes the call that completes a journey session. The session request is the payload, its id
 * fills the path, and the reply type is JourneySessionResponse.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class JourneySessionRestMessage extends LearningServiceRestRequestHandlerWithResponseHandler<JourneySessionResponse> {

	JourneySessionRequest sessionRequest;

	public JourneySessionRestMessage(JourneySessionRequest sessionRequest, LearningServiceRestResponseHandler<JourneySessionResponse> responseHandler) {
		this.sessionRequest = sessionRequest;
		setPayloadObject(sessionRequest);
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		// The id is read on each call. Session "s1" gives "/learn/journey/session/s1/complete",
		// and a null id is joined in as "null".
		return "/learn/journey/session/" + sessionRequest.getJourneySessionId() + "/complete";
	}

	@Override
	public Class<JourneySessionResponse> getResponseObjectClass() {
		return JourneySessionResponse.class;
	}
}
