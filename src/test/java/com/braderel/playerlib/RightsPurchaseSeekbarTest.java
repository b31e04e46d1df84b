/*
 * Starts MainPlayer through Launcher with the sample event and checks three things: the
 * secure-window and second-display protection when mirroring is off, a paid channel that stays
 * locked when no billing service answers, and a seek bar bound to the core player through
 * SeekbarTouchHandler. Each test is bracketed by the shared stopRunningPlayer, so no player
 * carries over. Small helpers read the window's secure flag, take the main video view, find a
 * thumbnail by channel id and send synthetic touches.
 */
package com.braderel.playerlib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.SeekbarTouchHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** Viewing rights, the in-app purchase and a seek bar bound to the player, from MainPlayer's start. */
@RunWith(RobolectricTestRunner.class)
public class RightsPurchaseSeekbarTest {
    private static final File SAMPLE = new File("stubs/sample-event.json");

    /**
     * Both annotations run the cleanup before and after every test.
     */
    @Before
    @After
    public void stopRunningPlayer() {
        PushGeofenceRegistrationTest.stopRunningPlayer(RuntimeEnvironment.getApplication());
    }

    @Test
    public void withoutMirroringTheWindowIsSecureAndASecondDisplayHidesTheVideo() throws Exception {
        String sample = new String(Files.readAllBytes(SAMPLE.toPath()), UTF_8);
        File noMirroring = new File("target/no-mirroring-event.json");
        // The replace only changes the copy if the sample spells the flag with exactly this
        // spacing.
        Files.write(noMirroring.toPath(), sample.replace("\"WithMirroring\": true", "\"WithMirroring\": false").getBytes(UTF_8));
        // CguHidden keeps the terms form from covering the player.
        MainPlayer activity = Launcher.start(noMirroring, Collections.singletonMap("CguHidden", "true")).get();
        Launcher.run(Duration.ofSeconds(1));
        assertTrue(isSecure(activity));

        // A second display should raise the privacy dialog and make the main video fully
        // transparent; removing the display reverses both.
        int display = ShadowDisplayManager.addDisplay("w400dp-h300dp");
        PushGeofenceRegistrationTest.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 50);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(privacy.isShowing());
        assertEquals(0f, mainVideo(activity).getAlpha(), 0f);
        ShadowDisplayManager.removeDisplay(display);
        PushGeofenceRegistrationTest.runUntil(() -> !privacy.isShowing(), 50);
        assertFalse(privacy.isShowing());
        assertEquals(1f, mainVideo(activity).getAlpha(), 0f);

        // Mirroring allowed again: the window is no longer secured (and the display checks stop).
        PlayerService.getPlayer().core().setConfiguration(sample);
        Launcher.run(Duration.ofMillis(500));
        assertFalse(isSecure(activity));
    }

    @Test
    public void aPaidChannelsTapFindsNoBillingServiceSoItStaysLocked() throws Exception {
        Map<String, String> extras = new HashMap<>();
        extras.put("CguHidden", "true");
        // payTierId1 marks channel 3 as paid.
        extras.put("payTierId1", "bench_camera");
        MainPlayer activity = Launcher.start(SAMPLE, extras).get();
        Launcher.run(Duration.ofSeconds(1));
        ThumbnailView paid = thumbnail(activity.getWindow().getDecorView(), 3);

        paid.performClick();
        Launcher.run(Duration.ofSeconds(1));
        Player core = PlayerService.getPlayer().core();
        // The tap on the paid channel leaves the player on channel 1, with channel 3 still
        // NotPurchased and no dialog shown.
        assertEquals(1, core.getCurrentChannel().getId());
        for (Channel channel : core.getChannels()) {
            assertEquals(channel.getId() == 3 ? Channel.Status.NotPurchased : Channel.Status.Free, channel.getStatus());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aBoundSeekBarFollowsThePlayerAndItsDragSeeks() throws Exception {
        MainPlayer activity = Launcher.start(SAMPLE, Collections.singletonMap("CguHidden", "true")).get();
        // Twenty seconds of running fills the buffer the seek bar maps onto.
        Launcher.run(Duration.ofSeconds(20));
        Player core = PlayerService.getPlayer().core();
        AppCompatSeekBar seekBar = new AppCompatSeekBar(activity);
        // A max of 1000 makes progress per-mille of the buffer.
        seekBar.setMax(1000);
        activity.addContentView(seekBar, new ViewGroup.LayoutParams(1000, 60));
        new SeekbarTouchHandler(activity, core, seekBar, true);
        Launcher.run(Duration.ofMillis(300));

        // Half the buffer back from live: the thumb follows to the middle.
        core.seek(-core.getTotalDuration() / 2);
        Launcher.run(Duration.ofMillis(300));
        // 500 is the middle, with a tolerance of 30.
        assertEquals(500, seekBar.getProgress(), 30);

        // On the 1000-pixel-wide bar, the press is at x 200 and the drag moves to x 250.
        touch(seekBar, MotionEvent.ACTION_DOWN, 200);
        touch(seekBar, MotionEvent.ACTION_MOVE, 250);
        // Playback pauses while the thumb is held.
        assertEquals(0, core.getSpeed());
        // Position is the buffer start plus the progress fraction of the duration; for example,
        // progress 250 on a 60000 ms buffer gives the start plus 15000. The long cast comes before
        // the multiply to avoid int overflow.
        long expected = core.getBufferMinAbsoluteTimestamp() + (long) core.getTotalDuration() * seekBar.getProgress() / 1000;
        assertEquals(expected, core.getCurrentPosition(), 100);
        assertTrue(seekBar.getProgress() < 300);
        touch(seekBar, MotionEvent.ACTION_UP, 250);
        // Releasing resumes at speed 100.
        assertEquals(100, core.getSpeed());
    }

    private static boolean isSecure(MainPlayer activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private static View mainVideo(MainPlayer activity) {
        ViewGroup grid = activity.findViewById(R.id.mainGridLayout);
        return grid.getChildAt(0);
    }

    /**
     * Searches depth first and returns the first thumbnail for the channel, or null.
     */
    private static ThumbnailView thumbnail(View view, int channelId) {
        if (view instanceof ThumbnailView && ((ThumbnailView) view).getChannel().getId() == channelId) {
            return (ThumbnailView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ThumbnailView found = thumbnail(((ViewGroup) view).getChildAt(i), channelId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // y 30 is the vertical middle of the 60-pixel bar; meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 30, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
