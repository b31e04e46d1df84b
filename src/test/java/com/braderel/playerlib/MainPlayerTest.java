/*
 * Starts MainPlayer on the sample event through Launcher and checks the screen once the player
 * service has handed over its player. It also checks that a project id of 0 in the start extras
 * leaves the stored project in place, both in ConfigAppUi and in the core's JNI object.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {

    @Test
    public void startWithConfigurationShowsItsChannelsAsThumbnails() throws Exception {
        MainPlayer activity = Launcher.start(new File("stubs/sample-event.json"),
                Collections.singletonMap("CguHidden", "true")).get();
        Launcher.run(Duration.ofSeconds(2));

        assertNotNull(PlayerService.getPlayer());
        String screen = Launcher.describe(activity.getWindow().getDecorView());
        // A split limit of -1 keeps trailing empty parts, so the piece count minus one is the
        // marker count: three thumbnails give four pieces.
        assertEquals(3, screen.split("\\[thumbnail]", -1).length - 1);
        assertEquals(View.GONE, activity.findViewById(R.id.waitingMessageContainerView).getVisibility());
    }

    @Test
    public void aStartWithoutAProjectIdKeepsTheStoredProject() throws Exception {
        ConfigAppUi.m_vogoEventsProject = 12;
        // The static project is set before the start and reset in finally, with the player
        // stopped, so later tests begin from 0.
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("CguHidden", "true");
            extras.put("vogoEventsProjectId", "0");
            Launcher.start(new File("stubs/sample-event.json"), extras);

            assertEquals(12, ConfigAppUi.m_vogoEventsProject);
            Object core = PlayerService.getPlayer().core();
            assertEquals(12, (int) ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getField(core, "jni")), "mEventsProject"));
        } finally {
            ConfigAppUi.m_vogoEventsProject = 0;
            Launcher.stopPlayer();
        }
    }
}
