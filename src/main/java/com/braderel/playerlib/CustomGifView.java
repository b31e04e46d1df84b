/*
 * Draws a decoded GIF Movie, picking the frame from the time elapsed since the first draw and
 * scaling it to fit the view. Each draw requests another, so the animation keeps running while a
 * GIF is set. setGifInputStreams replaces the Movie and restarts the clock.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageView that plays an animated GIF read from a file, looping, fitted and centred in the
 * view. Without a GIF it draws as a plain ImageView.
 */
public class CustomGifView extends ImageView {
    private static final String LOG_TAG = CustomGifView.class.getSimpleName();
    // Used when the GIF gives no duration, e.g. a single frame
    private static final int DEFAULT_MOVIE_DURATION_MS = 1000;

    private Movie mMovie;
    private long mMovieStart_ms = 0;

    public CustomGifView(Context context) {
        super(context);
    }

    public CustomGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An unreadable file leaves no GIF, so the view draws as an ImageView.
     */
    public void setGifInputStreams(String path) {
        // Cleared first, so a failed read drops any earlier GIF instead of keeping it.
        mMovie = null;
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(path))) {
            mMovie = Movie.decodeStream(inputStream);
        } catch (IOException e) {
            Log.e(LOG_TAG, "setGifInputStreams: cannot read " + path, e);
        }
        // Zero marks an unstarted clock, so the next draw restarts the loop from the first frame.
        mMovieStart_ms = 0;
        // Movie draws on a software canvas only
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null || mMovie.width() == 0 || mMovie.height() == 0) {
            super.onDraw(canvas);
            return;
        }
        long now_ms = SystemClock.uptimeMillis();
        if (mMovieStart_ms == 0) {
            mMovieStart_ms = now_ms;
        }
        int duration_ms = mMovie.duration() > 0 ? mMovie.duration() : DEFAULT_MOVIE_DURATION_MS;
        // The elapsed time wraps at the duration: 2500 ms into a 1200 ms GIF shows the frame at
        // 100 ms.
        mMovie.setTime((int) ((now_ms - mMovieStart_ms) % duration_ms));

        // Takes the smaller ratio so the whole frame fits. A 200x100 GIF in a 1080x600 view scales
        // by 5.4, is drawn at 1080x540 and is moved 30 pixels down to centre it.
        float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        canvas.save();
        canvas.translate((getWidth() - mMovie.width() * scale) / 2, (getHeight() - mMovie.height() * scale) / 2);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        // Draws the next frame
        invalidate();
    }
}
