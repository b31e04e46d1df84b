/*
 * Stores itself in a static field in onCreate, so getInstance returns null before the application
 * is created. The private constructor leaves the Companion field as the only Companion instance.
 */
package com.telranor.sso;

import android.app.Application;

/**
 * The application of the manifest. Keeps the running instance so that code without a Context
 * (AppPreferences) can reach it through AppApplication.Companion.getInstance().
 */
public class AppApplication extends Application {

    public static final Companion Companion = new Companion();

    private static AppApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static final class Companion {

        private Companion() {
        }

        public AppApplication getInstance() {
            return instance;
        }
    }
}
