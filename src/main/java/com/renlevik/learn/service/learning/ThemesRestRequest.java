/*
 * Sends a ThemesRequest to the fixed themes path and hands the reply, parsed as ThemesResponse, to
 * the given handler; the path does not depend on the request, so the request is not kept.
 */
package com.renlevik.learn.service.learning;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class ThemesRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler<ThemesResponse> {

	public ThemesRestRequest(ThemesRequest themesRequest, LearningServiceRestResponseHandler<ThemesResponse> responseHandler) {
		setPayloadObject(themesRequest);
		setResponseHandler(responseHandler);
	}

	@Override
	public String getEndpointPath() {
		return "/learn/themes";
	}

	@Override
	public Class<ThemesResponse> getResponseObjectClass() {
		return ThemesResponse.class;
	}
}
