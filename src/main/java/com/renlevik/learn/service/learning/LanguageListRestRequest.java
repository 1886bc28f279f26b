/*
 * Describes the language list call. The constructor takes the given request as payload and stores
 * the handler, and the reply type is LanguageListResponse. The path is fixed and does not depend
 * on the payload.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class LanguageListRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {

	public LanguageListRestRequest(LanguageListRequest languageListRequest, LearningServiceRestResponseHandler responseHandler) {
		setPayloadObject(languageListRequest);
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		return "/v2/learn/languages";
	}

	@Override
	public Class getResponseObjectClass() {
		return LanguageListResponse.class;
	}
}
