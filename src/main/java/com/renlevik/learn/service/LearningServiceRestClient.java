/*
 * Sends the app's JSON requests with Fuel to one fixed service base URL, either asynchronously or
 * synchronously. With submitRequest, results go to the handler's callbacks; with
 * submitSyncRequest, the caller gets back a deserialized object. Both paths append the handler's
 * endpoint path to the base URL and build the request through buildRequest, which adds the method,
 * headers, token and body. Each call then logs one success or failure metrics event with the URL,
 * the endpoint, whether a token was stored, and the elapsed time. One lazily created instance
 * serves all calls, and currentServiceEnvironment classifies the base URL.
 */
package com.renlevik.learn.service;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.kittinunf.fuel.Fuel;
import com.github.kittinunf.fuel.core.FuelError;
import com.github.kittinunf.fuel.core.Request;
import com.github.kittinunf.fuel.core.ResponseHandler;
import com.github.kittinunf.fuel.core.Response;
import com.google.common.base.Charsets;
import com.renlevik.learn.app.GlobalApplication;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.metrics.Metrics;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Triple;

public class LearningServiceRestClient {
    private static final String LOGGER_TAG = "L-ServiceRestClient";
    /**
     * The endpoint path is appended directly, so a path such as "/user" gives ".../service/user".
     */
    private static final String REST_ENDPOINT_BASE_URL = "https://api.lingoservice.example/service";

    /**
     * Returns at once. The handler's handleSuccess or handleError is called later from Fuel's
     * response callback.
     */
    public static void submitRequest(LearningServiceRestRequestHandler  visitor) {
        getInstance().handleRequest(visitor);
    }

    /**
     * Blocks the calling thread until the response arrives, and returns null on a non-200 status
     * or a parse failure. T is unchecked, so the caller's expected type must match the handler's
     * getResponseObjectClass, or the caller's assignment throws ClassCastException.
     */
    public static <T> T submitSyncRequest(LearningServiceRestRequestHandler  visitor) {
        return getInstance().submitSyncRequestInternal(visitor);
    }

    private <T> T submitSyncRequestInternal(LearningServiceRestRequestHandler serviceRestRequest) {
        final Map<String, String> metricParameters = new HashMap<>();


        final String endpointURL = REST_ENDPOINT_BASE_URL + serviceRestRequest.getEndpointPath();

        metricParameters.put("url", endpointURL);
        metricParameters.put("endpoint", serviceRestRequest.getEndpointPath());

        //record authorized?
        String usertoken = LearnPreferencesFactory.getTokenId();
        if ( null!= usertoken) {
            metricParameters.put("authorized", Metrics.BooleanString(true));
        } else {
            metricParameters.put("authorized", Metrics.BooleanString(false));
        }

        // The start time is taken before the request is built, so the reported duration includes
        // request construction.
        long  start = System.currentTimeMillis();
        final Request request = buildRequest(endpointURL, serviceRestRequest);
        Object result = null;
        Observable<Triple<Request, Response, com.github.kittinunf.result.Result<String, FuelError>>> responseObservable;

        // run the request synchronously on a subscription and wait for its result
        responseObservable = Observable.create(new ObservableOnSubscribe<Triple<Request, Response, com.github.kittinunf.result.Result<String, FuelError>>>() {
            @Override
            public void subscribe(ObservableEmitter<Triple<Request, Response, com.github.kittinunf.result.Result<String, FuelError>>> fuelObserver) throws Exception {
                Triple<Request, Response, com.github.kittinunf.result.Result<String, FuelError>> triple = request.responseString();
                fuelObserver.onNext(triple);
            }
        }).subscribeOn(Schedulers.io());

        try {
            // blockingFirst waits for the emitter's first onNext. The network call itself runs on
            // an io scheduler thread, not on the caller's thread.
            Triple<Request, Response, com.github.kittinunf.result.Result<String, FuelError>> requestResponseStringResultTriple =  responseObservable.blockingFirst();

            int statusCode = requestResponseStringResultTriple.getSecond().getStatusCode();
            // Only exactly 200 counts as success. Any other code, 204 included, is recorded as
            // errorCode and leaves result null.
            if (statusCode != 200) {
                Log.e(LOGGER_TAG, "Status Code: " + requestResponseStringResultTriple.getSecond().getStatusCode());
                Log.e(LOGGER_TAG, "URL: " + endpointURL);
                metricParameters.put("errorCode", Integer.toString(statusCode));
            } else {
                String responseJson = requestResponseStringResultTriple.getThird().get();
                //convert response to this object
                ObjectMapper objMapper = new ObjectMapper();
                // Parses the body into the handler's response class with a new ObjectMapper on
                // each call.
                result = objMapper.readValue(responseJson, serviceRestRequest.getResponseObjectClass());
            }

        } catch (IOException e) {
            //could not parse payload, or invalid custom object not marked serializable
            Log.e(LOGGER_TAG, "Exception converting response to object.", e);
            metricParameters.put("error", e.toString());
            // The finally block still runs before this return, so parse failures are also timed
            // and logged, as failures.
            return null;
        } finally {
            // For a 450 ms call this records "450", duration_above300ms true and
            // duration_above1000ms false.
            long millisecondsInResponse = System.currentTimeMillis() - start;
            metricParameters.put("duration", Long.toString(millisecondsInResponse));
            metricParameters.put("duration_above300ms", Metrics.BooleanString(millisecondsInResponse > 300));
            metricParameters.put("duration_above1000ms", Metrics.BooleanString(millisecondsInResponse > 1000));

            Log.d(LOGGER_TAG, String.format("API Call %s took %d ms", serviceRestRequest.getEndpointPath(), millisecondsInResponse));
            // The event name depends only on whether the non-200 branch or the IOException catch
            // added an error key.
            boolean failed = metricParameters.containsKey("errorCode") || metricParameters.containsKey("error");
            Metrics.LogEvent(failed ? "LearningServiceRestClient.handleRequest.failure" : "LearningServiceRestClient.handleRequest.success", metricParameters);
        }



        return (T)result;

    }

    /**
     * Asynchronous counterpart of submitSyncRequestInternal, recording the same metrics keys in
     * Fuel's callbacks.
     */
    private void handleRequest(final LearningServiceRestRequestHandler serviceRestRequest) {
        final Map<String, String> metricParameters = new HashMap<>();


        final String endpointURL = REST_ENDPOINT_BASE_URL + serviceRestRequest.getEndpointPath();

        metricParameters.put("url", endpointURL);
        metricParameters.put("endpoint", serviceRestRequest.getEndpointPath());

        //record authorized?
        String usertoken = LearnPreferencesFactory.getTokenId();
        if ( null!= usertoken) {
            metricParameters.put("authorized", Metrics.BooleanString(true));
        } else {
            metricParameters.put("authorized", Metrics.BooleanString(false));
        }

        long  start = System.currentTimeMillis();
        final Request request = buildRequest(endpointURL, serviceRestRequest);

        // Fuel calls exactly one of success or failure. Each logs its metrics event before calling
        // the handler, so an exception inside the handler does not stop the event from being
        // logged.
        request.responseString(new ResponseHandler<String>() {
            @Override
            public void success(Request request, Response response, String data) {
                long millisecondsInResponse = System.currentTimeMillis() - start;
                metricParameters.put("duration", Long.toString(millisecondsInResponse));
                metricParameters.put("duration_above300ms", Metrics.BooleanString(millisecondsInResponse > 300));
                metricParameters.put("duration_above1000ms", Metrics.BooleanString(millisecondsInResponse > 1000));

                Log.d(LOGGER_TAG, String.format("API Call %s took %d ms", serviceRestRequest.getEndpointPath(), millisecondsInResponse));
                Metrics.LogEvent("LearningServiceRestClient.handleRequest.success", metricParameters);


                serviceRestRequest.handleSuccess(data);
            }

            @Override
            public void failure(Request request, Response response, FuelError fuelError) {
                long millisecondsInResponse = System.currentTimeMillis() - start;
                metricParameters.put("duration", Long.toString(millisecondsInResponse));
                metricParameters.put("duration_above300ms", Metrics.BooleanString(millisecondsInResponse > 300));
                metricParameters.put("duration_above1000ms", Metrics.BooleanString(millisecondsInResponse > 1000));

                Log.d(LOGGER_TAG, String.format("API Call %s had an error (%d) and took %d ms", serviceRestRequest.getEndpointPath(), response.getStatusCode(), millisecondsInResponse));

                // Both the Fuel error text and the status code go to metrics, but the handler
                // receives only the status code.
                metricParameters.put("error", fuelError.toString());
                metricParameters.put("errorCode", Integer.toString(response.getStatusCode()));
                Metrics.LogEvent("LearningServiceRestClient.handleRequest.failure", metricParameters);

                serviceRestRequest.handleError(response.getStatusCode());
            }
        });
    }


    /**
     * Any method other than GET, DELETE or PUT, including null, builds a POST.
     */
    private Request buildRequest(String endpointURL,
                                 LearningServiceRestRequestHandler serviceRestRequest) {
        Request request;
        if(serviceRestRequest.getMethod() == LearningServiceRestRequestHandler.RequestMethod.GET) {
            request = Fuel.INSTANCE.get(endpointURL, null);
        } else if (serviceRestRequest.getMethod() == LearningServiceRestRequestHandler.RequestMethod.DELETE) {
            request = Fuel.INSTANCE.delete(endpointURL, null);
        } else if (serviceRestRequest.getMethod() == LearningServiceRestRequestHandler.RequestMethod.PUT) {
            request = Fuel.INSTANCE.put(endpointURL, null);
        } else {
            request = Fuel.INSTANCE.post(endpointURL, null);
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        //add token information
        String usertoken = LearnPreferencesFactory.getTokenId();
        // The Authorization header is added only when a token is stored; the "authorized" metric
        // reads the same getter separately.
        if (null != usertoken) {
            headers.put("Authorization", "Bearer " + usertoken);
        }
        // The beta flag goes out as the text "true" or "false".
        headers.put("SayHi-beta", String.valueOf(GlobalApplication.isBetaVersion()));
        // The default body "{}" means every request, GET and DELETE included, carries a JSON body.
        // A handler payload replaces it only when hasPayload is true.
        String payload = "{}";

        if (serviceRestRequest.hasPayload()) {
            payload = serviceRestRequest.getPayloadBody();
        }
        // Sets a 30 000 ms timeout and a 60 000 ms read timeout.
        request
                .timeoutRead(60000)
                .timeout(30000)
                .header(headers)
                .body(payload, Charsets.UTF_8);
        return request;
    }


    public enum ServiceEnvironment {
        UNKNOWN,
        LOCALHOST,
        DEV,
        BETA,
        PROD;
    }

    public static ServiceEnvironment currentServiceEnvironment() {
        if (REST_ENDPOINT_BASE_URL.toLowerCase().startsWith("https://api.lingoservice.example/")) {
            return ServiceEnvironment.PROD;
        } else if (REST_ENDPOINT_BASE_URL.toLowerCase().contains("/beta.")) {
            return ServiceEnvironment.BETA;
        } else if (REST_ENDPOINT_BASE_URL.toLowerCase().contains("/dev.")) {
            return ServiceEnvironment.DEV;
        } else if (REST_ENDPOINT_BASE_URL.contains("10.0.2.2")) {
            return ServiceEnvironment.LOCALHOST;
        } else {
            Log.w(LOGGER_TAG, "Couldn't identify the service environment!");
            return ServiceEnvironment.UNKNOWN;
        }
    }


    private static ExecutorService Executor = Executors.newFixedThreadPool(10);

    protected static LearningServiceRestClient singleton;
    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    protected static synchronized LearningServiceRestClient getInstance() {
        if (singleton == null) {
            singleton = new LearningServiceRestClient();
        }
        return singleton;
    }

}
