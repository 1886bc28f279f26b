/*
 * Wraps a RecordingRequest as a REST call whose path comes from the request's journey id; the
 * reply is parsed as RecordingResponse and handed to the given handler.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class RecordingRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler<RecordingResponse> {

	/**
	 * Kept by reference, so a journey id set after construction still shows up in the path.
	 */
	private RecordingRequest recordingRequest;

	public RecordingRestRequest(RecordingRequest recordingRequest, LearningServiceRestResponseHandler<RecordingResponse> responseHandler) {
		this.recordingRequest = recordingRequest;
		setPayloadObject(recordingRequest);
		setResponseHandler(responseHandler);
	}

	/**
	 * A null journey id gives "/learn/journey/null/recording".
	 */
	@Override
	public String getEndpointPath() {
		return String.format("/learn/journey/%s/recording", recordingRequest.getJourneyId());
	}

	@Override
	public Class<RecordingResponse> getResponseObjectClass() {
		return RecordingResponse.class;
	}
}
