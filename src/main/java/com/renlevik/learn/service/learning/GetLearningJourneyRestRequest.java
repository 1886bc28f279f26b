/*
 * Describes the call that fetches one learning journey. The request is the payload, and its
 * journey id builds the path.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class GetLearningJourneyRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {

	private String journeyId;

	public GetLearningJourneyRestRequest(GetLearningJourneyRequest journeyRequest, LearningServiceRestResponseHandler responseHandler) {
		// The id is read only once, here, so changing it on the request later leaves the path as
		// it was. A null id gives "/learn/journey/null".
		journeyId = journeyRequest.getJourneyId();
		setPayloadObject(journeyRequest);
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		return "/learn/journey/" + journeyId;
	}

	@Override
	public Class getResponseObjectClass() {
		return LearningJourneyResponse.class;
	}
}
