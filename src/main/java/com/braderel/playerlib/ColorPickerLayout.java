/*
 * A compound view that inflates two rows of colour buttons and paints each button's background
 * from the colour string in its tag. Clicking a button moves the single selected state to it,
 * repaints it for its new state, and passes its colour string to the registered listener.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerLayout extends LinearLayout implements View.OnClickListener{

    /**
     * Holds the one button in the selected state; onClick deselects the previous one before
     * selecting the new one.
     */
    public  View selectedColorButton;

    public ColorPickerLayout (Context context){
        super (context);
        init(context);
    }

    public ColorPickerLayout(Context context, AttributeSet attrs) {
        super (context, attrs);
        init(context);
    }

    private void init(Context context){
        // Inflating with attachToRoot true adds the layout's children to this view and returns
        // this view, so the lookups search this layout.
        View view = LayoutInflater.from(context).inflate(R.layout.color_picker_layout, this, true);

        LinearLayout linearLayoutFirstTable = view.findViewById(R.id.firstLinearLayoutButtons);
        LinearLayout linearLayoutSecondTable = view.findViewById(R.id.secondLinearLayoutButtons);
        setButtonsListenersAndColors(linearLayoutFirstTable);
        setButtonsListenersAndColors(linearLayoutSecondTable);

        setupClickListeners();
    }

    public interface OnColorPickerLayoutListener {
        void onColorSelected(String color);
    }

    /**
     * onClick calls this listener without checking for null, so it must be set before any button
     * can be clicked.
     */
    private OnColorPickerLayoutListener mOnColorPickerLayoutListener;

    public void setOnColorPickerLayoutListener(OnColorPickerLayoutListener listener) {
        mOnColorPickerLayoutListener = listener;
    }

    private void changeViewColor(View view) {
        // getCurrent() picks the drawable for the current state, so every state's drawable must be
        // a GradientDrawable; a tag Color.parseColor cannot read throws IllegalArgumentException.
        // mutate() keeps the colour to this button when several share one background resource.
        GradientDrawable viewColor = (GradientDrawable) view.getBackground().mutate().getCurrent();
        viewColor.setColor(Color.parseColor((String) view.getTag()));
    }

    // Each button's tag holds its color string
    private void setButtonsListenersAndColors(LinearLayout layout) {
        // Every direct child of the row is treated as a button and must carry a String colour tag
        // and a GradientDrawable background.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View button = layout.getChildAt(i);
            button.setOnClickListener(this);
            GradientDrawable viewColor = (GradientDrawable) button.getBackground().mutate().getCurrent();
            viewColor.setColor(Color.parseColor((String) button.getTag()));
        }
    }

    private void setupClickListeners(){
    }

    @Override
    public void onClick(View v) {
        String selectedColor = (String) v.getTag();

        if (selectedColorButton != null) {
            selectedColorButton.setSelected(false);
        }
        selectedColorButton = v;
        selectedColorButton.setSelected(true);

        // Repainting after setSelected matters because the selection change can make getCurrent()
        // return a different per-state drawable, which would otherwise lack the tag colour.
        changeViewColor(v);

        // The listener gets the raw tag string, not the parsed colour value.
        mOnColorPickerLayoutListener.onColorSelected(selectedColor);
    }

}
