/*
 * Starts the two service calls on background request clients: loadLanguages issues a GET for the
 * language list and checkVersion POSTs a version-check body, each carrying the caller's callback
 * inside its APIRequest.
 */
package com.renlevik.android.networking;

import com.renlevik.android.dataobjects.ClientVersionCheckRequest;
import com.renlevik.android.dataobjects.ClientVersionCheckResponse;
import com.renlevik.android.dataobjects.HttpRequestMethod;
import com.renlevik.android.dataobjects.LanguageListResponse;
import com.renlevik.android.utils.StringUtils;

public class HttpServiceClient {

    private static final String LOGGER_TAG = "HttpServiceClient";

    public static void loadLanguages(String languageVersion, APIResponseCallback callback) {

        String urlPath = "/v2/languages";

        // The version query is added only for a non-empty value, so "5" yields
        // "/v2/languages?version=5" and an empty value asks for the plain list.
        if (StringUtils.isNotEmpty(languageVersion))
            urlPath = urlPath + "?version=" + languageVersion;

        APIRequest<LanguageListResponse> request =
                new APIRequest<>(LanguageListResponse.class ,urlPath, HttpRequestMethod.GET, callback);

        HttpGetRequestClient<LanguageListResponse> hrcr = new HttpGetRequestClient<LanguageListResponse>();
        hrcr.execute(request);

    }

    public static void checkVersion(ClientVersionCheckRequest request, APIResponseCallback callback){

        String urlPath = "/v2/clientVersionCheck";

        APIRequest<ClientVersionCheckResponse> requestObj =
                new APIRequest<>(request, ClientVersionCheckResponse.class, urlPath, HttpRequestMethod.POST, callback);
        HttpPostRequestClient<ClientVersionCheckRequest, ClientVersionCheckResponse> hprc = new HttpPostRequestClient<>();
        hprc.execute(requestObj);
    }
}
