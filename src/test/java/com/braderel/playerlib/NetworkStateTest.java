/*
 * Drives NetworkState's current state object directly with feature, wifi and internet events and
 * with the user's home and return actions, counting the disconnectWifi calls its listener
 * receives. update sends the three events in one fixed order every time, so each test reads as a
 * series of connectivity snapshots. The tests check when the wifi is dropped and when the waiting
 * message shows on reconnect.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    private NetworkState networkState;
    private int disconnections;

    @Before
    public void setUp() {
        networkState = new NetworkState();
        // The listener is a plain field set after construction; the count of calls is how the
        // tests see a wifi drop.
        networkState.listener = new NetworkState.Listener() {
            @Override
            public void disconnectWifi() {
                disconnections++;
            }
        };
    }

    // The events in the order VOGOWifiManager.updateNetworkState sends them
    private void update(boolean feature, boolean wifi, boolean internet) {
        // Every call sends all three events, feature first, then wifi, then internet, whether or
        // not a value changed.
        if (feature) networkState.currentNetworkState.onFeatureActivation();
        else networkState.currentNetworkState.onFeatureDeactivation();
        if (wifi) networkState.currentNetworkState.onVOGOWifiOnline();
        else networkState.currentNetworkState.onVOGOWifiOffline();
        if (internet) networkState.currentNetworkState.onInternetOnline();
        else networkState.currentNetworkState.onInternetOffline();
    }

    @Test
    public void leavingWithoutInternetDropsTheWifiAndTheWaitingMessageShowsUntilItIsBack() {
        // Feature on and wifi up without internet make the internet unreachable, and leaving then
        // drops the wifi exactly once.
        update(true, true, false);
        assertTrue(networkState.currentNetworkState.internetIsUnreachable());
        networkState.currentNetworkState.onUserTapedOnHome();
        assertEquals(1, disconnections);
        // the drop's own connectivity change is no return
        update(true, false, true);
        assertFalse(networkState.currentNetworkState.showWaitingMessageOnReconnect());

        // Once the user is back, the message shows until an update has both wifi and internet up.
        networkState.currentNetworkState.onUserInBackInTheApplication();
        assertTrue(networkState.currentNetworkState.showWaitingMessageOnReconnect());
        update(true, false, true);
        assertTrue(networkState.currentNetworkState.showWaitingMessageOnReconnect());
        update(true, true, true);
        assertFalse(networkState.currentNetworkState.showWaitingMessageOnReconnect());
        assertFalse(networkState.currentNetworkState.internetIsUnreachable());
        assertEquals(1, disconnections);
    }

    @Test
    public void theWifiStaysWithInternetOrWithTheFeatureOff() {
        // With internet up, leaving keeps the wifi; with the feature off, the internet is not
        // counted unreachable even while offline.
        update(true, true, true);
        networkState.currentNetworkState.onUserTapedOnHome();
        update(false, true, false);
        assertFalse(networkState.currentNetworkState.internetIsUnreachable());
        networkState.currentNetworkState.onUserTapedOnHome();
        networkState.currentNetworkState.onUserInBackInTheApplication();
        assertFalse(networkState.currentNetworkState.showWaitingMessageOnReconnect());
        assertEquals(0, disconnections);
    }
}
