/*
 * Drives the player screen with real clicks, touch streams and drag events on the sample event,
 * then reads the core's speed, position, current channel and markers, and the grid's views, to
 * check the effect. start builds a fresh player for each test and lets the given amount of buffer
 * build up; leaveTheScreen pauses the activity and stops the player afterwards, so no player
 * carries over between tests. The gesture helpers build MotionEvents with explicit times, so the
 * speeds and gaps in the tests come from their arguments. drawFrame is needed before timeline
 * checks because the timeline measures itself while drawing.
 */
package com.braderel.playerlib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Player;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/** Jobs 3 to 7: the player screen's playback, channel, multi-view, timeline and marker controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class PlayerScreenJobsTest {

    private ActivityController<MainPlayer> controller;
    private MainPlayer activity;
    private Player core;

    /** Starts MainPlayer on the sample event, its own player each time, with this much buffer. */
    private void start(Duration buffered, String... extras) throws Exception {
        // Extras come as key, value pairs added after CguHidden=true, which every start gets; an
        // odd count makes extras[i + 1] throw ArrayIndexOutOfBoundsException.
        Map<String, String> map = new HashMap<>();
        map.put("CguHidden", "true");
        for (int i = 0; i < extras.length; i += 2) {
            map.put(extras[i], extras[i + 1]);
        }
        controller = Launcher.start(new File("stubs/sample-event.json"), map);
        activity = controller.get();
        Launcher.run(buffered);
        // The core is read only after the run, because the player exists once PlayerService has
        // handed it over.
        core = PlayerService.getPlayer().core();
    }

    /** A player left running (by this test or an earlier one) is stopped, as the app's stop would. */
    @After
    public void leaveTheScreen() throws Exception {
        controller.pause();
        Launcher.stopPlayer();
    }

    /**
     * How far playback is behind live, in ms: 0 at live, 15000 after one seek back.
     */
    private long desync() {
        return core.getLivePosition() - core.getCurrentPosition();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Draws the screen once, as the display would: views such as the timeline measure in onDraw. */
    private void drawFrame() {
        View root = activity.getWindow().getDecorView();
        // Unlike Launcher.screenshot, this needs a laid-out window, because createBitmap throws on
        // a zero width or height.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Depth-first, so the index order is the tree order; a thumbnail's own children are not
     * searched.
     */
    private List<ThumbnailView> thumbnails(View view, List<ThumbnailView> found) {
        if (view instanceof ThumbnailView) {
            found.add((ThumbnailView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                thumbnails(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private ThumbnailView thumbnail(int index) {
        // The tree is searched again on each call, so a rebuilt thumbnail list is picked up.
        return thumbnails(activity.getWindow().getDecorView(), new ArrayList<>()).get(index);
    }

    /** One finger from (x0, y0) to (x1, y1) in ten moves over that many ms. */
    private static void slide(View view, float x0, float y0, float x1, float y1, long ms) {
        // Move i is i tenths of the way along in both distance and time: with 300 ms, a move every
        // 30 ms, then the up 10 ms after the last move.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms * i / 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms + 10, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void tap(View view, float x, long at) {
        // Down and up at the view's vertical middle, 30 ms apart; two taps 100 ms apart make the
        // double tap used further down.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    /** Two fingers spreading from fromGap to toGap px apart around the view's centre. */
    private static void pinch(View view, float fromGap, float toGap) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        long down = SystemClock.uptimeMillis();
        // Shifting the pointer index into the action marks the down and up as those of the second
        // finger.
        int secondFinger = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | secondFinger};
        for (int step = 0; step <= 12; step++) {
            // Step 0 puts one finger down, step 1 adds the second, steps 2 to 11 move and step 12
            // lifts the second finger; the gap uses min(step - 1, 10) floored at 0, so from 100 to
            // 300, steps 0 and 1 use 100, step 6 uses 100 + 200 * 5 / 10 = 200, and steps 11 and
            // 12 use 300.
            int action = step < 2 ? actions[step] : step < 12 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_POINTER_UP | secondFinger;
            int count = step == 0 ? 1 : 2;
            float gap = fromGap + (toGap - fromGap) * Math.max(0, Math.min(step - 1, 10)) / 10;
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                at[i] = new MotionEvent.PointerCoords();
                // The fingers sit half the gap on either side of the centre, so gap is the
                // distance between them.
                at[i].x = view.getWidth() / 2f + (i == 0 ? -gap : gap) / 2;
                at[i].y = view.getHeight() / 2f;
                at[i].pressure = 1;
                at[i].size = 1;
            }
            // Every event shares one down time, and each step is 20 ms after the last.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** Long-press on the thumbnail, then the system's drag events dropping it on the grid. */
    private void dragOntoGrid(ThumbnailView thumbnailView) throws Exception {
        // Cleared first, so the non-null check after it proves that this long press started a
        // drag.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        assertTrue(thumbnailView.performLongClick());
        Launcher.run(Duration.ofMillis(200));
        assertNotNull("the drag started", ShadowWindowManagerGlobal.getLastDragClipData());
        int[] grid = new int[2];
        activity.findViewById(R.id.mainGridLayout).getLocationInWindow(grid);
        // The four drag events the system would send, all 20 px inside the grid's top-left corner
        // in window coordinates, with the thumbnail as the local state.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            activity.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setLocalState(thumbnailView).setX(grid[0] + 20).setY(grid[1] + 20).build());
        }
        Launcher.run(Duration.ofMillis(500));
    }

    @Test
    public void playbackButtonsPauseSlowSeekAndGoBackToLive() throws Exception {
        // Before PlayerService has handed its player over, play and slow motion do nothing.
        Launcher.stopPlayer();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("stubs/sample-event.json").getAbsoluteFile()))
                .setClass(RuntimeEnvironment.getApplication(), MainPlayer.class).putExtra("CguHidden", true);
        controller = Robolectric.buildActivity(MainPlayer.class, view).setup();
        activity = controller.get();
        // These clicks come before any run, when no player exists yet; the 30 s run after them
        // both delivers the service start and builds up buffer.
        click(R.id.playButton);
        click(R.id.slowMotionButton);
        Launcher.run(Duration.ofSeconds(30));
        core = PlayerService.getPlayer().core();

        // Playback starts playing, so the first play click pauses (speed 0); slow motion from
        // pause gives 40, play during slow motion pauses, and play again gives 100.
        click(R.id.playButton);
        assertEquals(0, core.getSpeed());
        click(R.id.slowMotionButton);
        assertEquals("slow motion from pause", 40, core.getSpeed());
        click(R.id.playButton);
        assertEquals("play in slow motion pauses", 0, core.getSpeed());
        click(R.id.playButton);
        assertEquals(100, core.getSpeed());

        // Each seek is 15 s: two back and one forward leave playback 15000 ms behind live.
        click(R.id.seekBackButton);
        assertEquals(15000, desync());
        click(R.id.seekBackButton);
        click(R.id.seekForwardButton);
        assertEquals(15000, desync());
        Launcher.run(Duration.ofMillis(200));
        // The label changes only after a run, showing the desync as minus minutes and seconds:
        // 15000 ms reads "-00:15".
        assertEquals("-00:15", ((TextView) activity.findViewById(R.id.syncLabel)).getText().toString());

        // A tap on the label's container returns playback to live.
        click(R.id.syncLabelContainer);
        assertEquals(0, desync());
        Launcher.run(Duration.ofMillis(200));
        assertEquals("LIVE", ((TextView) activity.findViewById(R.id.syncLabel)).getText().toString());
    }

    @Test
    public void thumbnailTapChangesChannelAndAPaidOneStartsItsPurchaseButStaysLocked() throws Exception {
        // The start begins on channel 1; thumbnail 1 is channel 2, and thumbnail 2 is a paid
        // channel.
        start(Duration.ofSeconds(2), "payTierId1", "tier_one");
        assertEquals(1, core.getCurrentChannel().getId());

        thumbnail(1).performClick();
        Launcher.run(Duration.ofMillis(200));
        assertEquals(2, core.getCurrentChannel().getId());

        ThumbnailView paid = thumbnail(2);
        paid.performClick();
        Launcher.run(Duration.ofSeconds(1));
        boolean billingAsked = false;
        // The purchase flow is seen through its log: a line starting with onBillingSetupFinished
        // under the billing tag.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("\u26aa\ufe0fInApp")) {
            billingAsked |= log.msg.startsWith("onBillingSetupFinished");
        }
        assertTrue("the purchase flow asked the billing service", billingAsked);
        // The tap on a locked channel keeps channel 2 current and leaves the thumbnail's loading
        // view visible.
        assertEquals(2, core.getCurrentChannel().getId());
        assertEquals(Channel.Status.NotPurchased, thumbnail(2).getChannel().getStatus());
        assertEquals(View.VISIBLE, paid.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void aFileChannelShowsItsIconAndAThumbnailFromLayoutTakesItsChannelAndColours() throws Exception {
        // Only channel index 1 gets a FileName, and the edited event is written to a temporary
        // file, so that channel alone is a file channel.
        JSONObject event = new JSONObject(new String(Files.readAllBytes(new File("stubs/sample-event.json").toPath()), UTF_8));
        event.getJSONArray("channels").getJSONObject(1).put("FileName", "clip.mp4");
        File withFile = File.createTempFile("event", ".json");
        withFile.deleteOnExit();
        Files.write(withFile.toPath(), event.toString().getBytes(UTF_8));
        controller = Launcher.start(withFile, Collections.singletonMap("CguHidden", "true"));
        activity = controller.get();
        Launcher.run(Duration.ofSeconds(1));
        ImageView icon = thumbnail(1).findViewById(R.id.channelImageView);
        assertEquals(R.drawable.icon_file, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Built with the constructor that layouts use, given null attributes, then coloured: the
        // second colour tints the loading spinner with SRC_IN, which the filter comparison checks.
        ThumbnailView fromLayout = new ThumbnailView(activity, (AttributeSet) null);
        fromLayout.setColors(Color.RED, Color.GREEN);
        fromLayout.setChannel(PlayerService.getPlayer().core().getChannels().get(0));
        assertEquals("Main camera", ((TextView) fromLayout.findViewById(R.id.channelTextView)).getText().toString());
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN),
                ((ProgressBar) fromLayout.findViewById(R.id.loadingProgressBar)).getIndeterminateDrawable().getCurrent().getColorFilter());
    }

    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void dragAThumbnailOntoTheGridAddsAViewSwipeUpRemovesItDoubleTapKeepsOne() throws Exception {
        start(Duration.ofSeconds(2));
        MultiMainView grid = activity.findViewById(R.id.mainGridLayout);
        // A long press on the current channel starts no drag and returns false.
        assertFalse("the current channel is not dragged", thumbnail(0).performLongClick());
        // A drag let go off the grid: a later layout of its shadow image starts no drag again.
        assertTrue(thumbnail(1).performLongClick());
        Launcher.run(Duration.ofMillis(200));
        // The drag ends without a drop; once the clip data is cleared, a new layout of shadowImage
        // must start no drag, which the null check shows.
        activity.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        ShadowWindowManagerGlobal.clearLastDragClipData();
        activity.findViewById(R.id.shadowImage).requestLayout();
        Launcher.run(Duration.ofMillis(200));
        assertNull(ShadowWindowManagerGlobal.getLastDragClipData());

        dragOntoGrid(thumbnail(1));
        List<MainTextureView> views = grid.getMainTextureViews();
        assertEquals(2, views.size());
        assertEquals(2, views.get(1).getChannel().getId());
        // In this landscape layout, two views split the grid's width in half.
        assertEquals("two views share one row", grid.getWidth() / 2, views.get(1).getWidth());

        MainTextureView added = views.get(1);
        // A fling whose touch stream lacks its down event is no swipe: nothing is removed.
        long t = SystemClock.uptimeMillis();
        // Only MOVE and UP events reach the touch handler, each 100 px higher than the last, with
        // no DOWN.
        for (int i = 0; i <= 2; i++) {
            added.mPlayerTouchHandler.onTouchEvent(MotionEvent.obtain(t, t + 20 * i, i < 2 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    added.getWidth() / 2f, added.getHeight() - 5 - 100 * i, 0));
        }
        assertEquals(2, grid.getMainTextureViews().size());
        // A real swipe from 5 px above the bottom to 5 px from the top in 60 ms removes the added
        // view and ends multi-view mode.
        slide(added, added.getWidth() / 2f, added.getHeight() - 5, added.getWidth() / 2f, 5, 60);
        Launcher.run(Duration.ofSeconds(1));
        assertEquals(1, grid.getMainTextureViews().size());
        assertFalse(grid.isMultiMainMode());

        dragOntoGrid(thumbnail(1));
        added = grid.getMainTextureViews().get(1);
        // Two taps 100 ms apart at x 20 on the added view keep only that view, so the grid is left
        // with one view showing channel 2.
        long at = SystemClock.uptimeMillis();
        tap(added, 20, at);
        tap(added, 20, at + 100);
        Launcher.run(Duration.ofMillis(500));
        assertEquals(1, grid.getMainTextureViews().size());
        assertEquals(2, grid.getMainTextureViews().get(0).getChannel().getId());
    }

    @Test
    public void draggingTheTimelineOrTheVideoSeeksAndPinchingChangesTheSpan() throws Exception {
        // Sixty seconds of buffer give the timeline a 60 s span, which the 40% figure below
        // depends on.
        start(Duration.ofSeconds(60));
        TimeLineView timeLine = activity.findViewById(R.id.timeLineView);
        // The timeline's width is known only after a draw.
        drawFrame();
        float width = timeLine.getWidth();

        // Dragging left moves toward later time but cannot go past live, so the desync stays 0.
        slide(timeLine, width * 0.6f, 10, width * 0.2f, 10, 300);
        assertEquals("no seek past live", 0, desync());
        // Dragging right by 40% of the width moves back 40% of the span: 0.4 × 60000 = 24000 ms,
        // give or take 200 ms.
        slide(timeLine, width * 0.3f, 10, width * 0.7f, 10, 300);
        assertEquals("40% of the 60 s span back", 24000, desync(), 200);

        // Fingers spreading from 100 to 300 px narrow the span below 60 s.
        pinch(timeLine, 100, 300);
        long span = timeLine.getTotalTime_ms();
        assertTrue(span < 60000);
        // Closing the fingers from wide apart widens the span, by less than the fingers' ratio
        pinch(timeLine, 1000, 200);
        // The fingers close from 1000 to 200 px, a ratio of 5, so the new span must lie strictly
        // between the old span and five times it.
        assertTrue(timeLine.getTotalTime_ms() > span && timeLine.getTotalTime_ms() < span * 5);

        View video = ((MultiMainView) activity.findViewById(R.id.mainGridLayout)).getMainTextureViews().get(0);
        long before = desync();
        // Dragging the video right across 60% of its width over 500 ms must move playback back by
        // more than 300 ms.
        slide(video, video.getWidth() * 0.2f, 50, video.getWidth() * 0.8f, 50, 500);
        assertTrue("dragging right goes back", desync() > before + 300);
    }

    @Test
    public void markersAddedFromTheMorePanelArePreviousAndNextStopsAndTimelineTapTargets() throws Exception {
        start(Duration.ofSeconds(30));
        // The marker control sits in the more panel, which this click opens.
        click(R.id.moreButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moreButtonLayout).getVisibility());

        // Two markers: the first 15 s behind live after a seek back, the second after five more
        // seconds of playback.
        click(R.id.seekBackButton);
        long first = core.getCurrentPosition();
        click(R.id.markerLinearLayout);
        Launcher.run(Duration.ofSeconds(5));
        long second = core.getCurrentPosition();
        click(R.id.markerLinearLayout);
        assertEquals(2, core.getMarkers().size());
        Launcher.run(Duration.ofSeconds(2));
        drawFrame();
        Launcher.run(Duration.ofMillis(200));

        // With markers present, seeking back and forward goes to the previous and next marker
        // instead of 15 s: back from past the second reaches the second, back again reaches the
        // first, and forward returns to the second.
        click(R.id.seekBackButton);
        assertEquals(second, core.getCurrentPosition());
        click(R.id.seekBackButton);
        assertEquals(first, core.getCurrentPosition());
        click(R.id.seekForwardButton);
        assertEquals(second, core.getCurrentPosition());

        // A tap on the timeline within an icon's width of a marker goes to the marker itself.
        TimeLineView timeLine = activity.findViewById(R.id.timeLineView);
        Launcher.run(Duration.ofMillis(100));
        drawFrame();
        // 10 px to the right of the first marker's x lies within an icon's width of it, so
        // playback lands exactly on first rather than on the time under the finger.
        tap(timeLine, timeLine.getTimeToXPosition(first) + 10, SystemClock.uptimeMillis());
        assertEquals(first, core.getCurrentPosition());
    }
}
