/*
 * Runs one JSON HTTP call against a fixed service base URL as an Android AsyncTask and passes the
 * outcome to the request's callback. doRequest stores the APIRequest and hands its body, response
 * class, path and method to performHTTPCall. That method pins the HTTPS connection with TrustKit,
 * writes the JSON body on POST, parses the JSON reply and returns an APIResponse holding whatever
 * status it reached. onPostExecute later reads the same stored request to find the callback, so
 * doRequest must run on the task first.
 */
package com.renlevik.android.networking;

import android.os.AsyncTask;
import android.util.Log;

import com.datatheorem.android.trustkit.TrustKit;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renlevik.android.dataobjects.APIObject;
import com.renlevik.android.dataobjects.HttpRequestMethod;
import com.renlevik.android.sayhitranslate.SayHiService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public abstract class HttpRequestClient <R extends APIObject> extends AsyncTask<APIRequest<R>, Void, APIResponse<R>> {
    private static final String LOGGER_TAG = "HttpPostRequestClient";

    /**
     * Set by doRequest and read again in onPostExecute; it stays null until doRequest runs, so
     * onPostExecute would throw before then.
     */
    private APIRequest<R> _requestObject;


    protected APIResponse<R> doRequest(APIRequest<R> requestObject){
        if (requestObject==null)
            throw new RuntimeException("No request parameters passed in");

        _requestObject = requestObject;
        return performHTTPCall(
                _requestObject.getRequestObject(),
                _requestObject.getResponseClass(),
                _requestObject.getUrl(),
                _requestObject.getRequestMethod()
                );
    }

    @Override
    protected void onPostExecute(APIResponse<R> result) {
        // A request without a callback is allowed; the result is then dropped.
        if (_requestObject.getCallback() != null) {
            _requestObject.getCallback().handleResponse(result);
        }
    }

    @Override
    protected void onPreExecute() {
    }


    /**
     * Exceptions from network or parsing work are logged and swallowed here, so callers see
     * failure only as a missing response object plus a code of -1 or the server's status.
     */
    protected APIResponse<R> performHTTPCall(APIObject requestBody, Class<R> responseBodyClass, String urlPath, HttpRequestMethod method) {

        APIResponse<R> ret = new APIResponse<>();

        ObjectMapper mapper = new ObjectMapper();
        HttpURLConnection urlConnection = null;
        String responseMessage = null;
        int responseCode = -1;

        try {
            String postUrl = "https://api.voice-service.example/service" + urlPath;

            URL url = new URL(postUrl);

            Log.i("HttpUrlConnection", "Contacting endpoint: " + url.toString());

            // if this is an HTTPS url, configure SSL Pinning using TrustKit
            if (HttpUtils.isHttpsUrl(postUrl)) {
                urlConnection = (HttpsURLConnection) url.openConnection();

                try {
                    // TrustKit supplies a socket factory per host, so the pins checked are those
                    // for the host parsed from the full URL.
                    String domain = new URI(postUrl).getHost();
                    ((HttpsURLConnection)urlConnection).setSSLSocketFactory(TrustKit.getInstance().getSSLSocketFactory(domain));
                }
                catch (URISyntaxException uriEx) {
                    Log.e(LOGGER_TAG, "Https URI parsing error: " + uriEx.toString());
                    // Without the pinned socket factory the request is not sent; the outer catch
                    // logs it and the finally block disconnects.
                    throw new IOException("No pinned connection for " + postUrl, uriEx);
                }

            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            // configure all the http headers
            urlConnection.setRequestMethod(method.toString());
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("service-key", SayHiService.ServiceKey());

            // if this is a POST, then write out the body of the request
            if (method == HttpRequestMethod.POST) {
                if (requestBody != null) {
                    // getOutputStream refuses to open unless doOutput is set first; a POST with a
                    // null body sends no body.
                    urlConnection.setDoOutput(true);
                    OutputStream os = urlConnection.getOutputStream();
                    // The JSON string is turned into bytes with the platform default charset.
                    os.write(mapper.writeValueAsString(requestBody).getBytes());
                }
            }

            // execute the request and attempt to read the actual response
            urlConnection.connect();

            try {
                // For error statuses HttpURLConnection throws from getInputStream, so nothing is
                // parsed; the finally below still records the status before the outer catch logs
                // the exception.
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // since the response may not all come back in one lump,
                // we'll get the response and stuff it into a ByteArrayOutputStream
                // pass that buffer to the mapper to read & convert into a json object
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[8192];
                // read returns -1 at end of stream; each chunk of up to 8192 bytes is appended in
                // order, so a 20000-byte reply may arrive as 8192, 8192 and 3616.
                while ((nRead = in.read(data, 0, data.length)) > 0) {
                    buffer.write(data, 0, nRead);
                }

                // A body that does not match responseBodyClass makes Jackson throw, leaving the
                // response object unset.
                R responseValue = mapper.readValue(buffer.toString(), responseBodyClass);
                ret.setRepsonseObject(responseValue);
            }
            finally {
                responseMessage = urlConnection.getResponseMessage();
                responseCode = urlConnection.getResponseCode();
                Log.i(LOGGER_TAG, "Response code is " + String.valueOf(responseCode) + ", '" + responseMessage + "'");
            }

        }
        catch (MalformedURLException malEx) {
            Log.e(LOGGER_TAG, "Bad URL: " + "\n" + malEx.toString());
        }
        catch (SSLHandshakeException sslEx) {
            Log.e(LOGGER_TAG, "SSL Pinning error: " + sslEx.toString());
        }
        catch (IOException iex) {
            Log.e(LOGGER_TAG, "HttpUrlConnection error: " + iex.toString());
        }
        catch (Exception ex) {
            Log.e(LOGGER_TAG, "Unchecked exception error: " + "\n" + ex.toString());
        }
        finally {
            // Runs on every path, so the code stays -1 and the message null when the call failed
            // before a status was read.
            ret.setResponseMessage(responseMessage);
            ret.setResponseCode(responseCode);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return ret;
    }
}
