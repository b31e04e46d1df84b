/*
 * Opens the file into a PdfRenderer when the view is created and closes it when the view goes,
 * drawing one page at a time into a full-size ImageView. Each touch goes first to the zoom
 * listener and then to a gesture detector, whose flings move mPageIndex through showPage. showPage
 * ignores pages out of range. mPageIndex lives as long as the fragment instance, so a recreated
 * view reopens on the page last shown.
 */
package com.braderel.playerlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF file named by the "filename" argument one page at a time: a fling to the left
 * shows the next page, to the right the previous one. Every touch is also given to the zoom touch
 * listener.
 */
public class PdfRendererBasicFragment extends Fragment {
    private static final String LOG_TAG = PdfRendererBasicFragment.class.getSimpleName();
    private static final String ARGUMENT_FILENAME = "filename";

    private TouchListener mZoomTouchListener;
    private ImageView mImageView;
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mPdfRenderer;
    private int mPageIndex = 0;

    public PdfRendererBasicFragment() {
    }

    public void setZoomTouchListener(TouchListener touchListener) {
        mZoomTouchListener = touchListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mImageView = new ImageView(getContext());
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Taking the down is what brings the rest of the gesture
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // Only a mostly horizontal fling turns the page; returning false leaves a vertical
                // one unhandled.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A negative velocity is a leftward fling and asks for the next page. At either
                // end, showPage ignores the index.
                showPage(velocityX < 0 ? mPageIndex + 1 : mPageIndex - 1);
                return true;
            }
        });
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A fragment the system restores has no listener.
                if (mZoomTouchListener != null) {
                    mZoomTouchListener.onTouchEvent(event);
                }
                // The zoom listener sees every event, whatever the detector makes of it.
                return gestureDetector.onTouchEvent(event);
            }
        });
        return mImageView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing filename gives a path that cannot be opened. The failure is logged and
        // mPdfRenderer stays null, so showPage and every fling do nothing.
        String filename = getArguments() != null ? getArguments().getString(ARGUMENT_FILENAME, "") : "";
        try {
            mFileDescriptor = ParcelFileDescriptor.open(new File(filename), ParcelFileDescriptor.MODE_READ_ONLY);
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
            showPage(mPageIndex);
        } catch (IOException e) {
            Log.e(LOG_TAG, "cannot open " + filename, e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            if (mPdfRenderer != null) {
                // The renderer is closed before the descriptor it reads from.
                mPdfRenderer.close();
                mPdfRenderer = null;
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
                mFileDescriptor = null;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "cannot close the PDF", e);
        }
        super.onDestroyView();
    }

    /**
     * A page out of the document changes nothing. The page is drawn as wide as the screen, on
     * white since PDF pages are transparent.
     */
    private void showPage(int index) {
        if (mPdfRenderer == null || index < 0 || index >= mPdfRenderer.getPageCount()) {
            return;
        }
        PdfRenderer.Page page = mPdfRenderer.openPage(index);
        // Fits the page to the screen width: a 612 by 792 point page on a 1080-pixel-wide screen
        // scales by about 1.765, giving a 1080 by 1398 bitmap.
        float scale = (float) getResources().getDisplayMetrics().widthPixels / page.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(Math.round(page.getWidth() * scale), Math.round(page.getHeight() * scale), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows only one open page, so this close must come before the next openPage.
        page.close();
        mImageView.setImageBitmap(bitmap);
        // Set only after a successful render, so an ignored index leaves the current page number
        // unchanged.
        mPageIndex = index;
    }

    public interface TouchListener {
        void onTouchEvent(MotionEvent event);
    }
}
