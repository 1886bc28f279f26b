/*
 * Describes one REST call for the client: its path, method, optional JSON body and response class,
 * plus callbacks for the raw body or the status code.
 */
package com.renlevik.learn.service;

import java.io.Serializable;

public interface LearningServiceRestRequestHandler<R extends Serializable> {

    String getEndpointPath();
    Class<R> getResponseObjectClass();

    String getPayloadBody();

    void handleSuccess(String response);
    void handleError(int statusCode);

    RequestMethod getMethod();

    boolean hasPayload();

    enum RequestMethod {
        GET,
        POST,
        PUT,
        DELETE
    }
}
