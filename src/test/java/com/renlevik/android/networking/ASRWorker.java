package com.renlevik.android.networking;

import stubs.launcher.Host;

/** For the tests that reach a learning session: no recording goes on into the next test. */
public class ASRWorker {
    /**
     * Runs the app, stopping any recording, until the ASR worker waits for a request again. A stop
     * sent before a queued recording has begun is discarded, so it is sent again each time round.
     */
    public static void stopRecordingUntilIdle() {
        boolean idle = Host.runUntil(() -> {
            ASRRequestFactory.stopRecording();
            ASRRequestFactory.ASRRequestRunnable worker = ASRRequestFactory.getInstance();
            return worker.requesterThread.getState() == Thread.State.WAITING
                    && worker.requestQueue.isEmpty() && !worker.notAcceptingNewRequests.get();
        }, 15000);
        if (!idle)
            throw new AssertionError("the ASR worker is still recording");
    }
}
