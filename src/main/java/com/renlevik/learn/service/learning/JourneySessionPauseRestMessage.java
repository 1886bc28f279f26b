/*
 * Describes the call that pauses a journey session. The session request is the payload, its
 * session id fills the path, and the reply type is JourneySessionResponse.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class JourneySessionPauseRestMessage extends LearningServiceRestRequestHandlerWithResponseHandler<JourneySessionResponse> {

	JourneySessionRequest sessionRequest;

	public JourneySessionPauseRestMessage(JourneySessionRequest sessionRequest, LearningServiceRestResponseHandler<JourneySessionResponse> responseHandler) {
		this.sessionRequest = sessionRequest;
		setPayloadObject(sessionRequest);
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		// The id is read on each call. Session "s1" gives "/learn/journey/session/s1/pause", and a
		// null id is joined in as "null".
		return "/learn/journey/session/" + sessionRequest.getJourneySessionId() + "/pause";
	}

	@Override
	public Class<JourneySessionResponse> getResponseObjectClass() {
		return JourneySessionResponse.class;
	}
}
