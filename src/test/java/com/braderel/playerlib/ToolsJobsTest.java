/*
 * Drives MainPlayer through Launcher and checks the effects on the running core and the UI. The
 * effects are the loop limits on the timeline, recording and sharing clips, snapshots, the drawing
 * toolbar and pinch zoom. start() must run before any helper that reads mCore, because the core is
 * taken from the running PlayerService after the clock has advanced. Touch helpers build raw
 * MotionEvents so gestures reach views exactly as fingers would. The shadow of the core's jni
 * object is read by reflection to see what the core was given.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braderel.coreplayer.Player;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8 to 11: loop, record and snapshot, drawing overlay, zoom; run from MainPlayer. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {
    /**
     * This relative path resolves against the working directory the tests run from.
     */
    private static final File SAMPLE = new File("stubs/sample-event.json");

    /**
     * These three are set by start() and reused by every helper; a test that never calls start()
     * leaves mController null.
     */
    private ActivityController<MainPlayer> mController;
    private MainPlayer mActivity;
    private Player mCore;

    /** Leaving the screen: the service stops after its delay. */
    @After
    public void leave() throws Exception {
        if (mController == null) {
            return;
        }
        // Pausing and stopping come before the clock runs, so the delayed service stop happens
        // before the activity is destroyed.
        mController.pause().stop();
        Launcher.run(Duration.ofSeconds(3));
        mController.destroy();
    }

    private void start(File configuration, long seconds) throws Exception {
        // Every launch passes CguHidden as "true". The clock then runs for the requested seconds
        // before the core is read.
        mController = Launcher.start(configuration, Collections.singletonMap("CguHidden", "true"));
        mActivity = mController.get();
        Launcher.run(Duration.ofSeconds(seconds));
        mCore = PlayerService.getPlayer().core();
    }

    private void click(int id) {
        // performClick returns false when the view has no click listener, so a button that does
        // nothing fails here.
        assertTrue(mActivity.findViewById(id).performClick());
    }

    /** The play button toggles, so it is pressed only when the speed is not already the one wanted. */
    private void setPlaying(boolean playing) throws Exception {
        // Example: speed 0 while playing is wanted gives (false) != true, so the button is pressed
        // once. The 200 ms run afterwards lets the change reach the core.
        if ((mCore.getSpeed() != 0) != playing) {
            click(R.id.playButton);
        }
        Launcher.run(Duration.ofMillis(200));
    }

    private static void touch(View view, long downTime, long eventTime, int action, float... xy) {
        // xy holds x,y pairs, one per pointer, and pointer ids run 0 to n-1. Integer division
        // ignores a trailing odd value.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The trailing arguments are meta state, button state, x and y precision of 1, and zero
        // device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A one-finger drag from (x, y) by (dx, dy) in five moves. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        // One drag sends seven events: down at t, moves at t+20 to t+100, and up at t+120. The
        // shape counts in the drawing test rely on this.
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            touch(view, down, down + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5);
        }
        touch(view, down, down + 120, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** The native core's stand-in keeps what it was given; this reads one of its fields. */
    private <T> T coreStandIn(String field) {
        // Reads the core's private jni field, takes its Robolectric shadow and returns the named
        // field. The cast to T is unchecked, so a wrong type fails only where the caller uses it.
        return ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getField(mCore, "jni")), field);
    }

    private MainTextureView mainView() {
        // Only the first view of the grid is used by these tests.
        return ((MultiMainView) mActivity.findViewById(R.id.mainGridLayout)).getMainViewAtIndex(0);
    }

    @Test
    public void loopButtonLoopsAroundThePlayheadItsLimitsDragAndItCancels() throws Exception {
        start(SAMPLE, 30);
        setPlaying(true);
        click(R.id.moreButton);
        click(R.id.loopLinearLayout);
        TimeLineView timeLine = mActivity.findViewById(R.id.timeLineView);
        // The loop limits are read straight from the timeline's public fields. They are set on the
        // first click of the loop entry.
        long start = timeLine.startLoopTimestamps_ms, end = timeLine.endLoopTimestamps_ms;
        assertEquals(2000, end - start); // 2 s before the playhead, the end held at live
        Launcher.run(Duration.ofSeconds(10));
        long position = mCore.getCurrentPosition();
        // After ten seconds of playing, the position must still lie between the limits, so
        // playback wrapped back to the start.
        assertTrue(position >= start && position <= end);

        // Paused, the start limit is dragged 30 px to the left; the end stays
        setPlaying(false);
        // The timeline takes its width when the screen draws it
        timeLine.draw(new Canvas(Bitmap.createBitmap(timeLine.getWidth(), timeLine.getHeight(), Bitmap.Config.ARGB_8888)));
        // The drag begins on the pixel where the start limit is drawn, halfway down the view, and
        // moves 30 px to the left.
        drag(timeLine, timeLine.getTimeToXPosition(start), timeLine.getHeight() / 2f, -30, 0);
        long newStart = timeLine.startLoopTimestamps_ms;
        // At this timeline width, 30 px spans more than three seconds; only that bound is checked.
        assertTrue(newStart < start - 3000);
        assertEquals(end, timeLine.endLoopTimestamps_ms);
        setPlaying(true);
        // The lowest position seen over ten seconds must fall below the old start. This shows
        // playback now wraps to the new one.
        long lowest = Long.MAX_VALUE;
        for (int i = 0; i < 20; i++) {
            Launcher.run(Duration.ofMillis(500));
            position = mCore.getCurrentPosition();
            assertTrue(position >= newStart && position <= end);
            lowest = Math.min(lowest, position);
        }
        assertTrue(lowest < start);

        click(R.id.loopLinearLayout);
        // A sum of zero is how the check sees that both limits were cleared.
        assertEquals(0, timeLine.startLoopTimestamps_ms + timeLine.endLoopTimestamps_ms);
        Launcher.run(Duration.ofSeconds(10));
        // With the loop gone, playback runs past the old end.
        assertTrue(mCore.getCurrentPosition() > end);
    }

    @Test
    public void seekingOutOfTheLoopCancelsIt() throws Exception {
        start(SAMPLE, 30);
        setPlaying(true);
        click(R.id.moreButton);
        click(R.id.loopLinearLayout);
        TimeLineView timeLine = mActivity.findViewById(R.id.timeLineView);
        long end = timeLine.endLoopTimestamps_ms;
        // A non-zero end confirms the loop was set before the seek.
        assertNotEquals(0, end);

        // Seeking back leaves the loop, and both limits are cleared at once.
        click(R.id.seekBackButton);
        assertEquals(0, timeLine.startLoopTimestamps_ms + timeLine.endLoopTimestamps_ms);
        Launcher.run(Duration.ofSeconds(20));
        assertTrue(mCore.getCurrentPosition() > end);
    }

    @Test
    public void recordTwiceSavesTheClipToTheGalleryAndOffersToShareIt() throws Exception {
        // The sample configuration is copied with CanShare true and a ShareHashtag, then written
        // to a temporary file that start() loads.
        JSONObject configuration = new JSONObject(new String(Files.readAllBytes(SAMPLE.toPath()), "UTF-8"));
        configuration.put("CanShare", true).put("ShareHashtag", "#match");
        File shareable = File.createTempFile("event", ".json");
        Files.write(shareable.toPath(), configuration.toString().getBytes("UTF-8"));
        start(shareable, 3);

        click(R.id.moreButton);
        // The first click starts recording and the second, three seconds later, stops it.
        click(R.id.recordLinearLayout);
        assertTrue(mCore.isRecording());
        Launcher.run(Duration.ofSeconds(3));
        click(R.id.recordLinearLayout);
        Launcher.run(Duration.ofMillis(500));
        assertFalse(mCore.isRecording());

        // The chooser wraps an ACTION_SEND intent. Its text is the hashtag and its stream is the
        // clip's MediaStore URI.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("#match", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri clip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor cursor = mActivity.getContentResolver().query(clip, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Saved clips are named vogo- followed by digits and .mp4, and the DATA column points
            // at a real file.
            assertTrue(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)).matches("vogo-\\d+\\.mp4"));
            assertTrue(new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))).isFile());
        }
        // The clip was moved from the app's own Movies folder to the gallery's file
        assertEquals(0, mActivity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).list().length);
    }

    @Test
    public void withoutSharingAClipIsOnlySavedAndTheDrawingToolbarTakesSnapshots() throws Exception {
        start(SAMPLE, 3);
        click(R.id.moreButton);
        click(R.id.recordLinearLayout);
        click(R.id.recordLinearLayout);
        Launcher.run(Duration.ofMillis(500));
        // Without CanShare, no chooser opens and a toast announces the clip instead.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(mActivity.getString(R.string.recordCreated), ShadowToast.getTextOfLatestToast());
        // A clip the core names but that is not there, or none named: nothing is saved or announced
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The video rows are counted before the core events, so the count afterwards shows whether
        // anything was added.
        int saved = mActivity.getContentResolver().query(videos, null, null, null, null).getCount();
        ShadowToast.reset();
        // Core event 11 is sent once with a Filename that does not exist in the files folder and
        // once with no Filename. Neither may raise a toast or add a row.
        DebugDocumentsBackgroundTest.coreSends(11, new JSONObject().put("Filename", new File(mActivity.getFilesDir(), "vogo-1.mp4").getPath()));
        DebugDocumentsBackgroundTest.coreSends(11, new JSONObject());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(saved, mActivity.getContentResolver().query(videos, null, null, null, null).getCount());

        click(R.id.drawingLinearLayout);
        // The snapshot is taken from the drawing toolbar and announced with its own toast.
        click(R.id.drawSnapshotButton);
        assertEquals(mActivity.getString(R.string.snapShotCreated), ShadowToast.getTextOfLatestToast());
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor cursor = mActivity.getContentResolver().query(images, null, null, null, null)) {
            // The newest image is expected as the last row: a PNG named vogo- followed by digits,
            // with a non-empty file.
            assertTrue(cursor.moveToLast());
            assertTrue(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)).matches("vogo-\\d+\\.png"));
            assertTrue(new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))).length() > 0);
        }
    }

    @Test
    public void drawingToolbarChoicesReachTheCoreAndStayStoredAndDrawingOnTheVideoMakesShapes() throws Exception {
        start(SAMPLE, 3);
        setPlaying(true);
        click(R.id.moreButton);
        click(R.id.drawingLinearLayout);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.drawingOverlayToolbarRootLayout).getVisibility());
        assertEquals(0, mCore.getSpeed()); // drawing pauses

        click(R.id.drawShapeRectangleButton);
        // The rectangle button reaches the core as shape 4.
        assertEquals(4, mCore.getDrawOverlaySelShape());
        click(R.id.drawColorSelectButton);
        View colorPicker = mActivity.findViewById(R.id.colorPickerLayout);
        assertEquals(View.VISIBLE, colorPicker.getVisibility());
        // This is the third button in the second row of colours. Its tag holds a colour string
        // that is parsed, then converted to Windows order before it is compared with the core's
        // value.
        View blue = ((ViewGroup) mActivity.findViewById(R.id.secondLinearLayoutButtons)).getChildAt(2);
        assertTrue(blue.performClick());
        assertEquals(View.GONE, colorPicker.getVisibility());
        assertEquals(ToolKitExtended.AndroidToWindowColor(Color.parseColor((String) blue.getTag())), mCore.getDrawOverlayColor());
        click(R.id.drawCircleWidthButton);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.drawingOverlayWidthSelector).getVisibility());
        click(R.id.drawCircleWidth4Button);
        assertEquals(View.GONE, mActivity.findViewById(R.id.drawingOverlayWidthSelector).getVisibility());
        // Width button 4 reaches the core as 18.
        assertEquals(18, mCore.getDrawOverlayDrawWidth());

        // Settings: permanent, then a duration from the slider; the video is not drawn on meanwhile
        click(R.id.toggleDrawingOverlaySettingsButton);
        // Time passes so the settings panel opens before the drag below.
        Launcher.run(Duration.ofMillis(300));
        // The list is read once and is the object the shadow keeps, so later changes show up
        // without reading it again.
        List<double[]> touches = coreStandIn("mDrawnShapes");
        int before = touches.size();
        drag(mainView(), 50, 50, 40, 30);
        // While the settings panel is open, a drag on the video adds nothing.
        assertEquals(before, touches.size());
        View settings = mActivity.findViewById(R.id.drawingOverlaySettingsLayout);
        assertTrue(settings.findViewById(R.id.permanentRadioButton).performClick());
        // The permanent radio button sets the core's permanent canvas.
        assertTrue(mCore.getDrawingOverlayPermanentCanvas());
        SeekBar slider = settings.findViewById(R.id.seekBar);
        // The slider is dragged from a quarter of its width by a tenth of it. Moving it switches
        // the core to a timed canvas with a duration that is a positive multiple of 100.
        drag(slider, slider.getWidth() / 4f, slider.getHeight() / 2f, slider.getWidth() / 10f, 0);
        int duration = mCore.getDrawingOverlayCanvasDuration();
        assertTrue(duration > 0 && duration % 100 == 0);
        assertFalse(mCore.getDrawingOverlayPermanentCanvas());
        // The panel is closed so the next drags draw on the video.
        assertTrue(settings.findViewById(R.id.closeButton).performClick());

        // Two shapes drawn on the video (press, five moves, lift each); delete removes the last; clear the rest
        drag(mainView(), 50, 50, 40, 30);
        drag(mainView(), 150, 60, -20, 50);
        // Each drag adds seven entries, one per event, so two drags add 14. Delete removes the
        // last seven, and clear empties the list.
        assertEquals(before + 14, touches.size());
        click(R.id.drawDelShapeButton);
        assertEquals(before + 7, touches.size());
        click(R.id.drawClearAllButton);
        assertEquals(0, touches.size());

        // Shape, colour and width choices are also kept by LocalStorageManager, so they survive a
        // restart.
        assertEquals(4, LocalStorageManager.getSelectedShape(mActivity));
        assertEquals(mCore.getDrawOverlayColor(), LocalStorageManager.getSelectedColor(mActivity));
        assertEquals(18, LocalStorageManager.getSelectedWidth(mActivity));
        // leave() is called by hand here. The @After call later stops the second launch, since
        // start() replaces mController.
        leave();
        start(SAMPLE, 2); // opened again, the settings show the stored duration
        RadioButton timed = mActivity.findViewById(R.id.durationRadioButton);
        assertTrue(timed.isChecked());
        assertEquals(mActivity.getString(R.string.drawing_timed), timed.getText().toString());
        // The stored duration is shown as the number followed by " ms", and the core gets it again
        // on reopening.
        assertEquals(duration + " ms", ((TextView) mActivity.findViewById(R.id.displayDurationTextView)).getText().toString());
        assertEquals(duration, mCore.getDrawingOverlayCanvasDuration());
    }

    @Test
    public void pinchZoomsAMainViewADragPansItWithoutSeekingAndDoubleTapResets() throws Exception {
        start(SAMPLE, 3);
        setPlaying(false);
        MainTextureView view = mainView();
        // Zoom is kept per rendering id, so this id is used to query the core and read mZooms.
        int rendering = view.getRenderingId();
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // These are the distances between two fingers centred at x=160. The first finger lands at
        // 80 and the second joins 160 px away, then the gap grows by 40 and 24s up to 320.
        float[] gaps = {160, 200, 224, 248, 272, 296, 320};
        touch(view, down, down, MotionEvent.ACTION_DOWN, 160 - gaps[0] / 2, y);
        for (int i = 0; i < gaps.length; i++) {
            // The second finger's down carries pointer index 1 in the action's index bits; later
            // steps are moves of both fingers.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            touch(view, down, down + 10 + 20 * i, action, 160 - gaps[i] / 2, y, 160 + gaps[i] / 2, y);
        }
        // The second finger lifts, again as pointer index 1, then the last finger lifts.
        touch(view, down, down + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, y, 320, y);
        touch(view, down, down + 160, MotionEvent.ACTION_UP, 0, y);
        // The pinch is seen once the fingers have spread by more than twice the touch slop (16 px),
        // at 200 px; from there to 320 px the picture grows 1.6 times.
        assertEquals(320 / 200.0, mCore.getZoom(rendering), 0.001);

        long position = mCore.getCurrentPosition();
        Map<Integer, double[]> zooms = coreStandIn("mZooms");
        // Index 1 and 2 of the array for this rendering are read as the zoom centre's x and y.
        double zoomCentreX = zooms.get(rendering)[1], zoomCentreY = zooms.get(rendering)[2];
        drag(view, 100, y, 60, 0);
        assertNotEquals(zoomCentreX, zooms.get(rendering)[1], 0.001);
        assertEquals("a sideways drag moves the picture sideways only", zoomCentreY, zooms.get(rendering)[2], 0);
        // The player is paused and the drag only pans, so the position must not change.
        assertEquals(position, mCore.getCurrentPosition());

        // Half a second separates the double tap from the drag before it.
        Launcher.run(Duration.ofMillis(500));
        down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, 100, y);
        // There are two taps of 50 ms each, starting 150 ms apart. Together they must bring the
        // zoom back to exactly 1.0.
        touch(view, down, down + 50, MotionEvent.ACTION_UP, 100, y);
        touch(view, down + 150, down + 150, MotionEvent.ACTION_DOWN, 100, y);
        touch(view, down + 150, down + 200, MotionEvent.ACTION_UP, 100, y);
        assertEquals(1.0, mCore.getZoom(rendering), 0);
    }
}
