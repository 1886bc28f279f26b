/*
 * Wraps a StepsRequest as a REST call to the journey's steps path; the reply is parsed as
 * StepsResponse and given to the handler.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class StepsRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler<StepsResponse> {

	/**
	 * Read on each getEndpointPath call; the journey id goes both into the path and, as part of
	 * the payload, into the body.
	 */
	private StepsRequest stepsRequest;

	public StepsRestRequest(StepsRequest stepsRequest, LearningServiceRestResponseHandler<StepsResponse> responseHandler) {
		this.stepsRequest = stepsRequest;
		setPayloadObject(stepsRequest);
		setResponseHandler(responseHandler);
	}

	/**
	 * A null journey id gives "/learn/journey/null/steps".
	 */
	@Override
	public String getEndpointPath() {
		return String.format("/learn/journey/%s/steps", stepsRequest.getJourneyId());
	}

	@Override
	public Class<StepsResponse> getResponseObjectClass() {
		return StepsResponse.class;
	}
}
