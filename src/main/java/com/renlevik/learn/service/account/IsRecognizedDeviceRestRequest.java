/*
 * Asks /account/isRecognizedDevice about one device id. The constructor wraps the id in an
 * IsRecognizedDeviceRequest and stores the callback, and the overrides give the path and
 * IsRecognizedDeviceResponse.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LearningServiceRestRequestHandlerWithResponseHandler;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;

public class IsRecognizedDeviceRestRequest extends LearningServiceRestRequestHandlerWithResponseHandler {
	public IsRecognizedDeviceRestRequest(String deviceId, LearningServiceRestResponseHandler responseHandler) {
		setPayloadObject(new IsRecognizedDeviceRequest()
								.withDeviceId(deviceId));
		setResponseHandler(responseHandler);
	}

	@Override public Class getResponseObjectClass() {return IsRecognizedDeviceResponse.class;}
	
	@Override public String getEndpointPath() {return "/account/isRecognizedDevice";}
}
