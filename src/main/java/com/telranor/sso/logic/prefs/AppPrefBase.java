package com.telranor.sso.logic.prefs;

/**
 * Base of the application's preference stores.
 */
public abstract class AppPrefBase {
}
