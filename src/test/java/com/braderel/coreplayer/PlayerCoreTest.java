/*
 * Drives the core through the Player interface as the app does. Each test gets a fresh player from
 * startCore, feeds it the two-channel CONFIGURATION, and checks both the player's getters and the
 * events its listener receives. Events reach the listener through the main looper, so lastEvent
 * idles the looper before it reads. The three tests cover channel set-up and release, a state
 * change together with a speed change, and marker navigation.
 */
package com.braderel.coreplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The core as the app starts it (RichPlayer: PlayerFactory.create, setUrl), fed an event
 * configuration, with the native core's stand-in behind JNILoader.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerCoreTest {
    /**
     * Two channels, ids 1 and 2, on the local address, both replayable and with an empty FileName;
     * getChannels keeps this order, so index 1 is Paddock.
     */
    private static final String CONFIGURATION = "{\"event_id\":7,\"channels\":["
            + "{\"id\":1,\"Title\":\"Pitch\",\"IP\":\"127.0.0.1\",\"Port\":5001,\"FileName\":\"\",\"CanReplay\":true},"
            + "{\"id\":2,\"Title\":\"Paddock\",\"IP\":\"127.0.0.1\",\"Port\":5002,\"FileName\":\"\",\"CanReplay\":true}]}";

    private Player mPlayer;
    /**
     * Parallel lists: entry i of mEventTypes is the type of entry i of mEvents, and lastEvent
     * depends on that pairing.
     */
    private final List<Player.EventType> mEventTypes = new ArrayList<>();
    private final List<JSONObject> mEvents = new ArrayList<>();

    @Before
    public void startCore() {
        mPlayer = PlayerFactory.create(RuntimeEnvironment.getApplication());
        mPlayer.setUrl("http://127.0.0.1/");
        mPlayer.addEventListener((player, eventType, event) -> {
            mEventTypes.add(eventType);
            mEvents.add(event);
        });
    }

    /**
     * Returns the newest event of that type once queued main-looper work has run; if no such event
     * arrived, lastIndexOf gives -1 and get throws, which fails the test.
     */
    private JSONObject lastEvent(Player.EventType eventType) {
        shadowOf(Looper.getMainLooper()).idle();
        return mEvents.get(mEventTypes.lastIndexOf(eventType));
    }

    @Test
    public void configurationChannelsBecomeTheCoreChannelsUntilRelease() {
        mPlayer.setConfiguration(CONFIGURATION);
        JSONObject channelsChanged = lastEvent(Player.EventType.ChannelsChanged);
        // Both configured channels arrive in a single ChannelsChanged event that lists their ids.
        assertEquals("[1,2]", channelsChanged.optJSONArray("AddedChannels").toString());
        assertEquals(2, mPlayer.getChannels().size());
        assertEquals("Paddock", mPlayer.getChannels().get(1).getTitle());

        assertTrue(mPlayer.setCurrentChannel(mPlayer.getChannels().get(1), Player.GetMainRenderingId(0)));
        assertEquals(2, mPlayer.getCurrentChannel().getId());
        assertEquals(2, lastEvent(Player.EventType.CurrentChannelChanged).optInt(Player.EVENT_CURRENT_CHANNEL));

        mPlayer.release();
        assertTrue(mPlayer.getChannels().isEmpty());
        assertNull(mPlayer.getCurrentChannel());
    }

    @Test
    public void pauseReachesListenersWhileRendering() {
        // Asking for Rendering before any configuration leaves the player Listening; the later
        // configuration is what moves it to Rendering, as the StateChanged event's previous state
        // shows.
        mPlayer.setState(Player.State.Rendering);
        assertEquals(Player.State.Listening, mPlayer.getState());
        mPlayer.setConfiguration(CONFIGURATION);
        mPlayer.setSpeed(0);

        JSONObject stateChanged = lastEvent(Player.EventType.StateChanged);
        assertEquals(Player.State.Rendering, Player.State.fromInt(stateChanged.optInt(Player.EVENT_STATE)));
        assertEquals(Player.State.Listening, Player.State.fromInt(stateChanged.optInt(Player.EVENT_PREVIOUS_STATE)));
        assertEquals(0, lastEvent(Player.EventType.SpeedChanged).optInt(Player.EVENT_SPEED));
        assertEquals(0, mPlayer.getSpeed());
    }

    @Test
    public void nextMarkerMovesThePositionToTheMarker() {
        mPlayer.setConfiguration(CONFIGURATION);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(mPlayer.canAddMarkers());
        mPlayer.nativeAddMarkerSimple();
        long markerPosition = mPlayer.getMarkers().get(0).getPos();
        assertEquals(mPlayer.getLivePosition(), markerPosition);

        // A negative seek moves back from the current position: with the marker at live, the
        // position lands 5000 ms before it and is no longer live.
        mPlayer.seek(-5000L);
        assertEquals(markerPosition - 5000, mPlayer.getCurrentPosition());
        assertFalse(mPlayer.isLive());
        assertTrue(mPlayer.goToNextMarker(true));
        assertEquals(markerPosition, mPlayer.getCurrentPosition());
        // No marker lies after the one just reached, so a second call returns false.
        assertFalse(mPlayer.goToNextMarker(true));
    }
}
