/*
 * Wraps a SkipRequest as a REST call to the journey's skip path; the reply is parsed as
 * SkipResponse and passed to the given handler.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class SkipRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler<SkipResponse> {

	/**
	 * Held so that the path reads the journey id when getEndpointPath runs, not when the object is
	 * built.
	 */
	private SkipRequest skipRequest;

	public SkipRestRequest(SkipRequest skipRequest, LearningServiceRestResponseHandler<SkipResponse> responseHandler) {
		this.skipRequest = skipRequest;
		setPayloadObject(skipRequest);
		setResponseHandler(responseHandler);
	}

	/**
	 * A null journey id gives "/learn/journey/null/skip".
	 */
	@Override
	public String getEndpointPath() {
		return String.format("/learn/journey/%s/skip", skipRequest.getJourneyId());
	}

	@Override
	public Class<SkipResponse> getResponseObjectClass() {
		return SkipResponse.class;
	}
}
