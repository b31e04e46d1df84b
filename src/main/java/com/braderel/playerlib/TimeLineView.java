/*
 * Draws a zoomable horizontal timeline whose visible window spans mTotalTime_ms and is centred on
 * mCurrentPosition_ms, and turns touch gestures into seek, zoom and loop-limit requests. Every
 * drawing helper maps times to pixels through getTimeToXPosition, which depends on
 * mBeginPosition_ms and contentWidth, so both must be current before any position is computed.
 * setCurrentPosition keeps mBeginPosition_ms current, and onDraw recomputes contentWidth on every
 * frame. onDraw stacks ticks, the centre line, the current and live ticks, marker icons, match
 * bars and loop brackets, each layer painting over the earlier ones. The range helpers re-read the
 * buffer start, live position and live flag from mPlayer into fields that other helpers and the
 * touch code reuse. onTouchEvent feeds each event to a scale detector and a gesture detector,
 * whose listeners report to an OnTimeLineViewChangeListener; loop limits are only reported, and
 * the view's own copies change only through setStartAndEndLoopTimestamps.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.braderel.coreplayer.Marker;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.ToolKit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Times are absolute milliseconds (the default ticks label them as clock times), tick heights are
 * raw canvas units, and a loop timestamp of 0 means no loop.
 */
public class TimeLineView extends View {


    /**
     * Colour defaults are read from resources by field initialisers, which run after the
     * superclass constructor; init overrides each one that the layout attributes supply, except
     * mMatchSegmentColor, which only setMatchSegmentColor changes.
     */
    private int mTickColor = getResources().getColor(R.color.white);
    private int mLiveTickColor = getResources().getColor(R.color.white);

    private int mMatchSegmentColor = getResources().getColor(R.color.vogoblue);

    private int mCurrentTickColor = getResources().getColor(R.color.white);

    private int mInactiveLineColor = getResources().getColor(R.color.white);
    private int mActiveLineColor = getResources().getColor(R.color.white);

    private int mLoopColor = getResources().getColor(R.color.vogoblue);

    private int mMarkerTickColor = getResources().getColor(R.color.white);

    private float mTimeTextDimension = 0;      // Default

    private TextPaint mTextPaint; // количество времени

    private TextPaint mActiveLinePaint; //вбит, вытащил

    private  TextPaint mLoopPaint;
    private TextPaint mMarkerPaint;

    private TextPaint  mInactiveLinePaint;
    private TextPaint mSmallTickPaint; // обычный тик

    private TextPaint mBigTickPaint; // большой тик с отметкой

    private TextPaint mCurrentTickPaint; //нижний текущий тек

    private TextPaint mMatchSegmentPaint;

    private TextPaint mLiveTickPaint; // live ending stream tik

    /**
     * The window runs from half of this before mCurrentPosition_ms to half after it, so 60000
     * shows 30 s on each side. It is the divisor in getTimePositionRatio, so a value of 0 turns
     * every x position into infinity or NaN.
     */
    private long mTotalTime_ms = 0; // обший разиер временой там (текста) в милисекундах
    private float contentWidth;
    private float contentHeight;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    private static final int INVALID_POINTER_ID = -1;

    private long mCurrentPosition_ms; // текущаяя позиция в милиссекундах
    private float mLastTouchX;  // последнее нажатие
    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Tick classes for the current zoom, finest first; drawTick reads index 0 unconditionally and
     * index 1 when present, so the list needs at least one entry whenever ticks are drawn. init
     * and onTotalTimeChange rebuild it.
     */
    private ArrayList<TimeLineEnums.TickType> tickTypeArray;

    /**
     * setCurrentPosition sets this to mCurrentPosition_ms - mTotalTime_ms / 2; setTotalTime_ms
     * alone does not refresh it, which is why the zoom path calls setCurrentPosition afterwards.
     */
    private long mBeginPosition_ms = 0; // показываемые значение в текущий момент

    private long livePosition_ms = 0; // текузее значение лайва

    /**
     * onScroll measures the drag from this point; it moves to the latest x only after each
     * accepted loop-limit move, so those moves are incremental while seeks are measured from
     * touch-down.
     */
    private float touchBeginPositionX = 0;  // точка от куда начали



    private Typeface mTypeface;
    private OnTimeLineViewChangeListener mOnTimeLineViewChangeListener;
    /**
     * Half-heights measured from the centre line: 28 for the current and live ticks and the loop
     * brackets, 22 for ticks of the second tick class, 16 for all other ticks.
     */
    private final float currentHeight = 28;
    private final float bigHeight = 22;
    private final float smallHeight = 16;
    /**
     * The marker stalk extends this far below the centre line, and the icon bottom is kept this
     * far above it when there is room.
     */
    private float markerTickHeight = 20;

    /**
     * Refreshed from mPlayer by getInactiveAfterPosition, so a read earlier in a frame sees the
     * value from the previous refresh.
     */
    private boolean isLive = false;

    /**
     * Read once by the field initialisers, so padding set later through setPadding does not change
     * these values.
     */
    private final int paddingLeft = getPaddingLeft();
    private final int paddingTop = getPaddingTop();
    private final int paddingRight = getPaddingRight();
    private final int paddingBottom = getPaddingBottom();
    /**
     * Set on ACTION_DOWN when the touch lands near a loop limit; while either is set, drags move
     * loop limits instead of seeking and no tracking callbacks are sent. Both are true when both
     * limits lie inside the hit zone.
     */
    private boolean startTapped = false;
    private boolean endTapped = false;

    /**
     * Sections with absolute start_timestamp/end_timestamp and section-relative
     * start_time/end_time. A non-empty array switches the ticks to section time and adds match
     * bars; both of those paths read mPlayer directly, so a player must be set first.
     */
    private JSONArray mMatchTimeJson;

    long minimumTime_ms = 0;
    /**
     * Snapshot of mCurrentPosition_ms taken at ACTION_DOWN; drag and tap offsets are added to it,
     * so a gesture is measured from where it began and not from the positions it has already
     * produced.
     */
    private long mTouchCurrentPosition_ms;
    TimeLineEnums mTimeLineEnums;
    private boolean mIsTablet = false;

    /**
     * The last bitmap drawn by drawMarkers; onSingleTapUp uses its width as the marker hit
     * tolerance and searches for markers only after one has been drawn.
     */
    private Bitmap markerIconResize;
    private MarkerManager mMarkerManager;
    /**
     * Source of the buffer, live and speed state; when null, markers and loop-handle hits are
     * skipped.
     */
    Player mPlayer;

    long startLoopTimestamps_ms;
    long endLoopTimestamps_ms;

    /**
     * Set by the first onScale call and cleared only on the next ACTION_DOWN, so once a pinch
     * starts onScroll ignores the rest of that gesture.
     */
    private boolean isScaling = false;

    public TimeLineView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Creates the detectors, reads the styled attributes, builds one paint per drawn element and
     * then applies colours and typeface. invalidateTextPaintAndMeasurements has to run last:
     * mTypeface is still null when mTextPaint first receives it, and only that final call applies
     * the chosen font.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        mLastTouchX = 500;
        mGestureDetector = new GestureDetector(context, new SwipeGestureDetector(this));
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        mTimeLineEnums = new TimeLineEnums();

        // With long-press disabled, a finger held in place still gets onScroll and onSingleTapUp
        // instead of the gesture ending as a long press.
        mGestureDetector.setIsLongpressEnabled(false); // немогу понять при каких условиях

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TimeLineView, defStyle, 0);

        mTimeTextDimension = a.getDimension(R.styleable.TimeLineView_timeTextDimension, mTimeTextDimension);
        // The attribute is in seconds; the cast to long before the multiplication keeps large
        // values from overflowing int.
        mTotalTime_ms = (long) a.getInteger(R.styleable.TimeLineView_totalTimeSec, 0) * 1000;
        tickTypeArray = mTimeLineEnums.getTickTypeToDisplay(mTotalTime_ms);
        mTickColor = a.getColor(R.styleable.TimeLineView_tickColor, mTickColor);
        mLiveTickColor = a.getColor(R.styleable.TimeLineView_liveTickColor, mLiveTickColor);


        mCurrentTickColor = a.getColor(R.styleable.TimeLineView_currentTickColor, mCurrentTickColor);
        mInactiveLineColor = a.getColor(R.styleable.TimeLineView_inactiveLineColor, mInactiveLineColor);
        mActiveLineColor = a.getColor(R.styleable.TimeLineView_activeLineColor, mActiveLineColor);
        mLoopColor = a.getColor(R.styleable.TimeLineView_loopColor, mLoopColor);
        mMarkerTickColor = a.getColor(R.styleable.TimeLineView_markerTickColor, mMarkerTickColor);

        a.recycle();

        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(mTypeface);

        mActiveLinePaint = new TextPaint();
        mActiveLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mActiveLinePaint.setTextAlign(Paint.Align.LEFT);

        mLoopPaint = new TextPaint();
        mLoopPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mLoopPaint.setTextAlign(Paint.Align.LEFT);

        mMarkerPaint = new TextPaint();
        mMarkerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setTextAlign(Paint.Align.LEFT);

        mInactiveLinePaint = new TextPaint();
        mInactiveLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mInactiveLinePaint.setTextAlign(Paint.Align.LEFT);

        mSmallTickPaint = new TextPaint();
        mSmallTickPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mSmallTickPaint.setTextAlign(Paint.Align.LEFT);

        mBigTickPaint = new TextPaint();
        mBigTickPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mBigTickPaint.setTextAlign(Paint.Align.LEFT);

        mCurrentTickPaint = new TextPaint();
        mCurrentTickPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mCurrentTickPaint.setTextAlign(Paint.Align.LEFT);
        mMatchSegmentPaint = new TextPaint();
        mMatchSegmentPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mMatchSegmentPaint.setTextAlign(Paint.Align.LEFT);
        mLiveTickPaint = new TextPaint();
        mLiveTickPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mLiveTickPaint.setTextAlign(Paint.Align.LEFT);

        mTypeface = MainPlayerFragment.isVogoscopeFlavor() ?  ResourcesCompat.getFont(getContext(), R.font.app_font) : Typeface.SANS_SERIF;

        // Stroke widths: 1.3 for fine ticks, 1.8 for the centre lines and taller ticks, and 4.6
        // for the loop, live, current, marker and match strokes.
        mSmallTickPaint.setStrokeWidth(1.3f);
        mLoopPaint.setStrokeWidth(4.6f);
        mActiveLinePaint.setStrokeWidth(1.8f);
        mInactiveLinePaint.setStrokeWidth(1.8f);
        mBigTickPaint.setStrokeWidth(1.8f);
        mLiveTickPaint.setStrokeWidth(4.6f);
        mMatchSegmentPaint.setStrokeWidth(4.6f);
        mCurrentTickPaint.setStrokeWidth(4.6f);
        mMarkerPaint.setStrokeWidth(4.6f);

        mIsTablet = isTablet();


        invalidateTextPaintAndMeasurements();
    }

    private boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Copies the colour fields into their paints. A setter that changes a colour field without
     * updating its paint needs this call for the change to show. drawText later overwrites the
     * colour of mTextPaint for each label.
     */
    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(mTimeTextDimension);
        mTextPaint.setColor(mTickColor);
        mTextPaint.setTypeface(mTypeface);

        mSmallTickPaint.setColor(mTickColor);
        mBigTickPaint.setColor(mTickColor);


        mLoopPaint.setColor(mLoopColor);

        mActiveLinePaint.setColor(mActiveLineColor);
        mInactiveLinePaint.setColor(mInactiveLineColor);

        mCurrentTickPaint.setColor(mCurrentTickColor);

        mMarkerPaint.setColor(mMarkerTickColor);

        mLiveTickPaint.setColor(mLiveTickColor);
        mMatchSegmentPaint.setColor(mMatchSegmentColor);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed on every frame from the padding read at construction; every helper below maps
        // x through contentWidth, so this has to come before them.
        contentWidth = getWidth() - paddingLeft - paddingRight;
        contentHeight = getHeight() - paddingTop - paddingBottom;


        //draw ticks
        drawTicks(canvas);


        // draw active line
        drawActiveLine(canvas);

        // draw inactive line
        drawInactiveLine(canvas);


        //current tick and live tick
        drawCurrentLiveTick(canvas);

        //draw markers
        drawMarkers(canvas);

        //draw match segment
        drawBarMatchTime(canvas);

        //draw loop section
        drawLoopLimits(canvas);

    }

    /**
     * Draws a bracket at each loop limit, only when both limits are positive: a vertical bar
     * reaching currentHeight above and below the centre line, with short arms pointing into the
     * loop. With contentWidth 1000 each arm is 1% (10 px) plus one pixel long. The start bracket
     * is skipped once the loop start is at or left of the window's left edge, and the end bracket
     * once the loop end is at or past the right edge.
     */
    private void drawLoopLimits(Canvas canvas) {
        final long halfTotalTime_ms = mTotalTime_ms / 2;
        final long rightEdgeTime_ms = mCurrentPosition_ms + halfTotalTime_ms;

        if (startLoopTimestamps_ms > 0 && endLoopTimestamps_ms > 0) {
            float padding = contentWidth * 0.01f;

            float firstPos = getTimeToXPosition(startLoopTimestamps_ms);
            float lastPos = getTimeToXPosition(endLoopTimestamps_ms);

            if (mBeginPosition_ms < startLoopTimestamps_ms) {
                canvas.drawLine(firstPos - 1, contentHeight / 2 + currentHeight, firstPos + padding, contentHeight / 2 + currentHeight, mLoopPaint);
                canvas.drawLine(firstPos - 1, contentHeight / 2 - currentHeight, firstPos + padding, contentHeight / 2 - currentHeight, mLoopPaint);
                canvas.drawLine(firstPos, contentHeight / 2 + currentHeight, firstPos, contentHeight / 2 - currentHeight, mLoopPaint);
            }
            if (rightEdgeTime_ms > endLoopTimestamps_ms) {
                canvas.drawLine(lastPos, contentHeight / 2 + currentHeight, lastPos - padding - 1, contentHeight / 2 + currentHeight, mLoopPaint);
                canvas.drawLine(lastPos, contentHeight / 2 - currentHeight, lastPos - padding - 1, contentHeight / 2 - currentHeight, mLoopPaint);
                canvas.drawLine(lastPos, contentHeight / 2 + currentHeight, lastPos, contentHeight / 2 - currentHeight, mLoopPaint);
            }
        }
    }

    /**
     * For each marker the manager first updates its visibility bookkeeping. The marker is drawn
     * only if it is not deleted, comes after the buffer start, lies strictly inside the visible
     * window and is not past the live position. mMarkerManager must be set whenever mPlayer is.
     */
    private void drawMarkers(Canvas canvas) {
        if (mPlayer != null) {
            final long minTime_ms = mPlayer.getBufferMinAbsoluteTimestamp();
            int totalDuration = mPlayer.getTotalDuration();
            final long livePostion = mPlayer.getLivePosition();
            for (Marker marker : mMarkerManager.getMarkers()) {
                mMarkerManager.updateMarkersVisibleArray(marker, minTime_ms, totalDuration);
                if (!marker.isDeleted() && marker.getPos() > minTime_ms && marker.getPos() > mBeginPosition_ms && marker.getPos() < mBeginPosition_ms + mTotalTime_ms && marker.getPos() <= livePostion) {
                    float xMarkerPos = getTimeToXPosition(marker.getPos());
                    markerIconResize = mMarkerManager.getBitmap(marker);
                    // Places the icon markerTickHeight above the centre line, clamped to the top.
                    // With contentHeight 100 and a 24 px icon, topY = max(0, 50 - 44) = 6, the
                    // icon spans 6..30 and the stalk runs from 70 up to 30; a 40 px icon gets topY
                    // 0.
                    float topY = Math.max(0, contentHeight / 2 - (markerIconResize.getHeight() + markerTickHeight));
                    canvas.drawLine(xMarkerPos, contentHeight / 2 + markerTickHeight, xMarkerPos, topY + markerIconResize.getHeight(), mMarkerPaint);
                    canvas.drawBitmap(markerIconResize, (float) (xMarkerPos - (markerIconResize.getWidth() / 2.0)), topY, mMarkerPaint);
                }

            }
        }
    }

    /**
     * Draws the unavailable parts of the centre line, from the left padding to the first playable
     * x and from the last playable x to contentWidth. onDraw runs drawActiveLine before this, so
     * these segments lie on top of it.
     */
    private void drawInactiveLine(Canvas canvas) {
        float startInactivePosition = getInactiveBeforePosition();
        float endInactivePosition = getInactiveAfterPosition();
        canvas.drawLine(paddingLeft, contentHeight / 2, Math.abs(startInactivePosition), contentHeight / 2, mInactiveLinePaint);
        canvas.drawLine(endInactivePosition, contentHeight / 2, contentWidth, contentHeight / 2, mInactiveLinePaint);

    }

    /**
     * Spans the playable range, from the buffer or loop start to the current or live edge or the
     * loop end; the x values can fall outside the view.
     */
    private void drawActiveLine(Canvas canvas) {
        float activePositionLeft = getInactiveBeforePosition();
        float activePositionRight = getInactiveAfterPosition();
        canvas.drawLine(activePositionLeft, contentHeight / 2, activePositionRight, contentHeight / 2, mActiveLinePaint);
    }

    /**
     * Draws a thick bar over the part of each match section that is both visible and playable:
     * from the later of window start and buffer start, to the earliest of window end and either
     * the current position (when live) or the live position.
     */
    private void drawBarMatchTime(Canvas canvas) {
        if (mMatchTimeJson != null && mMatchTimeJson.length() > 0) {
            final long halfTotalTime_ms = mTotalTime_ms / 2;
            long minTimeDisplayed = Math.max(mCurrentPosition_ms - halfTotalTime_ms, mPlayer.getBufferMinAbsoluteTimestamp());
            boolean isLive = mPlayer.isLive();

            long maxTimeDisplayed = Math.min(mCurrentPosition_ms + halfTotalTime_ms, isLive ? mCurrentPosition_ms : mPlayer.getLivePosition());
            for (int i = 0; i < mMatchTimeJson.length(); i++) {
                try {
                    JSONObject section = mMatchTimeJson.getJSONObject(i);
                    // Missing keys make a section start at 0 and end at the right limit of the
                    // displayed range, and a start of exactly -1 skips the section. drawMatchTicks
                    // instead skips any section that has no start_timestamp.
                    final long start_timestamp = section.has("start_timestamp") ? section.getLong("start_timestamp") : 0;
                    final long end_timestamp = section.has("end_timestamp") ? section.getLong("end_timestamp") : maxTimeDisplayed;
                    // check visibility
                    if (start_timestamp == -1
                            || start_timestamp >= maxTimeDisplayed
                            || end_timestamp <= minTimeDisplayed) continue;

                    // Both visible ends are widened to whole seconds so the bar meets the second
                    // ticks, then clamped to the displayed range. Start 12345 with a minimum of
                    // 10000 gives 12000; end 18200 with a maximum of 30000 gives 19000. An end
                    // that defaulted to maxTimeDisplayed is kept as it is.
                    long start_timestamp_visible = Math.max((start_timestamp / 1000) * 1000, minTimeDisplayed);
                    long end_timestamp_visible = (end_timestamp != maxTimeDisplayed)
                            ? (long) Math.min(1000 * Math.ceil(end_timestamp * 1.0 / 1000), maxTimeDisplayed)
                            : end_timestamp;

                    float startXPosition = getTimeToXPosition(start_timestamp_visible);
                    float endXPosition = getTimeToXPosition(end_timestamp_visible);
                    canvas.drawLine(startXPosition, contentHeight / 2, endXPosition, contentHeight / 2, mMatchSegmentPaint);


                } catch (Exception e) { continue; }
            }
        }
    }

    private void drawTicks(Canvas canvas) {
        if (mMatchTimeJson != null && mMatchTimeJson.length() > 0) {
            drawMatchTicks(canvas);
        } else {
            drawDefaultTicks(canvas);
        }
    }

    /**
     * Draws ticks labelled in section-relative time. For each visible section it works out the
     * section time at the visible start and end, steps through whole seconds of section time, and
     * maps each one back to an absolute time to place it. A JSON error skips the section; a
     * failure while drawing ends that section's ticks.
     */
    private void drawMatchTicks(Canvas canvas) {


        // Имитируем отображение тиков со стриминга
        // start_time и end_time - в мс в сторону увеличения и уменьшения, соответственно
        // start_timestamp - absolute unix epoch TS в мс. overlay-section начинается отсюда
        // end_timestamp - такой же абсолютный end-of-time в мс. overlay-section заканчивается тут.

        final long halfTotalTime_ms = mTotalTime_ms / 2;

        // Window start floored to a whole second by integer division, which truncates toward zero.
        final long leftLineVisibleValue = (mCurrentPosition_ms - halfTotalTime_ms) / 1000 * 1000;

        boolean isLive = mPlayer.isLive();
        long maxTimeDisplayed = Math.min(mCurrentPosition_ms + halfTotalTime_ms, isLive ? mCurrentPosition_ms : mPlayer.getLivePosition());

        for (int i = 0; i < mMatchTimeJson.length(); i++) {
            try {
                JSONObject section = mMatchTimeJson.getJSONObject(i);
                // The -1 default makes a section without a start skip below; a missing end runs
                // the section up to maxTimeDisplayed.
                final long start_timestamp = section.has("start_timestamp") ? section.getLong("start_timestamp") : -1;

                final long end_timestamp = section.has("end_timestamp") ? section.getLong("end_timestamp") : maxTimeDisplayed;

                // check visibility
                if (start_timestamp == -1
                        || start_timestamp > maxTimeDisplayed
                        || end_timestamp < leftLineVisibleValue) continue;

                long start_timestamp_visible = Math.max(start_timestamp, leftLineVisibleValue);
                long end_timestamp_visible = Math.min(end_timestamp, maxTimeDisplayed);

                // An end_time of 0 selects the branch below that takes the end from the visible
                // length.
                final long start_time = section.has("start_time") ? section.getLong("start_time") : 0;
                final long end_time = section.has("end_time") ? section.getLong("end_time") : 0;

                // calculate timestamps with new time range
                final long newStartTime = start_timestamp_visible - start_timestamp + start_time;
                // With start_timestamp 1000000, start_time 0 and the section clamped to
                // 1005000..1020000, newStartTime is 5000, and with end_time 0 newEndTime is 5000 +
                // 15000 = 20000, which gives ticks at section times 5000 to 19000.
                final long newEndTime;

                if (end_time == 0) {
                    // no end time: take normal time interval
                    newEndTime = newStartTime + (end_timestamp_visible - start_timestamp_visible);
                } else {
                    // End_time plus the part of the section cut off on the right: end_timestamp
                    // 1060000, visible end 1030000 and end_time 90000 give 120000.
                    newEndTime = end_timestamp - end_timestamp_visible + end_time;
                }

                // Playable-range limits, computed once per section, decide which ticks get the
                // active colour.
                float min = getInactiveBeforePosition();
                float max = getInactiveAfterPosition();
                // Steps whole seconds of section time (sectionTime_ms), which drives labels and tick
                // classes. absoluteTime_ms is the matching absolute time used for the x position.
                for (long sectionTime_ms = newStartTime / 1000 * 1000; sectionTime_ms < newEndTime; sectionTime_ms += 1000) {
                    // Section time back to absolute time: with start_timestamp 1000000 and
                    // start_time 0, section time 7000 is drawn at 1007000.
                    long absoluteTime_ms = start_timestamp + sectionTime_ms - start_time;
                    try {
                        drawTick(canvas, sectionTime_ms, absoluteTime_ms, true, min, max);
                    } catch (Exception e) {
                        break;
                    }
                }
            } catch (Exception e) { continue; }
        }
    }

    /**
     * Draws ticks at absolute times from the window start, floored to a second, up to the right
     * limit, and labels them as clock times. With no player and no live state the right limit is
     * min(window end, 0), so no positive time gets a tick.
     */
    private void drawDefaultTicks (Canvas canvas) {
        final long halfTotalTime_ms = mTotalTime_ms/2;
        final long firstVisibleValue = (mCurrentPosition_ms - halfTotalTime_ms) / 1000 * 1000;

        // isLive holds the value from the previous getInactiveAfterPosition call, because this
        // frame's refresh happens a few lines below.
        final long lastVisibleValue = Math.min(mCurrentPosition_ms + halfTotalTime_ms, isLive ? mCurrentPosition_ms : mPlayer!=null?mPlayer.getLivePosition() : 0);

        // ticks every 10 seconds unless the finest tick type is seconds
        final boolean skipTenSeconds = tickTypeArray != null
                && tickTypeArray.size() > 0
                && tickTypeArray.get(0) != TimeLineEnums.TickType.sec;

        float min = getInactiveBeforePosition();
        float max = getInactiveAfterPosition();
        // Steps by one second until a multiple of ten seconds is reached, then by ten seconds
        // while skipTenSeconds is set: from 12000 it visits 12000, 13000, ... 20000, then 30000,
        // 40000.
        for (long i = firstVisibleValue; i <= lastVisibleValue; ) {

            drawTick(canvas, i, i, false, min, max);

            if (i % 10000 == 0 && skipTenSeconds) {

                i += 10000;
            } else {
                i += 1000;
            }
        }
    }

    /**
     * Classifies a tick by what its time divides by: the finest class's label in seconds gives a
     * small tick, the second class's label a taller one, and getTickTypeDrawValue seconds a label.
     * With labels 1 and 10 and a draw value of 30, each second gets a 16-high tick, each 10 s a
     * 22-high one, and each 30 s also a label. Times that match neither class draw nothing, and a
     * label appears only with a drawn tick.
     */
    private void drawTick(Canvas canvas, long time, long absoluteTime, boolean isVod, float min, float max) {
        final TimeLineEnums.TickType finestTickType;
        boolean isBigTick = false, isBiggerTick = false;
        finestTickType = tickTypeArray.get(0);


        if (tickTypeArray.size() > 1) {
            isBiggerTick = (time) % (tickTypeArray.get(1).label * 1000L) == 0;
            isBigTick = ((time) % (mTimeLineEnums.getTickTypeDrawValue() * 1000L)) == 0;
        }
        boolean isSmallTick = (time) % (finestTickType.label * 1000L) == 0;



        float tickHeight = isBiggerTick ? bigHeight : smallHeight;
        float x = getTimeToXPosition(absoluteTime);
        // Active only strictly between the playable-range limits; outside them the tick and its
        // label use the inactive colour.
        boolean active = x < max && x > min;


        if (isBiggerTick || isSmallTick) {
            if (isBigTick) {
                String timeText;
                if (isVod) {
                    timeText = ToolKit.durationMsToString(time);
                } else {
                    timeText = ToolKit.timeSinceEpochToString(time);
                }

                // The label is centred on the tick, with its baseline on the bottom edge of the
                // content area.
                drawText(canvas, contentHeight, timeText, x, contentHeight / 2 + tickHeight, x, contentHeight / 2, active);
            }

            canvas.drawLine(x, contentHeight/2 + tickHeight, x, contentHeight/2 - tickHeight, !active ? mInactiveLinePaint : isBiggerTick ? mBigTickPaint : mSmallTickPaint);
        }
    }

    /**
     * When live, a single live-coloured tick is drawn at the current position; otherwise the
     * current tick and a separate live-edge tick are drawn, using the values cached earlier in the
     * frame by getInactiveAfterPosition.
     */
    private void drawCurrentLiveTick(Canvas canvas) {
        float nCurrentTick = getTimeToXPosition(mCurrentPosition_ms);
        float nLiveTick = getTimeToXPosition(isLive ? mCurrentPosition_ms : livePosition_ms);
        if (isLive){
            canvas.drawLine(nCurrentTick, contentHeight/2 + currentHeight, nCurrentTick, contentHeight/2 - currentHeight, mLiveTickPaint);
        } else {
            canvas.drawLine(nCurrentTick, contentHeight/2 + currentHeight, nCurrentTick, contentHeight/2 - currentHeight, mCurrentTickPaint);
            canvas.drawLine(nLiveTick, contentHeight/2 + currentHeight, nLiveTick, contentHeight/2 - currentHeight, mLiveTickPaint);

        }
    }

    /**
     * Must be set whenever mPlayer is, because drawMarkers and onSingleTapUp use it directly.
     */
    public void setMarkerManager(MarkerManager markerManager) {
        this.mMarkerManager = markerManager;
    }

    /**
     * The next redraw switches ticks and bars to section mode for a non-empty array; this setter
     * does not request a redraw.
     */
    public void setMatchTimeJson(JSONArray mMatchTimeJson) {
        this.mMatchTimeJson = mMatchTimeJson;
    }

    public void setLoopColor(int mLoopColor) {
        this.mLoopColor = mLoopColor;
        mLoopPaint.setColor(mLoopColor);
    }

    public void setMatchSegmentColor(int mMatchSegmentColor) {
        this.mMatchSegmentColor = mMatchSegmentColor;
        mMatchSegmentPaint.setColor(mMatchSegmentColor);
    }


    /**
     * Clamps into the loop when both limits are non-zero, recentres the window and requests a
     * redraw. With loop 10000..20000 and a 60000 window, a request for 25000 becomes 20000, and
     * the left edge becomes -10000.
     */
    public void setCurrentPosition(long currentPosition_ms) {
        if(startLoopTimestamps_ms!=0 && endLoopTimestamps_ms!=0){
            mCurrentPosition_ms = Math.min(Math.max(currentPosition_ms, startLoopTimestamps_ms), endLoopTimestamps_ms);
        } else {
            mCurrentPosition_ms = currentPosition_ms;
        }
        mBeginPosition_ms = mCurrentPosition_ms - mTotalTime_ms / 2;
        invalidate();
    }

    /**
     * Returns the x of the first playable time, which is the buffer start raised to the loop start
     * when a loop is set. When that time is at or before the left edge it returns 0 instead of a
     * negative x. It also refreshes minimumTime_ms.
     */
    private float getInactiveBeforePosition() {
        if(mPlayer != null) {
            minimumTime_ms = mPlayer.getBufferMinAbsoluteTimestamp();
        }
        long minAvailableTime = minimumTime_ms;
        if (startLoopTimestamps_ms != 0) {
            minAvailableTime = Math.max(minAvailableTime, startLoopTimestamps_ms);
        }
        float minAvailableTimePosition = getTimeToXPosition(minAvailableTime);
        if (minAvailableTime <= mBeginPosition_ms) {
            minAvailableTimePosition = 0;
        }
        return minAvailableTimePosition;
    }

    /**
     * Returns the x of the last playable time: the current position when live, otherwise the live
     * position, lowered to the loop end if one is set. It refreshes livePosition_ms and isLive,
     * which drawCurrentLiveTick reads later in the frame.
     */
    private float getInactiveAfterPosition() {
        if(mPlayer != null) {
            livePosition_ms = mPlayer.getLivePosition();
            isLive = mPlayer.isLive();
        }
        long maxAvailableTime = (isLive ? mCurrentPosition_ms : livePosition_ms);
        if (endLoopTimestamps_ms != 0) maxAvailableTime = Math.min(maxAvailableTime, endLoopTimestamps_ms);
        return getTimeToXPosition(maxAvailableTime);
    }

    /**
     * Zoom entry point; unlike setTotalTime_ms it also picks the tick classes for the new length.
     * Callers still need setCurrentPosition to move mBeginPosition_ms to the new half-width.
     */
    public  void onTotalTimeChange(long time_ms){
        setTotalTime_ms(time_ms);
        tickTypeArray = mTimeLineEnums.getTickTypeToDisplay(time_ms);
    }

    public void setTotalTime_ms(long time_ms) {
        mTotalTime_ms = time_ms;
        invalidate();
    }

    public long getTotalTime_ms() {
        return mTotalTime_ms;
    }

    /**
     * % небходимого времени на времном промежутке
     * @param time
     * @return
     */
    public float getTimePositionRatio(long time) {
        // Left edge 100000, window 60000 and time 130000 give 0.5; times outside the window give
        // values below 0 or above 1.
        return  (float) (time - mBeginPosition_ms) / (float) mTotalTime_ms;
    }

    /**
     * Получаем необходимую позицию на канвасе в % necessaryTime/mTotalTime_ms
     * @param time показываемое время в милисекундах
     * @return posx позиция в пикслеях возвращиаемое на коневасе
     */
    public float getTimeToXPosition(long time) {
        // With width 1000 and padding 16, a ratio of 0.5 maps to x = 516.
        return contentWidth * getTimePositionRatio(time) + paddingLeft;
    }

    /**
     * Time position on timeline
     * @param positionX offset as a fraction of the content width
     * @return long time position in ms.
     */
    private long getTimeAtPosition(float positionX) {
        // Window 60000, fraction 0.25 and a gesture start of 500000 give 515000. The result is
        // clamped to the range from buffer start to live position; if the buffer start were past
        // the live position, the live position would win.
        long  touchDuration_ms = (long)((float)mTotalTime_ms * positionX);// relativly to touch event
        long approximatePosition = mTouchCurrentPosition_ms + touchDuration_ms;
        if (mPlayer != null) {
            minimumTime_ms = mPlayer.getBufferMinAbsoluteTimestamp();
            livePosition_ms = mPlayer.getLivePosition();
        }
        return Math.min(Math.max(approximatePosition, minimumTime_ms),livePosition_ms);
    }

    /**
     * The same scaling from width fraction to time, without an origin or clamping, used for
     * relative loop-limit moves.
     */
    private long getDurationFromMoveMs (float positionX) {
        return (long)(mTotalTime_ms * positionX);// relativly to touch event
    }

    /**
     * Sets the shared text paint's colour for each label, then draws the text centred on xPosBegin
     * (the paint is centre-aligned) at baselineY.
     */
    private void drawText(Canvas canvas, float baselineY, String text, float xPosBegin, float yPosBegin, float xPos, float yPos, boolean active) {
        mTextPaint.setColor(active ? mActiveLineColor : mInactiveLineColor);
        canvas.drawText(text, xPosBegin, baselineY, mTextPaint);
    }

    /**
     * Both detectors see every event before the switch, and their results are OR-ed with the
     * default handling. The switch only records gesture state: the touch origin, loop-handle hits,
     * the position snapshot and the tracking callbacks.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = mScaleDetector.onTouchEvent(event);
        result |= mGestureDetector.onTouchEvent(event);
        result |= super.onTouchEvent(event);
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mLastTouchX = event.getX();
                Log.d("onTouchEvent","ACTION_DOWN" + mLastTouchX);
                touchBeginPositionX = mLastTouchX;
                // Both hit tests use the same point, so a narrow loop can mark both limits;
                // onScroll then treats the drag as a start drag until the limits cross.
                startTapped = isStartOrEndLoopTapped(touchBeginPositionX, true);
                endTapped = isStartOrEndLoopTapped(touchBeginPositionX, false);
                mActivePointerId = event.getPointerId(0);
                isScaling = false;
                mTouchCurrentPosition_ms = mCurrentPosition_ms;

                // Tracking start and stop are sent only for seek gestures, never for loop-limit
                // drags.
                if (mOnTimeLineViewChangeListener != null && !startTapped && !endTapped) {
                    mOnTimeLineViewChangeListener.onStartTrackingTouch(this);
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = INVALID_POINTER_ID;
                mLastTouchX = event.getX();
                if (mOnTimeLineViewChangeListener != null && !startTapped && !endTapped) mOnTimeLineViewChangeListener.onStopTrackingTouch(this);
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                if (mOnTimeLineViewChangeListener != null && !startTapped && !endTapped) mOnTimeLineViewChangeListener.onStopTrackingTouch(this);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Takes the index of the pointer that lifted; if it was the tracked pointer,
                // tracking moves to the other of the first two pointers.
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        return result;
    }

    public void setOnTimeLineViewChangeListener(OnTimeLineViewChangeListener mOnTimeLineViewChangeListener) {
        this.mOnTimeLineViewChangeListener = mOnTimeLineViewChangeListener;
    }

    /**
     * Handles pinches: with a loop set it resizes the loop evenly around its centre, otherwise it
     * zooms the window. Both use the state captured in onScaleBegin and the cumulative factor, so
     * each step is computed from the start of the gesture rather than from the previous step.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float scaleFactor = 1.f;

        private long beginTotalTime_ms;
        private long beginLoopDuration_ms;
        TimeLineView mTimeLineView;
        private long oldEndLoopTimestamps_ms;
        private long oldStartLoopTimestamps_ms;

        public ScaleListener(TimeLineView timelineView){
            this.mTimeLineView = timelineView;
        }


        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleFactor = 1;
            // Only the snapshot for the current mode is taken; the other fields keep their values
            // from earlier gestures.
            if (startLoopTimestamps_ms > 0 && endLoopTimestamps_ms > 0) {
                beginLoopDuration_ms = endLoopTimestamps_ms - startLoopTimestamps_ms;
                oldEndLoopTimestamps_ms = endLoopTimestamps_ms;
                oldStartLoopTimestamps_ms = startLoopTimestamps_ms;
            }  else {
                beginTotalTime_ms = mTotalTime_ms;
            }

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            super.onScale(detector);
            // Scale steps are multiplied: two steps of 1.1 give 1.21, and closing fingers keep the
            // factor above 0. The factor restarts at 1 on every onScaleBegin.
            scaleFactor *= detector.getScaleFactor();

            isScaling = true;
            if (startLoopTimestamps_ms > 0 && endLoopTimestamps_ms > 0) {
                // Spreading the fingers lengthens the loop. With loop 10000..20000 and factor 1.2
                // the duration is 12000, the shift 1000 and the new limits 9000..21000, reported
                // with a half-duration of 6000.
                long newLoopDuration_ms = (long) (beginLoopDuration_ms * scaleFactor);
                long boundShift_ms = (newLoopDuration_ms - beginLoopDuration_ms)/2;
                long newStartMS = oldStartLoopTimestamps_ms - boundShift_ms;
                long newEndMS = oldEndLoopTimestamps_ms + boundShift_ms;

                if (mOnTimeLineViewChangeListener !=null) {
                    // Reported twice with the same new bounds, first flagged as the start and then
                    // as the end.
                    mOnTimeLineViewChangeListener.onMoveLoopLimits(Math.abs(newLoopDuration_ms/2), true, newStartMS, newEndMS);

                    mOnTimeLineViewChangeListener.onMoveLoopLimits(Math.abs(newLoopDuration_ms/2), false, newStartMS, newEndMS);
                }

            } else {
                // Here spreading the fingers shrinks the window: 60000 / 1.5 = 40000.
                // setCurrentPosition with the unchanged position then recentres mBeginPosition_ms
                // for the new width and redraws.
                long newTotalTime_ms = (long) (beginTotalTime_ms / scaleFactor );
                onTotalTimeChange(newTotalTime_ms);
                mTimeLineView.setCurrentPosition(mCurrentPosition_ms);
            }


            return true;
        }
    }

    /**
     * Turns drags into seeks or loop-limit moves and taps into seeks; onDown returns true so the
     * detector keeps delivering the rest of the gesture.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        TimeLineView mTimeLineView;
        public  SwipeGestureDetector(TimeLineView timelineView){
           this.mTimeLineView = timelineView;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
            return true;
        }



        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isScaling) {
                float x = e2.getX();
                // Dragging left gives a positive offset and a later time: a quarter-width drag to
                // the left with a 60000 window seeks 15000 past the gesture's start.
                float dragDistanceX = touchBeginPositionX - x;
                float offsetXCoefficient = dragDistanceX / contentWidth;
                long touchedTime_ms = getTimeAtPosition(offsetXCoefficient);
                if (mOnTimeLineViewChangeListener != null) {
                    if (startTapped || endTapped) {
                        // The drag shifts both candidate limits by the same amount; only the one
                        // that was hit counts toward the new loop length.
                        long duration = getDurationFromMoveMs(offsetXCoefficient);
                        long newStart = startLoopTimestamps_ms - duration;
                        long newEnd = endLoopTimestamps_ms - duration;

                        long startPosition = startTapped ? newStart : startLoopTimestamps_ms;
                        long endPosition = startTapped ? endLoopTimestamps_ms : newEnd;

                        long offsetTime = endPosition - startPosition;
                        // A move that keeps the loop longer than 100 ms is reported and moves the
                        // drag origin, so the next step is measured from here.
                        if (offsetTime > 100) {
                            mOnTimeLineViewChangeListener.onMoveLoopLimits(offsetTime/2, startTapped, newStart, newEnd );
                            touchBeginPositionX = x;
                        } else {
                            // When both limits were hit and the start has been dragged more than
                            // 100 ms past the end, the move is reported as an end move that keeps
                            // the start, and from then on the drag moves the end limit.
                            if (startTapped && endTapped && offsetTime < - 100) {
                                mOnTimeLineViewChangeListener.onMoveLoopLimits(Math.abs(offsetTime)/2, false, startLoopTimestamps_ms, newEnd );
                                touchBeginPositionX = x;
                                startTapped = false;
                                endTapped = true;
                            }
                        }
                    } else {
                        mOnTimeLineViewChangeListener.onProgressChanged(this.mTimeLineView, touchedTime_ms);
                        setCurrentPosition(touchedTime_ms);
                    }

                }
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The offset is measured from the content centre, where mTouchCurrentPosition_ms sits;
            // with width 1000, a tap at 750 is +0.25 of the width, a quarter window later.
            float centerFraction = 0.5f;
            float tapOffsetFromCenterX = touchBeginPositionX - (contentWidth * centerFraction);
            float offsetXCoefficient = tapOffsetFromCenterX / contentWidth;
            long touchedTime_ms = getTimeAtPosition(offsetXCoefficient);
            long realTime = 0;

            // The search range spans one icon width on each side of the tapped time, converted to
            // a width fraction; a positive result from the manager replaces the tapped time.
            if (markerIconResize != null) {
                long start = getTimeAtPosition(offsetXCoefficient - (markerIconResize.getWidth() / contentWidth));
                long end = getTimeAtPosition(offsetXCoefficient + (markerIconResize.getWidth() / contentWidth));
                realTime = mMarkerManager.getClosestMarkerInRange(start, end, touchedTime_ms);
            }
            // set Position in realTime > 0 => center of marker or click on timeline
            setCurrentPosition(realTime >0 ? realTime : touchedTime_ms);
            if (mOnTimeLineViewChangeListener != null) {
                // Reports the stored position, which can differ from the chosen time after loop
                // clamping.
                mOnTimeLineViewChangeListener.onProgressChanged(this.mTimeLineView, mCurrentPosition_ms);
            }
            return true;
        }
    }


    /**
     * Callbacks sent by the touch handling; the view does not change its own loop limits when it
     * sends them.
     */
    public interface OnTimeLineViewChangeListener {

        /**
         * Sent on ACTION_DOWN unless the touch hit a loop limit.
         */
        void onStartTrackingTouch(TimeLineView timeLineView);

        /**
         * Sent on ACTION_UP or ACTION_CANCEL under the same condition, as the pair of
         * onStartTrackingTouch.
         */
        void onStopTrackingTouch(TimeLineView timeLineView);

        /**
         * Seek target in absolute ms; drags send it before the view moves, taps after.
         */
        void onProgressChanged(TimeLineView timeLineView, long position_ms);

        /**
         * Proposed loop bounds with half their length; isStart says which limit the gesture moved,
         * and both bounds are always supplied.
         */
        void onMoveLoopLimits(long halfLoopDuration_ms, boolean isStart, long newStartLoopTimestamps_ms, long newEndLoopTimestamps_ms);
    }


    /**
     * A 0 in either argument turns the loop off. The current position is not re-clamped here; that
     * happens on the next setCurrentPosition.
     */
    public void setStartAndEndLoopTimestamps(long startLoopTimestamps_ms, long endLoopTimestamps_ms) {
        this.startLoopTimestamps_ms = startLoopTimestamps_ms;
        this.endLoopTimestamps_ms = endLoopTimestamps_ms;
        //todo  Если перетащили границы таймлайна так, что лупмаркеры оказались за границами - нуно перетащить (стартЛуп энджЛуп)
        invalidate();

    }

    /**
     * Hit-tests a loop limit only when a player is present, speed is 0 and a loop is set; the
     * limit's x must lie strictly within 10% of the content width of the touch, which is 100 px
     * either side for a 1000 px width.
     */
    public boolean isStartOrEndLoopTapped(float touchPosition, boolean isStartLoop) {

        float touchOffset = contentWidth * 0.1f;// 10%

        if (mPlayer != null
                && mPlayer.getSpeed() == 0 // только если пауза, если воспроизведение то не водесек!!!
                && startLoopTimestamps_ms != 0 && endLoopTimestamps_ms != 0) {
            float startLoopPosition = getTimeToXPosition(startLoopTimestamps_ms);
            float endLoopPosition = getTimeToXPosition(endLoopTimestamps_ms);
            float loopPosition = isStartLoop ? startLoopPosition : endLoopPosition;
            return loopPosition > (touchPosition - touchOffset) && loopPosition < (touchPosition + touchOffset);
        }
        return false;
    }

}
