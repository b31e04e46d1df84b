/*
 * Declares the mirroring callbacks a rights state answers: authorized, denied and privacy failure.
 */
package com.braderel.coreplayer;

/**
 * The states of the viewing rights (ViewingRights): each answers the events that change them.
 */
interface RightsState {

    interface Mirroring {
        void onMirroringAuthorized();

        void onMirroringDenied();

        void onPrivacyFail();
    }
}
