/*
 * Runs MainPlayer on the sample event through Launcher and checks three areas: the hidden
 * statistics view with its locked debug menu, subtitles and documents that the core pushes through
 * its event callback, and what becomes of the player when the screen is left, with and without
 * background reception. PlayerService keeps its player in a static, so endLeftoverPlayer stops it
 * before and after every test. coreSends reaches the core's JNI callback by reflection, then idles
 * the main looper so that the screen shows the event's effect before the asserts run.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braderel.coreplayer.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 12 (debug), 13 (subtitles and documents) and 14 (background), from MainPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DebugDocumentsBackgroundTest.ShadowPdfRendererAbsent.class)
public class DebugDocumentsBackgroundTest {

    /**
     * Robolectric has no PDF renderer (its PdfRenderer reaches native code it lacks), so opening a
     * document fails here as a device's renderer fails on a file it cannot read.
     */
    @Implements(PdfRenderer.class)
    public static class ShadowPdfRendererAbsent {
        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            throw new IOException("no PDF renderer under Robolectric");
        }
    }

    /** Ends the player PlayerService's static singleton keeps from one test to the next. */
    @Before
    @After
    public void endLeftoverPlayer() throws Exception {
        Launcher.stopPlayer();
    }

    /** An event from the native core, through JNILoader's callback, as the core would send it. */
    static void coreSends(int type, JSONObject message) throws Exception {
        // The core keeps its JNI object in a private field named jni; onGenericPlayerEvent(int,
        // String) is looked up on that field's declared type and called with the message as a JSON
        // string, as a native call would pass it.
        Object core = PlayerService.getPlayer().core();
        Field jni = core.getClass().getDeclaredField("jni");
        jni.setAccessible(true);
        Method callback = jni.getType().getMethod("onGenericPlayerEvent", int.class, String.class);
        callback.setAccessible(true);
        callback.invoke(jni.get(core), type, message.toString());
        // Without this idle, work that the callback posts to the main looper would not yet have
        // run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each click is followed by an idle, so the handlers it posts run before the next click.
     */
    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The long press is done with showContextMenu, which must return true; the dialog it opens is
     * then the latest one ShadowDialog recorded.
     */
    private static AlertDialog openDebugMenu(MainPlayer activity) {
        assertTrue(activity.findViewById(R.id.debugTextView).showContextMenu());
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tenQuickTapsShowStatisticsAndTheDebugMenuStaysLockedForAWrongCode() throws Exception {
        // Set to 0 before the start; the test then expects the statistics view to stay gone until
        // ten quick taps.
        ConfigAppUi.m_bDisplayStatistics = 0;
        MainPlayer activity = Launcher.start(new File("stubs/sample-event.json"),
                Collections.singletonMap("CguHidden", "true")).get();
        Launcher.run(Duration.ofSeconds(1));
        TextView statistics = activity.findViewById(R.id.debugTextView);
        View logo = activity.findViewById(R.id.mainLogo);

        // The fragment reads the wall clock: a real pause of more than 350 ms starts the count again.
        tap(logo, 9);
        Thread.sleep(400);
        tap(logo, 1);
        assertEquals(View.GONE, statistics.getVisibility());
        // The single tap after the pause plus these nine make ten quick taps in a row, which is
        // the count that shows the statistics.
        tap(logo, 9);
        assertEquals(View.VISIBLE, statistics.getVisibility());
        // The statistics text begins with the core's state as an int, here the value for
        // Rendering.
        assertTrue(statistics.getText().toString().startsWith("state " + Player.State.toInt(Player.State.Rendering)));

        ListView menu = openDebugMenu(activity).getListView();
        // While locked, the menu offers only its unlock entry.
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals("Unlock debug", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText("not the code");
        // A wrong code leaves the debug options off, so the reopened menu still has a single
        // entry.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ConfigAppUi.bWithDebugOptions);
        assertEquals(1, openDebugMenu(activity).getListView().getAdapter().getCount());
    }

    @Test
    public void coreShowsSubtitlesAnImageAndAPdfInTheDocumentLayout() throws Exception {
        MainPlayer activity = Launcher.start(new File("stubs/sample-event.json"),
                Collections.singletonMap("CguHidden", "true")).get();
        Launcher.run(Duration.ofSeconds(1));
        // The activity's first fragment is the player fragment, whose child fragment manager holds
        // the PDF fragment.
        MainPlayerFragment fragment = (MainPlayerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        View documentLayout = activity.findViewById(R.id.documentLayout);
        ImageView image = activity.findViewById(R.id.documentImage);
        TextView subtitle = activity.findViewById(R.id.subtitle);

        // 0x0000FF is expected back as opaque 0xFFFF0000, so the message's colour is read with red
        // and blue swapped relative to Android's ARGB; display_delay of 3000 ms is why the
        // subtitle is gone after three more seconds.
        coreSends(5, new JSONObject().put("text", "Kick-off").put("color", 0x0000FF).put("size", 4).put("display_delay", 3000));
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals("Kick-off", subtitle.getText().toString());
        assertEquals(0xFFFF0000, subtitle.getCurrentTextColor());
        Launcher.run(Duration.ofSeconds(3));
        assertEquals(View.GONE, subtitle.getVisibility());

        // An 8 by 6 PNG in the app's files directory; the intrinsic width of 8 checked below shows
        // that this file was the one decoded.
        File plan = new File(activity.getFilesDir(), "plan.png");
        try (FileOutputStream out = new FileOutputStream(plan)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        coreSends(14, new JSONObject().put("Filename", plan.getPath()).put("displayAsked", true));
        assertEquals(View.VISIBLE, documentLayout.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(8, image.getDrawable().getIntrinsicWidth());

        // The file holds only a PDF header and an end marker: the shadow renderer throws on any
        // file, and the asserts check the fragment and its filename argument, not any rendered
        // page.
        File rules = new File(activity.getFilesDir(), "rules.pdf");
        try (FileOutputStream out = new FileOutputStream(rules)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }
        coreSends(14, new JSONObject().put("Filename", rules.getPath()).put("displayAsked", true));
        Fragment pdf = fragment.getChildFragmentManager().findFragmentById(R.id.documentLayout);
        assertTrue(pdf instanceof PdfRendererBasicFragment);
        assertEquals(rules.getPath(), pdf.getArguments().getString("filename"));
        // Showing the PDF hides the image that was shown before it.
        assertEquals(View.GONE, image.getVisibility());

        // The next request takes the PDF away; this one hides the document layout.
        coreSends(14, new JSONObject().put("displayAsked", false));
        assertNull(fragment.getChildFragmentManager().findFragmentById(R.id.documentLayout));
        assertEquals(View.GONE, documentLayout.getVisibility());
    }

    @Test
    public void leavingKeepsTheNotificationWhoseStopEndsThePlayer() throws Exception {
        // withBackgroundReception reaches the intent as a boolean; with it, the player outlives
        // the activity's stop.
        Map<String, String> extras = new HashMap<>();
        extras.put("CguHidden", "true");
        extras.put("withBackgroundReception", "true");
        ActivityController<MainPlayer> controller = Launcher.start(new File("stubs/sample-event.json"), extras);
        Launcher.run(Duration.ofSeconds(1));
        PlayerService service = PlayerService.getPlayerService();
        Player core = PlayerService.getPlayer().core();

        // Three seconds after the stop, longer than the two-second return window of the last test,
        // the player still exists and the service is still in the foreground.
        controller.pause().stop();
        Launcher.run(Duration.ofSeconds(3));
        assertNotNull(PlayerService.getPlayer());
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Two actions, Stop then Play; Play and a tap on the notification itself must both reopen
        // MainPlayer on the same file with the background flag.
        assertEquals(2, notification.actions.length);
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals("Play", notification.actions[1].title.toString());
        // Each send starts an activity that getNextStartedActivity takes off the queue, so each
        // pass reads its own intent.
        for (PendingIntent reopen : new PendingIntent[] {notification.actions[1].actionIntent, notification.contentIntent}) {
            reopen.send();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainPlayer.class.getName(), started.getComponent().getClassName());
            assertEquals(Uri.fromFile(new File("stubs/sample-event.json").getAbsoluteFile()), started.getData());
            assertTrue(started.getBooleanExtra("withBackgroundReception", false));
        }

        // Stop clears the static player, ends the foreground, stops the service from within, and
        // leaves the core it held in the Stopped state.
        notification.actions[0].actionIntent.send();
        Launcher.run(Duration.ofMillis(100));
        assertNull(PlayerService.getPlayer());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Player.State.Stopped, core.getState());
    }

    @Test
    public void withoutBackgroundReceptionLeavingEndsThePlayerUnlessTheUserComesBackWithinTwoSeconds() throws Exception {
        ActivityController<MainPlayer> controller = Launcher.start(new File("stubs/sample-event.json"),
                Collections.singletonMap("CguHidden", "true"));
        Launcher.run(Duration.ofSeconds(1));

        // Coming back after one second, inside the two-second window, keeps the player through
        // three more seconds.
        controller.pause().stop();
        Launcher.run(Duration.ofSeconds(1));
        controller.restart().resume();
        Launcher.run(Duration.ofSeconds(3));
        assertNotNull(PlayerService.getPlayer());

        // Leaving without coming back ends the player within three seconds.
        controller.pause().stop();
        Launcher.run(Duration.ofSeconds(3));
        assertNull(PlayerService.getPlayer());
    }
}
