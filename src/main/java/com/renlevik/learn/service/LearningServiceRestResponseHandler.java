/*
 * Receives either a parsed response or a status code, with -1 meaning an unreadable body.
 */
package com.renlevik.learn.service;

import java.io.Serializable;

public interface LearningServiceRestResponseHandler<R extends Serializable> {
    void onSuccess(R response);
    void onError(int statusCode);
}
