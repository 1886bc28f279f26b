/*
 * Queues translation requests for one background worker thread, which hands each one to a
 * WebSocket client; the file also defines the request and response data types and a listener
 * callback. getInstance creates the worker and starts its thread on first use, under the class
 * lock, so both public static methods share that one worker. Requests go onto an unbounded
 * blocking queue, and the worker loop takes them one at a time in arrival order. A request turns
 * itself into JSON and adds a device id from the preferences store; a response fills itself from a
 * JSON reply.
 */
package com.renlevik.android.networking;

import android.text.TextUtils;
import android.util.Log;

import com.renlevik.android.sayhitranslate.SayHiPreferencesFactory;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslateRequestFactory {
    private static final String LOGGER_TAG = "TranslateRequestFactory";
    /**
     * Set only inside getInstance; stays null until the first queue or listener call.
     */
    protected static TranslateRequestRunnable singleton;

    /**
     * Synchronized so two threads calling at the same time cannot each see null and start a second
     * worker thread reading the same kind of queue.
     */
    protected static synchronized TranslateRequestRunnable getInstance() {
         if(singleton == null) {
             singleton = new TranslateRequestRunnable();
             // The thread starts before the instance is returned, so any request queued through
             // this instance has a consumer waiting for it.
             singleton.startRequesterThread();
         }

        return singleton;
    }

    /**
     * Going through getInstance means the first queued request also creates and starts the worker.
     */
    public static synchronized void queueTranslateRequest(TranslateRequest request) {
        getInstance().queueTranslateRequest(request);
    }

    /**
     * Setting a listener also creates and starts the worker if it does not exist yet, so the
     * worker can run before any request arrives.
     */
    public static synchronized void setTranslateResponseListener(TranslateResponseListener listener) {
        getInstance().setResponseListener(listener);
    }

    /**
     * Mutable holder for one translation call; each with* method sets a field and returns this, so
     * a request can be built in one chained expression.
     */
    public static class TranslateRequest {

        private String devicePreferredLanguage;
        private String inputText;
        private String inputLanguageCode;
        private String transactionRefId;
        private String outputLanguageCode;
        private String inputMethod;
        private String updatedFrom;
        private int userNumber;

        public String getInputLanguageCode() {
            return inputLanguageCode;
        }

        public void setInputLanguageCode(String inputLanguageCode) {
            this.inputLanguageCode = inputLanguageCode;
        }

        public String getInputText() {
            return inputText;
        }

        public void setInputText(String inputMessage) {
            this.inputText = inputMessage;
        }

        public String getDevicePreferredLanguage() {
            return devicePreferredLanguage;
        }

        public void setDevicePreferredLanguage(String devicePreferredLanguage) {
            this.devicePreferredLanguage = devicePreferredLanguage;
        }

        public String getInputMethod() { return inputMethod; }

        public void setInputMethod(String inputMethod) { this.inputMethod = inputMethod; }

        public String getOutputLanguageCode() { return outputLanguageCode; }

        public void setOutputLanguageCode(String translateToLanguageCode) { this.outputLanguageCode = translateToLanguageCode; }

        public String getTransactionRefId() { return transactionRefId; }

        public void setTransactionRefId(String transactionRefId) { this.transactionRefId = transactionRefId; }

        public String getUpdatedFrom() { return updatedFrom; }

        public void setUpdatedFrom(String updatedFrom) { this.updatedFrom = updatedFrom; }

        public TranslateRequest withUpdatedFrom(String updatedFrom) { setUpdatedFrom(updatedFrom); return this; }

        public int getUserNumber() { return userNumber; }

        public void setUserNumber(int userNumber) { this.userNumber = userNumber; }

        public TranslateRequest withUserNumber(int userNumber) { setUserNumber(userNumber); return this; }

        public TranslateRequest withTransactionRefId(String transactionRefId) { setTransactionRefId(transactionRefId); return this; }

        public TranslateRequest withInputLanguageCode(String languageCode) {
            this.inputLanguageCode = languageCode;
            return this;
        }

        public TranslateRequest withInputText(String text) {
            this.inputText = text;
            return this;
        }

        public TranslateRequest withDevicePreferredLanguage(String preferredLanguage) { setDevicePreferredLanguage(preferredLanguage); return this; }

        public TranslateRequest withInputMethod(String inputMethod) { setInputMethod(inputMethod); return this; }

        public TranslateRequest withOutputLanguageCode(String outputLanguageCode) { setOutputLanguageCode(outputLanguageCode); return this; }

        /**
         * Adds the fixed client fields and the caller's fields. deviceIdent comes from
         * SayHiPreferencesFactory.getUUID, so preferences must be initialized first; the first
         * call there also creates and stores the id. userNumber is a primitive int, so it is sent
         * as 0 when it was never set. With org.json, putting a null value drops that key instead
         * of writing null.
         */
        public JSONObject convertToJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceIdent", SayHiPreferencesFactory.getUUID());
            jsonObject.put("platform", "Android");
            jsonObject.put("clientName", "SayHi-Android");
            jsonObject.put("clientVersion", "");
            jsonObject.put("devicePreferredLanguage", getDevicePreferredLanguage());
            jsonObject.put("userNumber", getUserNumber());
            jsonObject.put("inputMethod", getInputMethod());
            jsonObject.put("inputLanguageCode", getInputLanguageCode());
            jsonObject.put("outputLanguageCode", getOutputLanguageCode());
            jsonObject.put("inputText", getInputText());

            // The reference id is sent only when it is non-null and non-empty; for example, ""
            // leaves the key out entirely.
            if (!TextUtils.isEmpty(getTransactionRefId()))
                jsonObject.put("transactionRefId", getTransactionRefId());

            return jsonObject;
        }
    }

    public static class TranslateResponse {
        private static final String LOGGER_TAG = "TranslateResponse";

        private String inputText;
        private String outputText;
        private String outputLanguageCode;
        private String inputLanguageCode;
        private String transactionRefId;
        private String ident;

        public String getInputText() {
            return inputText;
        }

        public void setInputText(String inputText) {
            this.inputText = inputText;
        }

        public TranslateResponse withInputText(String inputText) {
            setInputText(inputText);
            return this;
        }

        public String getOutputText() {
            return outputText;
        }

        public void setOutputText(String respondedMessage) {
            this.outputText = respondedMessage;
        }

        public TranslateResponse withOutputText(String outputText) {
            setOutputText(outputText);
            return this;
        }

        public String getIdent() {
            return ident;
        }

        public void setIdent(String messageId) {
            this.ident = messageId;
        }

        public TranslateResponse withIdent(String ident) {
            setIdent(ident);
            return this;
        }

        public String getInputLanguageCode() {
            return inputLanguageCode;
        }

        public void setInputLanguageCode(String inputLanguageCode) {
            this.inputLanguageCode = inputLanguageCode;
        }

        public TranslateResponse withInputLanguageCode(String languageCode) {
            this.inputLanguageCode = languageCode;
            return this;
        }

        public String getOutputLanguageCode() {
            return outputLanguageCode;
        }

        public void setOutputLanguageCode(String outputLanguageCode) { this.outputLanguageCode = outputLanguageCode; }

        public TranslateResponse withOutputLanguageCode(String respondedLanguageCode) { setOutputLanguageCode(respondedLanguageCode); return this; }

        public String getTransactionRefId() { return transactionRefId; }

        public void setTransactionRefId(String transactionRefId) { this.transactionRefId = transactionRefId; }

        public TranslateResponse withTransactionRefId(String transactionRefId) { setTransactionRefId(transactionRefId); return this; }

        /**
         * Reads exactly four keys with getString, which throws JSONException if any is missing;
         * fields set before the failing key keep their new values. The two language codes are not
         * read from the JSON and keep whatever was set earlier.
         */
        public TranslateResponse withJSONObject(JSONObject jsonObject) throws JSONException {
            setIdent(jsonObject.getString("ident"));
            setInputText(jsonObject.getString("inputText"));
            setOutputText(jsonObject.getString("outputText"));
            setTransactionRefId(jsonObject.getString("transactionRefId"));
            return this;
        }
    }

    public interface TranslateResponseListener {
        void onTranslateResponse(TranslateResponse translateResponse, int httpResponseCode);
    }

    /**
     * Owns the queue, the worker thread and the listener. The static methods of the outer class
     * reach it only through the single instance.
     */
    protected static class TranslateRequestRunnable implements Runnable {

        private static final String LOGGER_TAG = "TranslateReq...Runnable";

        protected Thread requesterThread = null;
        /**
         * A LinkedBlockingQueue built with no capacity is limited only by Integer.MAX_VALUE, so
         * offer does not block.
         */
        protected BlockingQueue<TranslateRequest> requestQueue = null;
        protected TranslateResponseListener responseListener = null;

        protected TranslateRequestRunnable() {
            super();
            requestQueue = new LinkedBlockingQueue<TranslateRequest>();
        }

        protected void startRequesterThread() {
            requesterThread = new Thread(this);
            requesterThread.start();
        }

        protected void queueTranslateRequest(TranslateRequest request) {
            // offer returns false only when the queue is full, which here means Integer.MAX_VALUE
            // pending items. A null request makes offer throw NullPointerException instead.
            if (!requestQueue.offer(request))
                Log.e(LOGGER_TAG, "could not add TTS request to queue");
        }

        protected void setResponseListener(TranslateResponseListener responseListener) {
            this.responseListener = responseListener;
        }

        @Override
        public void run() {
            // The loop has no exit condition. Every exception, including an interrupt, is logged,
            // and the loop goes back to waiting on the queue.
            while(true) {
                TranslateRequest currentRequest = null;
                try {
                    // take blocks the worker until a request arrives. If beginTranslation throws,
                    // that request is logged and dropped, not put back on the queue, and the next
                    // one is taken.
                    currentRequest = requestQueue.take();
                    WebSocketClient.instance().beginTranslation(currentRequest);
                }
                catch(InterruptedException ex) {
                    Log.e(LOGGER_TAG, "Exception occurred while waiting on request queue:\n" + ex.toString());
                }
                catch(IOException ex) {
                    Log.e(LOGGER_TAG, "URL Connection Error:\n" + ex.toString());
                }
                catch(Exception ex) {
                    Log.e(LOGGER_TAG, "Unknown exception:\n" + ex.toString());
                }
            }
        }
    }
}
