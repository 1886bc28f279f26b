/*
 * Sends a SubmitSessionFeedbackRequest as a REST call to a path built from its session id, and
 * hands the reply to the given handler after parsing it as SubmitSessionFeedbackResponse.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class SubmitSessionFeedbackRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler<SubmitSessionFeedbackResponse> {

	/**
	 * Held by reference, so a session id set after construction still changes the path.
	 */
	private SubmitSessionFeedbackRequest feedbackRequest;

	public SubmitSessionFeedbackRestRequest(SubmitSessionFeedbackRequest feedbackRequest, LearningServiceRestResponseHandler<SubmitSessionFeedbackResponse> responseHandler) {
		this.feedbackRequest = feedbackRequest;
		setPayloadObject(feedbackRequest);
		setResponseHandler(responseHandler);
	}

	/**
	 * The session id is read on every call, and a null id yields
	 * "/learn/journey/session/null/feedback".
	 */
	@Override
	public String getEndpointPath() {
		return "/learn/journey/session/" + feedbackRequest.getSessionId() + "/feedback";
	}

	@Override
	public Class<SubmitSessionFeedbackResponse> getResponseObjectClass() {
		return SubmitSessionFeedbackResponse.class;
	}
}
