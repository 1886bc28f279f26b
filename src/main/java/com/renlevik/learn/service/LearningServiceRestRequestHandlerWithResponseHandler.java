/*
 * Base request handler that serializes a payload object to JSON with Jackson and defaults to POST.
 * On success it parses the raw body into the subclass's response class and passes the result to a
 * LearningServiceRestResponseHandler. Subclasses supply the endpoint path and the response class.
 */
package com.renlevik.learn.service;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

public abstract class LearningServiceRestRequestHandlerWithResponseHandler<R extends Serializable> implements LearningServiceRestRequestHandler<R> {

    /**
     * Must be set before the client delivers a result, since handleSuccess and handleError both
     * call it without a null check.
     */
    private LearningServiceRestResponseHandler<R> responseHandler;
    private Serializable payloadObject;
    private RequestMethod method = RequestMethod.POST;

    public LearningServiceRestResponseHandler<R> getResponseHandler() {
        return responseHandler;
    }

    public void setResponseHandler(LearningServiceRestResponseHandler<R> responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void setPayloadObject(Serializable payloadObject) {
        this.payloadObject = payloadObject;
    }

    @Override
    public String getPayloadBody()  {
        try {
            return new ObjectMapper().writeValueAsString(payloadObject);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean hasPayload() {
        return payloadObject != null;
    }

    @Override
    public void handleSuccess(String response) {
        /**
         * Report the Rest response using the Response Handler
         */
        Log.d(LOGGER_TAG, "Recieved Rest Response: " + response);
        try {
            // A body that fails to parse goes to onError with -1, as no usable response.
            R result = new ObjectMapper().readValue(response, getResponseObjectClass());
            responseHandler.onSuccess(result);
        } catch (IOException e) {
            Log.e(LOGGER_TAG, "Exception converting response to object.", e);
            responseHandler.onError(-1);
        }
    }

    @Override
    public void handleError(int statusCode) {
        // Passes the HTTP status through unchanged, while parse failures in handleSuccess use -1
        // instead.
        responseHandler.onError(statusCode);
    }

    @Override
    public RequestMethod getMethod() {
        return method;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }


    final private static String LOGGER_TAG = "LS-RR-WRHandler";
}
