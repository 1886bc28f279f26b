/*
 * Sends a caller-built GetPhrasesRequest as a POST to /user/phrases and names GetPhrasesResponse
 * as the reply class. The language filter goes in the payload, so the path stays fixed.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LearningServiceRestRequestHandler;
import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class GetPhrasesRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {
	private GetPhrasesRequest request;
	
	public GetPhrasesRestRequest(GetPhrasesRequest request, LearningServiceRestResponseHandler responseHandler) {
		this.request = request;
		setPayloadObject(request);
		setResponseHandler(responseHandler);
		setMethod(LearningServiceRestRequestHandler.RequestMethod.POST);
	}

	@Override public Class getResponseObjectClass() {return GetPhrasesResponse.class;}
	
	@Override public String getEndpointPath() {return "/user/phrases";}

}
