/*
 * Describes the call that fetches statistics for a journey. The stats request is the payload, and
 * the reply type is JourneyStatsResponse.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class JourneyStatsRestMessage extends LearningServiceRestRequestHandlerWithResponseHandler<JourneyStatsResponse> {

	/**
	 * Its journey id is read on each path call, and a null id gives "/learn/journey/null/stats".
	 */
	private JourneyStatsRequest statsRequest;

	public JourneyStatsRestMessage(JourneyStatsRequest statsRequest, LearningServiceRestResponseHandler<JourneyStatsResponse> responseHandler) {
		// One request object serves both as the payload and as the source of the path, so both
		// refer to the same object.
		this.statsRequest = statsRequest;
		setPayloadObject(statsRequest);
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		// For example, journey "j1" gives "/learn/journey/j1/stats".
		return String.format("/learn/journey/%s/stats", statsRequest.getJourneyId());
	}

	@Override
	public Class<JourneyStatsResponse> getResponseObjectClass() {
		return JourneyStatsResponse.class;
	}
}
