/*
 * Runs the drawing-overlay toolbar: a scrollable strip of tool buttons, inflated from a layout,
 * that holds the current shape, select mode, colour and width. It pushes these to the player core
 * and saves them through LocalStorageManager. The host calls setPlayer, then
 * applyDrawingOverlaysParamsFromLocalStorage, which loads the saved values, sends them to the core
 * and re-tints the buttons; bindUI attaches the click handlers. Shape and select-mode presses
 * change state here, while width, colour, snapshot and scrolling go to the host through
 * OnDrawingOverlayToolbarLayoutListener. A button is highlighted by tinting it ACTIVE_COLOR with
 * an SRC_IN colour filter and reset by tinting it DEFAULT_COLOR.
 */
package com.braderel.playerlib;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;

public class DrawingOverlayToolbarLayout extends ScrollView {
    /**
     * Tint colours for idle and highlighted buttons. These initializers run after the ScrollView
     * constructor returns and before init, so getResources() is already usable here.
     */
    int DEFAULT_COLOR = getResources().getColor(R.color.white);
    int ACTIVE_COLOR = getResources().getColor(R.color.green);
    /**
     * Last chosen shape. It is null until set, or when the stored code matches no constant, and
     * reapplyParams and resyncUI skip it while null.
     */
    private DrawingOverlayToolbarLayout.DrawingOverlayShapeType mSelectedShape;
    private ImageButton mDrawShapeSelectButton; // select shape
    private ImageButton mDrawDelShapeButton;
    private ImageButton mDrawClearAllButton;
    private ImageButton mDrawSelectedWidthButton;
    private ImageButton mDrawColorSelectButton;
    private ImageButton mDrawSnapshotButton;
    private ImageButton mDrawShapeLineButton;
    private ImageButton mDrawShapeVectorButton;
    private ImageButton  mDrawShapeCircleButton;
    private ImageButton mDrawShapeRectangleButton;
    private ImageButton mDrawShapeAngleButton;
    private ImageButton mDrawShapeFreehandButton;
    private ImageButton mDrawShapePolygonButton;
    /**
     * Id handed to the core when the delete button is pressed; it stays 0 unless the host calls
     * setCurrentRenderingId.
     */
    private int mCurrentRenderingId = 0;
    /**
     * Latest vertical scroll offset in pixels, recorded by onScrollChanged.
     */
    private int mScrollPosition = 0;
    private DrawingOverlayShapeType drawingOverlayShapeType = DrawingOverlayShapeType.LINE; //initial value
    /**
     * True while the toolbar is in shape-selection mode rather than drawing mode.
     */
    private boolean mBSelectMode = false;  //draw selecting mode
    /**
     * Colour in the form produced by ToolKitExtended.AndroidToWindowColor, which is what the core
     * and LocalStorageManager receive; WindowToAndroidColor turns it back for the button
     * background.
     */
    private int m_uiSelectedRGBAColor = 0;
    /**
     * Draw width as sent to the core. The width button maps it to a CircleSelected, so a value
     * other than the five sizes maps to null.
     */
    private int m_iSelectedWidth = 0;
    private OnDrawingOverlayToolbarLayoutListener mOnDrawingOverlayToolbarLayoutListener;
    private RichPlayer mPlayer;

    public DrawingOverlayToolbarLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mScrollPosition = t;
        mOnDrawingOverlayToolbarLayoutListener.onDrawingToolScrolling();
    }

    public int getScrollPosition() {
        return mScrollPosition;
    }

    /**
     * Inflates the layout with this view as parent and attaches it, then caches each button. Every
     * id must exist in that layout, or its field is null when resetBtnsColor runs.
     */
    private void init(android.content.Context context) {
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.drawing_overlay_toolbar_layout, this, true);


        mDrawShapeSelectButton = view.findViewById(R.id.drawShapeSelectButton);
        mDrawDelShapeButton = view.findViewById(R.id.drawDelShapeButton);
        mDrawClearAllButton = view.findViewById(R.id.drawClearAllButton);
        mDrawSelectedWidthButton = view.findViewById(R.id.drawCircleWidthButton);
        mDrawColorSelectButton = view.findViewById(R.id.drawColorSelectButton);

        mDrawSnapshotButton = view.findViewById(R.id.drawSnapshotButton);

        mDrawShapeLineButton = view.findViewById(R.id.drawShapeLineButton);
        mDrawShapeVectorButton = view.findViewById(R.id.drawShapeVectorButton);
        mDrawShapeCircleButton = view.findViewById(R.id.drawShapeCircleButton);
        mDrawShapeRectangleButton = view.findViewById(R.id.drawShapeRectangleButton);
        mDrawShapeAngleButton = view.findViewById(R.id.drawShapeAngleButton);
        mDrawShapeFreehandButton = view.findViewById(R.id.drawShapeFreehandButton);
        mDrawShapePolygonButton = view.findViewById(R.id.drawShapePolygonButton);

    }

    public void setOnDrawingOverlayToolbarLayoutListener(OnDrawingOverlayToolbarLayoutListener listener) {
        this.mOnDrawingOverlayToolbarLayoutListener = listener;
    }

    public void setPlayer(RichPlayer player) {
        mPlayer = player;
    }

    /**
     * The stored shape code is mapped back to the enum, giving null if unknown, and the colour is
     * converted back for the colour button's background. Call setPlayer first, otherwise nothing
     * reaches the core and the tints are not refreshed.
     */
    public void applyDrawingOverlaysParamsFromLocalStorage(){
        mSelectedShape = DrawingOverlayShapeType.fromValue(LocalStorageManager.getSelectedShape(getContext()));
        m_uiSelectedRGBAColor = LocalStorageManager.getSelectedColor(getContext());
        mBSelectMode = LocalStorageManager.isInSelectMode(getContext());
        m_iSelectedWidth = LocalStorageManager.getSelectedWidth(getContext());
        mDrawColorSelectButton.setBackgroundColor(ToolKitExtended.WindowToAndroidColor(m_uiSelectedRGBAColor));

        reapplyParams();
    }

    private void reapplyParams(){
        // With no player, nothing is sent and the UI is not resynced, but the fields still hold
        // the loaded values.
        if(mPlayer != null)
        {
            if(mSelectedShape != null)
                mPlayer.core().setDrawOverlayShape(mSelectedShape.getValue());
            mPlayer.core().setDrawOverlaySelectMode(mBSelectMode);
            mPlayer.core().setDrawOverlayDrawWidth(m_iSelectedWidth);
            mPlayer.core().setDrawOverlayColor(m_uiSelectedRGBAColor);
            // Resync last, so the highlighting and the colour and width fields reflect what the
            // core now holds.
            resyncUI();
        }
    }
    /**
     * The handlers call mPlayer and the listener without null checks, so setPlayer and
     * setOnDrawingOverlayToolbarLayoutListener should run before the user can tap.
     */
    public void bindUI() {
        setUpDrawingToolClickListeners();
        resetBtnsColor();
    }

    public int getCurrentRenderingId() {
        return mCurrentRenderingId;
    }

    public void setCurrentRenderingId(int currentRenderingId) {
        this.mCurrentRenderingId = currentRenderingId;
    }

    /**
     * Clears every tint, then highlights either the select button or the button for
     * mSelectedShape. Colour and width are then read back from the core, so the core's values
     * overwrite the local fields.
     */
    private void resyncUI() {
        if (mPlayer != null && mPlayer.core() != null) {
            resetBtnsColor();
            if (mBSelectMode) {
                setButtonColor(mDrawShapeSelectButton, ACTIVE_COLOR);
            } else {
                if(mSelectedShape != null) {
                    // The int overload only tints; unlike the enum overload it saves nothing, and
                    // it relies on resetBtnsColor above to clear the previous highlight.
                    setSelectedShape(mSelectedShape.getValue()); //highlight the button position
                }

            }

            m_uiSelectedRGBAColor = mPlayer.core().getDrawOverlayColor();
            m_iSelectedWidth = mPlayer.core().getDrawOverlayDrawWidth();

        }
    }

    private void setButtonColor(ImageButton button, int color) {
        // SRC_IN keeps the icon's alpha and replaces its colour with the given one.
        button.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /**
     * Returns all thirteen buttons to DEFAULT_COLOR; callers then tint the one active button.
     */
    private void resetBtnsColor() {
        mDrawShapeSelectButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawDelShapeButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawClearAllButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawSelectedWidthButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawColorSelectButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawSnapshotButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));


        mDrawShapeLineButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawShapeVectorButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawShapeCircleButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawShapeRectangleButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawShapeAngleButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawShapeFreehandButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));
        mDrawShapePolygonButton.setColorFilter(new PorterDuffColorFilter(DEFAULT_COLOR, PorterDuff.Mode.SRC_IN));

    }

    public ImageButton getDrawSelectedWidthButton() {
        return mDrawSelectedWidthButton;
    }

    public ImageButton getDrawColorSelectButton() {
        return mDrawColorSelectButton;
    }

    public void setUpDrawingToolClickListeners() {
        mDrawShapeSelectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle starts from the core's own flag rather than mBSelectMode, and the
                // result is written both to the core and to the saved flag.
                boolean bSelectMode = mPlayer.core().isDrawOverlayInSelMode();
                bSelectMode = !bSelectMode;
                mPlayer.core().setDrawOverlaySelectMode(bSelectMode);
                setBSelectMode(bSelectMode);
                resyncUI();

            }
        });
        mDrawDelShapeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlayer.core().setDelDrawOverlaySelectedShape(mCurrentRenderingId);
            }
        });
        mDrawClearAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlayer.core().clearDrawOverlay();
            }
        });
        mDrawSelectedWidthButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, a width of 10 gives DRAW_WIDTH_SIZE_3, while a width that is none
                // of 2, 6, 10, 18 or 22 gives null, and the listener then receives null.
                DrawingOverlayWidthSelectorLayout.CircleSelected selected = DrawingOverlayWidthSelectorLayout.CircleSelected.fromValue(m_iSelectedWidth);
                mOnDrawingOverlayToolbarLayoutListener.onShowWidthSelectorLayout(selected);
            }
        });
        mDrawColorSelectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnDrawingOverlayToolbarLayoutListener.openColorPicker();
            }
        });

        mDrawSnapshotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnDrawingOverlayToolbarLayoutListener.onTakeScreenshotBegin();
            }
        });
        mDrawShapeLineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setDrawingShape(mDrawShapeLineButton, DrawingOverlayShapeType.LINE);
            }
        });
        mDrawShapeVectorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setDrawingShape(mDrawShapeVectorButton, DrawingOverlayShapeType.VECTOR);
            }
        });
        mDrawShapeCircleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setDrawingShape(mDrawShapeCircleButton, DrawingOverlayShapeType.ELLIPSIS);
            }
        });
        mDrawShapeRectangleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setDrawingShape(mDrawShapeRectangleButton, DrawingOverlayShapeType.RECTANGLE);
            }
        });
        mDrawShapeAngleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setDrawingShape(mDrawShapeAngleButton, DrawingOverlayShapeType.ANGLE);
            }
        });
        mDrawShapeFreehandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setDrawingShape(mDrawShapeFreehandButton, DrawingOverlayShapeType.FREEHAND);
            }
        });
        mDrawShapePolygonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setDrawingShape(mDrawShapePolygonButton, DrawingOverlayShapeType.POLYGON);
            }
        });
    }
    /**
     * Saves select mode as off and saves the shape, sends only the shape to the core, then tints
     * btn alone.
     */
    public void setDrawingShape(ImageButton btn, DrawingOverlayShapeType shapeType) {
        setBSelectMode(false);
        setSelectedShape(shapeType);
        mPlayer.core().setDrawOverlayShape(mSelectedShape.value);

        resetBtnsColor();
        setButtonColor(btn, ACTIVE_COLOR);
    }

    /**
     * Shape codes exchanged with the core and LocalStorageManager. The explicit ints, not the
     * ordinals, cross that boundary. SHAPE_TYPE_ENUM_MAX has no button, so setSelectedShape(int)
     * highlights nothing for it.
     */
    enum DrawingOverlayShapeType {

        ELLIPSIS(0),
        LINE(1),
        VECTOR(2),
        ANGLE(3),
        RECTANGLE(4),
        FREEHAND(5),
        POLYGON(6),
        SHAPE_TYPE_ENUM_MAX(7);

        private final int value;

        DrawingOverlayShapeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants; returns null for a code no constant holds, such as 8
         * or -1.
         */
        public static DrawingOverlayShapeType fromValue(int value) {
            for (DrawingOverlayShapeType shapeType : values()) {
                if (shapeType.getValue() == value) {
                    return shapeType;
                }
            }
            return null;
        }
    }

    /**
     * Updates and persists the flag without telling the core.
     */
    public void setBSelectMode(boolean bSelectMode) {
        mBSelectMode = bSelectMode;
            LocalStorageManager.setSelectMode(getContext(), mBSelectMode);

    }

    /**
     * Stores and persists the width without sending it to the core.
     */
    public void setSelectedWidth(int iSelectedWidth) {

        m_iSelectedWidth = iSelectedWidth;
        LocalStorageManager.setSelectedWidth(getContext(), m_iSelectedWidth);
    }

    /**
     * Persists the shape's int code; a null argument throws here, because getValue is called on
     * it.
     */
    public void setSelectedShape(DrawingOverlayShapeType selectedShape) {

        this.mSelectedShape = selectedShape;
        LocalStorageManager.setSelectedShape(getContext(), mSelectedShape.getValue());
    }


    /**
     * Takes any string Color.parseColor accepts, such as a #RRGGBB or #AARRGGBB hex, and
     * parseColor throws IllegalArgumentException on anything else. The button shows the Android
     * colour, while the core and storage get the converted value.
     */
    public void setDrawingSelectedColor(String color) {
        int androidColor =  Color.parseColor(color);
        m_uiSelectedRGBAColor = ToolKitExtended.AndroidToWindowColor(androidColor);  //convert color to rgba
        mDrawColorSelectButton.setBackgroundColor(androidColor);
        mPlayer.core().setDrawOverlayColor(m_uiSelectedRGBAColor);

        LocalStorageManager.setSelectedColor(getContext(), m_uiSelectedRGBAColor);
    }

    /**
     * Maps a shape code to its button and tints that button ACTIVE_COLOR without clearing the
     * others. The code must name a constant, since switching on a null fromValue result throws
     * NullPointerException.
     */
    public void setSelectedShape(int iShape) {
        DrawingOverlayShapeType shape = DrawingOverlayShapeType.fromValue(iShape);
        ImageButton shapeButton = null;
        switch (shape) {
            case ELLIPSIS:
                shapeButton = mDrawShapeCircleButton;
                break;
            case LINE:
                shapeButton = mDrawShapeLineButton;
                break;
            case VECTOR:
                shapeButton = mDrawShapeVectorButton;
                break;
            case ANGLE:
                shapeButton = mDrawShapeAngleButton;
                break;
            case RECTANGLE:
                shapeButton = mDrawShapeRectangleButton;
                break;
            case FREEHAND:
                shapeButton = mDrawShapeFreehandButton;
                break;
            case POLYGON:
                shapeButton = mDrawShapePolygonButton;
                break;
        }
        // The button stays null only for SHAPE_TYPE_ENUM_MAX, and then nothing is tinted or
        // recorded.
        if (shapeButton != null) {
            drawingOverlayShapeType = shape;
            setButtonColor(shapeButton, ACTIVE_COLOR);
        }
    }

    /**
     * Callbacks implemented by the host; the toolbar calls them directly with no null check.
     */
    public interface OnDrawingOverlayToolbarLayoutListener {
        void onTakeScreenshotBegin();
        void openColorPicker();
        void onDrawingToolScrolling();
        void onShowWidthSelectorLayout(DrawingOverlayWidthSelectorLayout.CircleSelected selected);
    }
}
