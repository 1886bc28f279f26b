/*
 * Starts a learning session through two chained learning-service requests.
 * loadJourneyAndCreateJourneySession first requests the learning journey for the chosen languages
 * and theme, sending the stored token id. On success it saves the returned L2, journey id and
 * theme label as the current preferences and calls createJourneySession. That method requests a
 * new session in the journey and, on success, opens the next screen, passing the session, journey,
 * language and theme details as intent extras. If either request fails, the error code is logged
 * and an error notice is shown through ErrorNotice instead of navigating.
 */
package com.renlevik.learn.app.shared;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renlevik.learn.R;
import com.renlevik.learn.app.session.LearningSessionActivity;
import com.renlevik.learn.app.session.SessionPreviewActivity;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.learning.JourneySessionCreateRequest;
import com.renlevik.learn.service.learning.JourneySessionCreateRestMessage;
import com.renlevik.learn.service.learning.JourneySessionResponse;
import com.renlevik.learn.service.learning.LearningJourneyRequest;
import com.renlevik.learn.service.learning.LearningJourneyResponse;
import com.renlevik.learn.service.learning.LearningJourneyRestRequest;

public class PlacementTestUtils {

    private static final String LOGGER_TAG = "PlacementTestUtils";

    /**
     * Loads the learning journey for the given languages and theme, then creates a journey session in it.
     */
    public static void loadJourneyAndCreateJourneySession(final LanguageCode l1,
                                                          final LanguageCode l2,
                                                          final Context context,
                                                          final JourneySessionCreateRequest.JourneySessionType journeyType,
                                                          final boolean isPlacementTest,
                                                          final String currentDuration,
                                                          final String requestedThemeLabel,
                                                          final String originallySelectedDuration,
                                                          final String originallySelectedThemeName,
                                                          final String originallySelectedThemeLabel) {
        // The stored token id is read at call time and is null if none has been stored.
        LearningJourneyRequest journeyRequest = new LearningJourneyRequest()
                .withL1(l1)
                .withL2(l2)
                .withThemeLabel(requestedThemeLabel)
                .withTokenId(LearnPreferencesFactory.getTokenId());

        // The response handler captures every argument so the success path can pass them on to
        // createJourneySession.
        LearningServiceRestClient.submitRequest(new LearningJourneyRestRequest(
                journeyRequest,
                new LearningServiceRestResponseHandler<LearningJourneyResponse>() {
                    @Override
                    public void onSuccess(LearningJourneyResponse response) {
                        Log.d(LOGGER_TAG, "Loaded " + l2 + " placement test learning journey: " + response.getLearningJourneyId());
                        // The response values, not the requested ones, become the stored
                        // selection, so the service's L2 and theme win over the arguments.
                        LearnPreferencesFactory.setSelectedL2(response.getL2());
                        LearnPreferencesFactory.setCurrentJourneyId(response.getLearningJourneyId());
                        LearnPreferencesFactory.setSelectedThemeLabel(response.getThemeLabel());
                        // Previews are never skipped on this path; the response's theme name and
                        // label become the current theme, while the originally selected values
                        // pass through unchanged.
                        createJourneySession(l1, l2, context, response.getLearningJourneyId(), journeyType, isPlacementTest, false,
                                currentDuration,response.getThemeName(),response.getThemeLabel(), originallySelectedDuration, originallySelectedThemeName, originallySelectedThemeLabel);
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Only the numeric code is logged; the user sees the generic journey error
                        // string, and no retry is made.
                        Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to fetch learning journey");
                        String errorMessage = context.getString(R.string.service_error_submitting_get_journey);
                        ErrorNotice.showNotice(errorMessage);
                    }
                }
        ));
        Log.d(LOGGER_TAG, "Submitted learning journey create request");
    }

    /**
     * Creates a session in an existing journey and opens the session screen; callers that already
     * have a journey id can call it directly, for example with shouldSkipPreviews set.
     */
    public static void createJourneySession(final LanguageCode l1,
                                            final LanguageCode l2,
                                            final Context context,
                                            final String journeyId,
                                            final JourneySessionCreateRequest.JourneySessionType journeyType,
                                            final boolean isPlacementTest,
                                            final boolean shouldSkipPreviews,
                                            final String currentDuration,
                                            final String currentThemeName,
                                            final String currentThemeLabel,
                                            final String originallySelectedDuration,
                                            final String originallySelectedThemeName,
                                            final String originallySelectedThemeLabel) {

        JourneySessionCreateRequest request = new JourneySessionCreateRequest();
        // currentDuration must hold a decimal integer; parseInt throws NumberFormatException for
        // null or non-numeric text before any request is sent, while "10", for example, gives 10.
        request.setDuration(Integer.parseInt(currentDuration));
        request.setJourneyId(journeyId);
        request.setJourneySessionType(journeyType);

        // The handler is built before the message so it can capture journeyId and the theme values
        // for the intent extras.
        LearningServiceRestResponseHandler<JourneySessionResponse> sessionCreatedHandler =
                new LearningServiceRestResponseHandler<JourneySessionResponse>() {
                    @Override
                    public void onSuccess(JourneySessionResponse response) {
                        Log.d(LOGGER_TAG, "Created learning session: " + response.getSessionId());
                        // The preview screen is the default target, and shouldSkipPreviews
                        // switches straight to the session screen; the extras below are set the
                        // same way for both.
                        Intent newSessionActivityIntent = new Intent(context, SessionPreviewActivity.class);
                        if (shouldSkipPreviews) {
                            newSessionActivityIntent = new Intent(context, LearningSessionActivity.class);
                        }
                        // Extra keys are plain strings; l1 and l2 are sent through toString, so
                        // both must be non-null.
                        newSessionActivityIntent.putExtra("SessionId", response.getSessionId());
                        newSessionActivityIntent.putExtra("JourneyId", journeyId);
                        newSessionActivityIntent.putExtra("l1", l1.toString());
                        newSessionActivityIntent.putExtra("l2", l2.toString());
                        // isPlacementTest is a boolean extra; the duration and theme values are
                        // strings, including currentDuration, which is sent as given and not as
                        // the parsed number.
                        newSessionActivityIntent.putExtra("isPlacementTest", isPlacementTest);
                        newSessionActivityIntent.putExtra("originallySelectedDuration", originallySelectedDuration);
                        newSessionActivityIntent.putExtra("originallySelectedThemeName",originallySelectedThemeName);
                        newSessionActivityIntent.putExtra("originallySelectedThemeLabel",originallySelectedThemeLabel);
                        newSessionActivityIntent.putExtra("currentDuration",currentDuration);
                        newSessionActivityIntent.putExtra("currentThemeName",currentThemeName);
                        newSessionActivityIntent.putExtra("currentThemeLabel",currentThemeLabel);
                        context.startActivity(newSessionActivityIntent);
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Mirrors the journey error path, using the session-create error string.
                        Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to create journey session");
                        String errorMessage = context.getString(R.string.service_error_submitting_create_session);
                        ErrorNotice.showNotice(errorMessage);
                    }
                };
        JourneySessionCreateRestMessage sessionCreateMessage =
                new JourneySessionCreateRestMessage(request, sessionCreatedHandler);
        LearningServiceRestClient.submitRequest(sessionCreateMessage);
    }
}
