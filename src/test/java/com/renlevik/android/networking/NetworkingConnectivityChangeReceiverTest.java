/*
 * Checks that connectivity broadcasts reach an activity through its base class. A recording
 * subclass of LearnBaseActivity is set up. Then the shadowed ConnectivityManager's active network
 * is switched between connected and none, and a CONNECTIVITY_ACTION broadcast follows each switch.
 * The expected list shows that a broadcast repeating the previous state is not passed on, so the
 * activity hears only real changes.
 */
package com.renlevik.android.networking;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renlevik.learn.app.shared.LearnBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import stubs.launcher.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkingConnectivityChangeReceiverTest {
    /** A screen of the app that records the changes its base class hands it. */
    public static class Screen extends LearnBaseActivity {
        /**
         * Filled in call order. The test reads it through toString, so the expected text is in
         * ArrayList format, e.g. [true, false].
         */
        final List<Boolean> changes = new ArrayList<Boolean>();

        @Override
        protected void networkConnectionChange(boolean connected) {
            changes.add(connected);
        }
    }

    private static void network(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo marks the device online, and a null active network marks
        // it offline. The state is set before the broadcast so it is already in place when the
        // broadcast goes out.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.advance(0);
    }

    @Test
    public void connectionChangesReachTheCurrentActivity() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        network(true);
        network(true);
        network(false);
        network(false);
        network(true);
        // Five broadcasts (true, true, false, false, true) give three entries. The second true and
        // the second false repeat the state before them and must not be reported.
        assertEquals("[true, false, true]", screen.changes.toString());
    }
}
