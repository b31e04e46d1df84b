/*
 * Runs as one shared state machine. Every event call goes to whatever currentNetworkState holds at
 * that moment, so callers must read the field again for each event and each query. The only side
 * effect goes out through the listener, in the drop state's constructor. The two queries tell the
 * screen whether internet counts as unreachable and whether to show the waiting message.
 */
package com.braderel.playerlib;

import android.util.Log;

/**
 * This class implements the behaviour of the venue Wi-Fi when the user leaves the application with
 * no internet. With the feature on (PlayerService.mWifiMustBeDisconnectedOnQuit), leaving while
 * the Wi-Fi has no internet drops the Wi-Fi through the listener, and coming back shows the
 * waiting message until the Wi-Fi is online again.
 * The way to change the state is to call the callbacks of currentNetworkState. VOGOWifiManager
 * sends the feature, Wi-Fi and internet events on each connectivity change; MainPlayerFragment
 * sends the user ones.
 */
class NetworkState {
    private static final String LOG_TAG = NetworkState.class.getSimpleName();
    /**
     * Created by shared() on first use and kept for the process, so all callers share it and its
     * listener.
     */
    private static NetworkState sShared;

    /**
     * Shared by all states. Each transition replaces currentNetworkState with a new state, whose
     * constructor does the entry work.
     */
    Listener listener;
    State currentNetworkState = new FeatureDeactivated();

    static NetworkState shared() {
        if (sShared == null) {
            sShared = new NetworkState();
        }
        return sShared;
    }

    /**
     * Initial state. Nothing is followed until the feature is activated.
     */
    class FeatureDeactivated extends State {

        FeatureDeactivated() {
            Log.d(LOG_TAG, "The state is now feature deactivated");
        }

        @Override
        public void onFeatureActivation() {
            // The Wi-Fi event follows at once and moves on from here.
            currentNetworkState = new VOGOWifiOffline();
        }

        /**
         * Overridden empty, so deactivating an already deactivated machine makes no new state and
         * logs nothing.
         */
        @Override
        public void onFeatureDeactivation() {
        }
    }

    /**
     * Waits for the Wi-Fi. Internet and user events are ignored here, so leaving the application
     * does nothing.
     */
    class VOGOWifiOffline extends State {

        VOGOWifiOffline() {
            Log.d(LOG_TAG, "The state is now VOGO Wi-Fi offline");
        }

        @Override
        public void onVOGOWifiOnline() {
            // Internet is taken as online until the internet event that follows says otherwise.
            currentNetworkState = new VOGOWifiOnline();
        }
    }

    /**
     * The normal state: the Wi-Fi has internet, and leaving the application changes nothing.
     */
    class VOGOWifiOnline extends State {

        VOGOWifiOnline() {
            Log.d(LOG_TAG, "The state is now VOGO Wi-Fi online");
        }

        @Override
        public void onVOGOWifiOffline() {
            currentNetworkState = new VOGOWifiOffline();
        }

        @Override
        public void onInternetOffline() {
            currentNetworkState = new InternetOffline();
        }
    }

    /**
     * On the Wi-Fi without internet: leaving the application drops the Wi-Fi.
     */
    class InternetOffline extends State {

        InternetOffline() {
            Log.d(LOG_TAG, "The state is now internet offline");
        }

        @Override
        public void onVOGOWifiOffline() {
            currentNetworkState = new VOGOWifiOffline();
        }

        @Override
        public void onInternetOnline() {
            currentNetworkState = new VOGOWifiOnline();
        }

        @Override
        public void onUserTapedOnHome() {
            // A worked path: activation, Wi-Fi online, then internet offline lead here, and home
            // leads on to the drop. The user's return leads to Reconnecting, and Wi-Fi online
            // brings the machine back to normal.
            currentNetworkState = new WifiDisconnected();
        }

        @Override
        public boolean internetIsUnreachable() {
            return true;
        }
    }

    /**
     * The user is away and the Wi-Fi was dropped. The connectivity events the drop causes are
     * ignored, so the state waits for the user to come back.
     */
    class WifiDisconnected extends State {

        /**
         * The listener must be set before this state is first entered, since the drop goes through
         * it.
         */
        WifiDisconnected() {
            Log.d(LOG_TAG, "The state is now Wi-Fi disconnected");
            // Entering this state always drops the Wi-Fi.
            listener.disconnectWifi();
        }

        @Override
        public void onUserInBackInTheApplication() {
            currentNetworkState = new Reconnecting();
        }

        @Override
        public boolean internetIsUnreachable() {
            return true;
        }
    }

    /**
     * The user is back: the waiting message shows until the Wi-Fi is online. Leaving again before
     * that drops the Wi-Fi again.
     */
    class Reconnecting extends State {

        Reconnecting() {
            Log.d(LOG_TAG, "The state is now reconnecting");
        }

        /**
         * Internet events are ignored here. Only the Wi-Fi coming online ends the wait, and
         * internet is then taken as online again.
         */
        @Override
        public void onVOGOWifiOnline() {
            currentNetworkState = new VOGOWifiOnline();
        }

        @Override
        public void onUserTapedOnHome() {
            currentNetworkState = new WifiDisconnected();
        }

        /**
         * Only this state asks for the waiting message.
         */
        @Override
        public boolean showWaitingMessageOnReconnect() {
            return true;
        }

        @Override
        public boolean internetIsUnreachable() {
            return true;
        }
    }

    /**
     * Events a state does not answer change nothing. Deactivating the feature leaves every state
     * but the initial one.
     */
    abstract class State {

        public void onFeatureActivation() {
        }

        public void onFeatureDeactivation() {
            currentNetworkState = new FeatureDeactivated();
        }

        public void onVOGOWifiOnline() {
        }

        public void onVOGOWifiOffline() {
        }

        public void onInternetOnline() {
        }

        public void onInternetOffline() {
        }

        public void onUserInBackInTheApplication() {
        }

        public void onUserTapedOnHome() {
        }

        /**
         * Both queries default to false, so only the states that override them count internet as
         * unreachable.
         */
        public boolean showWaitingMessageOnReconnect() {
            return false;
        }

        public boolean internetIsUnreachable() {
            return false;
        }
    }

    interface Listener {
        void disconnectWifi();
    }
}
