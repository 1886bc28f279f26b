package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class JourneyStatsRestMessage extends LearningServiceRestRequestHandlerWithResponseHandler<JourneyStatsResponse> {

	/**
	 * Named sessionRequest but holds the stats request. Its journey id is read on each path call,
	 * and a null id gives "/learn/journey/null/stats".
	 */
	private JourneyStatsRequest sessionRequest;

	public JourneyStatsRestMessage(JourneyStatsRequest sessionRequest, LearningServiceRestResponseHandler<JourneyStatsResponse> responseHandler) {
		this.sessionRequest = sessionRequest;
		setPayloadObject(sessionRequest);
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		return String.format("/learn/journey/%s/stats", sessionRequest.getJourneyId());
	}

	@Override
	public Class<JourneyStatsResponse> getResponseObjectClass() {
		return JourneyStatsResponse.class;
	}
}
