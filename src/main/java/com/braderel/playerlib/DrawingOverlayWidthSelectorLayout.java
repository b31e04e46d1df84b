/*
 * Shows five width buttons as a single-choice picker, marking the chosen one with the view's
 * selected state and reporting its width to a listener. A tap runs updateSelection, which clears
 * the previously selected button, stores the new CircleSelected and passes that constant's width
 * to the listener. The click handler then marks its own button. selectCircle lets the host mark a
 * size without notifying anyone, and bindUI must run before taps do anything.
 */
package com.braderel.playerlib;

import android.view.View;
import android.widget.ImageButton;

public class DrawingOverlayWidthSelectorLayout extends androidx.appcompat.widget.LinearLayoutCompat {

    /**
     * Base width for the five sizes. The offsets are applied once, when CircleSelected is first
     * loaded, so later changes to this static do not alter them.
     */
    static int DEFAULT_DRAW_WIDTH = 10;
    /**
     * Starts at the size equal to DEFAULT_DRAW_WIDTH, so the first tap clears button 3 whether or
     * not it was ever marked.
     */
    private DrawingOverlayWidthSelectorLayout.CircleSelected selectedWidth = CircleSelected.DRAW_WIDTH_SIZE_3;
    private ImageButton mDrawCircleWidth1Button;

    private ImageButton mDrawCircleWidth2Button;

    private ImageButton mDrawCircleWidth3Button;
    private ImageButton mDrawCircleWidth4Button;
    private ImageButton mDrawCircleWidth5Button;

    private DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener mDrawingOverlayWidthSelectorLayoutListener;

    public DrawingOverlayWidthSelectorLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates the five-button layout into this view and caches each button by id.
     */
    private void init(android.content.Context context) {
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.drawing_overlay_width_selector, this, true);

        mDrawCircleWidth1Button = view.findViewById(R.id.drawCircleWidth1Button);
        mDrawCircleWidth2Button = view.findViewById(R.id.drawCircleWidth2Button);
        mDrawCircleWidth3Button = view.findViewById(R.id.drawCircleWidth3Button);
        mDrawCircleWidth4Button = view.findViewById(R.id.drawCircleWidth4Button);
        mDrawCircleWidth5Button = view.findViewById(R.id.drawCircleWidth5Button);

    }
    public void setDrawingOverlayWidthSelectorLayoutListener(DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener drawingOverlayWidthSelectorLayoutListener) {
        this.mDrawingOverlayWidthSelectorLayoutListener = drawingOverlayWidthSelectorLayoutListener;
    }

    public void bindUI() {
        setUpClickListeners();
        setUpColors();
    }

    public void setUpClickListeners() {
        getResources().getColor(R.color.white);
        mDrawCircleWidth1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSelection(DrawingOverlayWidthSelectorLayout.CircleSelected.DRAW_WIDTH_SIZE_1);
                mDrawCircleWidth1Button.setSelected(true);
            }
        });
        mDrawCircleWidth2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSelection(DrawingOverlayWidthSelectorLayout.CircleSelected.DRAW_WIDTH_SIZE_2);
                mDrawCircleWidth2Button.setSelected(true);
            }
        });
        mDrawCircleWidth3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSelection(DrawingOverlayWidthSelectorLayout.CircleSelected.DRAW_WIDTH_SIZE_3);
                mDrawCircleWidth3Button.setSelected(true);
            }
        });
        mDrawCircleWidth4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSelection(DrawingOverlayWidthSelectorLayout.CircleSelected.DRAW_WIDTH_SIZE_4);
                mDrawCircleWidth4Button.setSelected(true);
            }
        });
        mDrawCircleWidth5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSelection(DrawingOverlayWidthSelectorLayout.CircleSelected.DRAW_WIDTH_SIZE_5);
                mDrawCircleWidth5Button.setSelected(true);
            }
        });
    }
    public void setUpColors() {

    }
    /**
     * Marks only the given button and records it. It neither clears the old button nor calls the
     * listener, and a null argument throws in the switch.
     */
    public void selectCircle(CircleSelected circle) {
        switch (circle) {
            case DRAW_WIDTH_SIZE_1:
                mDrawCircleWidth1Button.setSelected(true);
                break;
            case DRAW_WIDTH_SIZE_2:
                mDrawCircleWidth2Button.setSelected(true);
                break;
            case DRAW_WIDTH_SIZE_3:
                mDrawCircleWidth3Button.setSelected(true);
                break;
            case DRAW_WIDTH_SIZE_4:
                mDrawCircleWidth4Button.setSelected(true);
                break;
            case DRAW_WIDTH_SIZE_5:
                mDrawCircleWidth5Button.setSelected(true);
                break;
        }
        this.selectedWidth = circle;
    }
    /**
     * The old button must be cleared before selectedWidth is overwritten, since the switch reads
     * that field to find which button it is.
     */
    private void updateSelection(DrawingOverlayWidthSelectorLayout.CircleSelected newSelected) {
        // Deselect current selected button
        switch (selectedWidth) {
            case DRAW_WIDTH_SIZE_1:
                mDrawCircleWidth1Button.setSelected(false);
                break;
            case DRAW_WIDTH_SIZE_2:
                mDrawCircleWidth2Button.setSelected(false);
                break;
            case DRAW_WIDTH_SIZE_3:
                mDrawCircleWidth3Button.setSelected(false);
                break;
            case DRAW_WIDTH_SIZE_4:
                mDrawCircleWidth4Button.setSelected(false);
                break;
            case DRAW_WIDTH_SIZE_5:
                mDrawCircleWidth5Button.setSelected(false);
                break;
        }

        // Save new selected state
        selectedWidth = newSelected;


        // Passes the width number, not the enum, for example 18 for DRAW_WIDTH_SIZE_4. The
        // listener is called unchecked, so it must be set before the first tap.
        mDrawingOverlayWidthSelectorLayoutListener.onDrawingOverlayWidthSelectionChanged(newSelected.getValue());


    }

    /**
     * With DEFAULT_DRAW_WIDTH at 10, the sizes are 2, 6, 10, 18 and 22, matching buttons 1 to 5.
     */
    enum CircleSelected {
        DRAW_WIDTH_SIZE_1(DEFAULT_DRAW_WIDTH-8),
        DRAW_WIDTH_SIZE_2(DEFAULT_DRAW_WIDTH-4),
        DRAW_WIDTH_SIZE_3(DEFAULT_DRAW_WIDTH),
        DRAW_WIDTH_SIZE_4(DEFAULT_DRAW_WIDTH+8),
        DRAW_WIDTH_SIZE_5(DEFAULT_DRAW_WIDTH+12);

        private final int value;

        public int getValue() {
            return value;
        }

        private CircleSelected(int value) {
            this.value = value;
        }

        /**
         * Reverse lookup by width; it returns null for any other number, such as 12.
         */
        public static DrawingOverlayWidthSelectorLayout.CircleSelected fromValue(int value) {
            for (CircleSelected circleSelected : CircleSelected.values()) {
                if (circleSelected.getValue() == value) {
                    return circleSelected;
                }
            }
            return null;
        }
    }

    /**
     * Implemented by the host to receive each newly chosen width.
     */
    public interface  DrawingOverlayWidthSelectorLayoutListener {

        void onDrawingOverlayWidthSelectionChanged(int width);

    }
}
