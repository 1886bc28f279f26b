/*
 * Sends the first APIRequest given to doInBackground through the inherited doRequest and returns
 * its response. Later requests are ignored, and an empty argument list throws RuntimeException.
 */
package com.renlevik.android.networking;

import com.renlevik.android.dataobjects.APIObject;

public class HttpPostRequestClient<T extends APIObject, R extends APIObject> extends HttpRequestClient<R>{
	private static final String LOGGER_TAG = "HttpPostRequestClient";

	@Override
	protected APIResponse<R> doInBackground(APIRequest<R>... requests) {
		if(requests.length > 0) {
			APIRequest<R> request = requests[0];
			return doRequest(request);
		} else {
			throw new RuntimeException("No request parameters passed in");
		}
	}
}
