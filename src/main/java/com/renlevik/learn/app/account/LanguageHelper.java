package com.renlevik.learn.app.account;

import android.util.Log;

import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.learning.LanguageListRequest;
import com.renlevik.learn.service.learning.LanguageListResponse;
import com.renlevik.learn.service.learning.LanguageListRestRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the supported native (L1) and target (L2) languages from the learning service and keeps
 * the L2s for the current L1. Every load is a synchronous request, so callers block until the
 * service answers.
 */
public class LanguageHelper {
    private static final String LOGGER_TAG = "LanguageHelper";

    /**
     * The L2s for the L1 given to the last changeL1; null until changeL1 first runs.
     */
    private static volatile List<LanguageCode> supportedL2s;

    /**
     * The L2s the service supports for l1. Empty, never null, when there are none or the request
     * failed.
     */
    public static List<LanguageCode> getSupportedLanguagesForL1(LanguageCode l1) {
        LanguageListRequest request = new LanguageListRequest();
        request.setL1(l1);
        return loadLanguages(request);
    }

    /**
     * The supported L1s: the same request without an L1.
     */
    public static List<LanguageCode> getSupportedL1s() {
        return loadLanguages(new LanguageListRequest());
    }

    public static List<LanguageCode> getSupportedL2s() {
        return supportedL2s;
    }

    /**
     * Stores l1 as the selected L1 and reloads the supported L2s for it before returning.
     */
    public static synchronized void changeL1(LanguageCode l1) {
        LearnPreferencesFactory.setSelectedL1(l1);
        supportedL2s = getSupportedLanguagesForL1(l1);
        Log.i(LOGGER_TAG, String.format("L1 %s supports %d L2s", l1, supportedL2s.size()));
    }

    /**
     * Stores l2 as the selected L2.
     */
    public static void changeL2(LanguageCode l2) {
        LearnPreferencesFactory.setSelectedL2(l2);
    }

    private static List<LanguageCode> loadLanguages(LanguageListRequest request) {
        LanguageListResponse response = LearningServiceRestClient.submitSyncRequest(new LanguageListRestRequest(request, null));
        if (response == null || response.getLanguages() == null) {
            Log.e(LOGGER_TAG, "No languages loaded for L1 " + request.getL1());
            return new ArrayList<>();
        }
        return response.getLanguages();
    }
}
