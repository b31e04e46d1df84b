/*
 * Keeps one static current state, and each state replaces it with a new instance on a transition.
 * Visual changes go out through PrivacyModeListener. Entering the authorized state unsecures the
 * surface. Entering the denied state secures it and starts a 3-second check that blocks video
 * while more than one display exists and shows it otherwise. Transitions run from unknown to
 * either state, from authorized to denied, and from denied back to authorized, which stops the
 * timer; other callbacks, and onPrivacyFail in every state, do nothing.
 */
package com.braderel.coreplayer;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implement the viewing rights behavior
 * In function of the screen mirroring state, it can
 * secure/Unsecure the surface view and display or not the video
 * The way to change the state is to call the callBack
 * onMirroringDenied/onMirroringAuthorized/onPrivacyFail of the current screenMirroringState
 */

class ViewingRights {
    private static final String LOG_TAG = ViewingRights.class.getSimpleName();
    static PrivacyModeListener listener;
    static RightsState.Mirroring screenMirroringState;


    static class ScreenMirroringStateUnknow extends StateSuperclass implements RightsState.Mirroring{

        ScreenMirroringStateUnknow(Context c, PrivacyModeListener listener) {
            super();
            Log.d(LOG_TAG, "The state is now unknow");
            this.listener = listener;
            this.mContext = c;
        }

        @Override
        public void onMirroringAuthorized() {
            Log.d(LOG_TAG, "State unknow : onMirroringAuthorized");
            listener.showVideo();
            // showVideo runs before the new state's constructor calls unsecureSurface.
            screenMirroringState = new ScreenMirroringAutorized(mContext,listener);
        }

        @Override
        public void onMirroringDenied() {
            Log.d(LOG_TAG, "State unknow : onMirroringDenied");
            // Video is neither shown nor blocked here; the denied state's first timer tick,
            // scheduled with no delay, decides that.
            screenMirroringState = new ScreenMirroringDenied(mContext,listener);

        }

        @Override
        public void onPrivacyFail() {

        }
    }

    static class ScreenMirroringAutorized extends StateSuperclass implements RightsState.Mirroring{

        ScreenMirroringAutorized(Context c,PrivacyModeListener listener) {
            super();
            Log.d(LOG_TAG, "The state is now Autorized");
            this.listener=listener;
            mContext=c;
            listener.unsecureSurface();
        }

        @Override
        public void onMirroringAuthorized() {

        }

        @Override
        public void onMirroringDenied() {
            Log.d(LOG_TAG, "State autorized : onMirroringDenied");
            screenMirroringState = new ScreenMirroringDenied(mContext,listener);
        }

        @Override
        public void onPrivacyFail() {

        }
    }

    static class ScreenMirroringDenied extends StateSuperclass implements RightsState.Mirroring{

        ScreenMirroringDenied(Context c, PrivacyModeListener listener) {
            super();
            Log.d(LOG_TAG, "The state is now Denied");
            mContext=c;
            this.listener = listener;
            listener.secureSurface();
            startTimer();
        }

        /**
         * Runs on the Timer's background thread, so these listener calls arrive off the main
         * thread.
         */
        public void checkScreenMirroring() {
            if (isMirroring(mContext)) {
                listener.blockVideo();
            }else{
                listener.showVideo();
            }
        }
        @Override
        public void onMirroringAuthorized() {
            Log.d(LOG_TAG, "State autorized : on mirror authorized");
            // The timer is stopped before this state is replaced, or the old state would keep
            // ticking after it is dropped.
            stopTimer();
            listener.showVideo();
            screenMirroringState=new ScreenMirroringAutorized(mContext,listener);
        }

        @Override
        public void onTimerTick() {
            Log.d(LOG_TAG, "State denied : onTimerTick");
            checkScreenMirroring();
        }

        @Override
        public void onMirroringDenied() {

        }

        @Override
        public void onPrivacyFail() {

        }
    }

    private static class StateSuperclass{
        Context mContext;
        PrivacyModeListener listener;
        Timer timer;

        private Display[] getDisplays(Context context) {
            return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
        }

        public void onTimerTick() {
        }

        public void startTimer() {
            timer = new Timer();
            // The first tick runs at once, then every 3000 ms at a fixed rate.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // Dispatches to the subclass override; only the denied state overrides it.
                    onTimerTick();
                }
            }, 0, 3000);
        }

        public void stopTimer() {
            timer.cancel();
            timer = null;
        }

        public boolean isMirroring(Context con) {
            // getDisplays includes the built-in display, so a count above one means at least one
            // extra display is attached.
            return getDisplays(con).length > 1;
        }

    }

    /**
     * Implemented by the owner of the video surface; the states call it to toggle secure mode and
     * whether video is visible.
     */
    interface PrivacyModeListener   {
        void showVideo();
        void blockVideo();
        void secureSurface();
        void unsecureSurface();
    }

}
