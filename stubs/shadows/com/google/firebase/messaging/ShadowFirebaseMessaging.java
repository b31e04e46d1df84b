/*
 * Stand-in for what issues Firebase's registration tokens: the instance ID service runs in Google
 * Play services, which these machines lack, so Firebase would answer with no token. It is a
 * Robolectric shadow of FirebaseMessaging, registered in src/test/resources/robolectric.properties,
 * with only getToken(): a token made for this install (a random UUID, kept in the application's
 * own storage) and the same one after that, as a completed task. No server is asked.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {

    @Implementation
    protected Task<String> getToken() {
        SharedPreferences install = RuntimeEnvironment.getApplication()
                .getSharedPreferences("registration_token_stand_in", Context.MODE_PRIVATE);
        if (!install.contains("token")) {
            install.edit().putString("token", UUID.randomUUID().toString()).apply();
        }
        // This task never fails, while Firebase's can end in an exception when no token can be
        // fetched.
        return Tasks.forResult(install.getString("token", null));
    }
}
