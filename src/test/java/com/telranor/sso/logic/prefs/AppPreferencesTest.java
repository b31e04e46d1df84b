/*
 * Checks, under Robolectric with the app's own Application, that AppPreferences hands back the
 * organization and user it was given. It then checks that signOutClear drops the user-level values
 * (user, provider type, win prize, local business flag) but keeps the organization and the
 * endpoint ARN. Last, it checks that isLocalDataValid turns false once the stored USER entry holds
 * text that is not JSON.
 */
package com.telranor.sso.logic.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telranor.sdk.model.Organization;
import com.telranor.sdk.model.User;
import com.telranor.sso.AppApplication;
import com.telranor.sso.logic.models.RaffleWinPrize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void storesReadsChecksAndClearsOnSignOut() {
        // Guards the setup: the rest of the test relies on Robolectric having built AppApplication
        // from the manifest, not a plain Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        AppPreferences preferences = AppPreferences.getInstance();

        preferences.setOrganization(new Organization("monaco"));
        preferences.setUser(new User("u42"));
        assertEquals("monaco", preferences.getOrganization().getId());
        assertEquals("u42", preferences.getUser().getId());
        assertTrue(preferences.isLocalDataValid());

        preferences.setProviderType("google");
        preferences.setShowWinPrize(new RaffleWinPrize());
        preferences.setLocalBusinessModEnabled(true);
        preferences.setEndPointArn("arn:endpoint");
        preferences.signOutClear();
        assertNull(preferences.getUser());
        assertNull(preferences.getProviderType());
        assertNull(preferences.getShowWinPrize());
        assertFalse(preferences.isLocalBusinessModEnabled());
        // The organization outlives sign-out, so isLocalDataValid below still holds with no user
        // set.
        assertEquals("monaco", preferences.getOrganization().getId());
        assertEquals("arn:endpoint", preferences.getEndPointArn());
        assertTrue(preferences.isLocalDataValid());

        // Writes straight into the backing preferences file, bypassing the setters; commit is
        // synchronous, so the next check already reads the corrupt entry.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.netcosports.andasmonaco.prefs", Context.MODE_PRIVATE)
                .edit().putString("USER", "not json").commit();
        assertFalse(preferences.isLocalDataValid());
    }
}
