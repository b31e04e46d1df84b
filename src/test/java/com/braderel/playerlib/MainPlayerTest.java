package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {

    @Test
    public void startWithConfigurationShowsItsChannelsAsThumbnails() throws Exception {
        MainPlayer activity = Launcher.start(new File("stubs/sample-event.json"),
                Collections.singletonMap("CguHidden", "true")).get();
        Launcher.run(Duration.ofSeconds(2));

        assertNotNull(PlayerService.getPlayer());
        String screen = Launcher.describe(activity.getWindow().getDecorView());
        assertEquals(3, screen.split("\\[thumbnail]", -1).length - 1);
        assertEquals(View.GONE, activity.findViewById(R.id.waitingMessageContainerView).getVisibility());
    }
}
