/*
 * Hosts MainPlayerFragment in a single container and passes it the launching intent's extras, plus
 * the intent itself for the background notification.
 */
package com.braderel.playerlib;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The activity that hosts the player: it shows MainPlayerFragment with its intent's extras as the
 * fragment's arguments. A VIEW intent with a file: URI names the event configuration, which the
 * fragment reads from this activity's intent.
 */
public class MainPlayer extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_player);
        // After a recreation the fragment manager restores the fragment (or the terms form).
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            MainPlayerFragment fragment = new MainPlayerFragment();
            // An intent without extras still gets an empty bundle, so the fragment always has
            // arguments and the key check below never meets null.
            fragment.setArguments(extras != null ? extras : new Bundle());
            // The background notification reopens this activity unless the host hands in its own.
            if (!fragment.getArguments().containsKey("notificationStartPlayerIntent")) {
                fragment.getArguments().putParcelable("notificationStartPlayerIntent", getIntent());
            }
            // The tag lets the fragment be found again through MainPlayerFragment.FRAGMENT_TAG,
            // for example after the fragment manager restores it.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mainPlayerContainer, fragment, MainPlayerFragment.FRAGMENT_TAG)
                    .commit();
        }
    }
}
