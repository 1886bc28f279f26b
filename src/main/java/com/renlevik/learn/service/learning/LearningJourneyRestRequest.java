package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class LearningJourneyRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler<LearningJourneyResponse> {

	/**
	 * Gets or creates the journey for the request's L1/L2; a non-null theme label also switches
	 * the journey to that theme.
	 */
	public LearningJourneyRestRequest(LearningJourneyRequest journeyRequest, LearningServiceRestResponseHandler<LearningJourneyResponse> responseHandler) {
		setPayloadObject(journeyRequest);
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		return "/learn/journey";
	}

	@Override
	public Class<LearningJourneyResponse> getResponseObjectClass() {
		return LearningJourneyResponse.class;
	}
}
