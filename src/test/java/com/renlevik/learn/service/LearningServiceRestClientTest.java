/*
 * Tests LearningServiceRestClient.submitRequest. submit() sends a request whose handler stores
 * either the parsed response or the error status in outcome, then waits up to 10 seconds for it.
 * With a no-auth account created and its token saved, the test checks three cases: a normal
 * getUser reply, a reply parsed against the wrong response class (reported as -1), and a 401 for a
 * token the service does not know.
 */
package com.renlevik.learn.service;

import com.renlevik.learn.app.account.AccountHelper;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.account.GetPhrasesRequest;
import com.renlevik.learn.service.account.GetPhrasesResponse;
import com.renlevik.learn.service.account.GetPhrasesRestRequest;
import com.renlevik.learn.service.account.GetUserResponse;
import com.renlevik.learn.service.account.GetUserRestRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import stubs.launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LearningServiceRestClientTest {
    /** What reached the handler: the parsed reply, or the error status. */
    private final Object[] outcome = {null};

    /**
     * A raw handler type, so the one instance can be passed with any request; outcome[0] holding
     * null means nothing has arrived yet.
     */
    private final LearningServiceRestResponseHandler handler = new LearningServiceRestResponseHandler<java.io.Serializable>() {
        public void onSuccess(java.io.Serializable response) {
            outcome[0] = response;
        }

        public void onError(int statusCode) {
            outcome[0] = statusCode;
        }
    };

    private Object submit(LearningServiceRestRequestHandler request) {
        // Cleared first, because the wait below ends as soon as outcome holds anything, including
        // the previous call's result.
        outcome[0] = null;
        LearningServiceRestClient.submitRequest(request);
        assertTrue(Host.runUntil(() -> outcome[0] != null, 10000));
        return outcome[0];
    }

    @Test
    public void handsTheParsedReplyToTheHandlerAndAnErrorStatusToHandleError() {
        Host.backend();
        CountDownLatch created = AccountHelper.createNoAuthAccount();
        // The token is read only after the latch from createNoAuthAccount reaches zero.
        assertTrue(Host.runUntil(() -> created.getCount() == 0, 10000));
        String token = LearnPreferencesFactory.getTokenId();
        assertNotNull(token);

        Object reply = submit(new GetUserRestRequest(token, handler));
        assertNotNull(((GetUserResponse) reply).getUser().getUserId());

        // a reply that doesn't fit the response class goes to the handler as no usable response
        assertEquals(-1, submit(new GetUserRestRequest(token, handler) {
            @Override public Class getResponseObjectClass() {return GetPhrasesResponse.class;}
        }));

        // the bearer token is sent from the preferences; the stand-in refuses an unknown one
        LearnPreferencesFactory.setTokenId("no-such-token");
        assertEquals(401, submit(new GetPhrasesRestRequest(new GetPhrasesRequest(), handler)));
    }
}
