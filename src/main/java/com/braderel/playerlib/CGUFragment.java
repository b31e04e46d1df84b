/*
 * Shows the terms of use in a WebView and a short profile form with email, zip code, an age
 * spinner and a sex choice. The submit button follows the acceptance checkbox, since the checkbox
 * listener sets its enabled state and opacity. On submit the email is validated and the required
 * fields are checked. The values are then saved to SharedPreferences and this fragment is swapped
 * for a MainPlayerFragment in the same container. Touch, click and focus listeners share
 * clearFocus, hideIfNoFocus and setKeyboardVisibility, so the soft keyboard stays up only while
 * one of the two edit fields has focus.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CGUFragment extends Fragment {

    protected Spinner mAgeSpinner;
    protected EditText mEmailEdit;
    protected EditText mZipCodeEdit;
    protected RadioGroup mSexRadioGroup;
    protected RadioButton mManRadioButton;
    protected RadioButton mWomanRadioButton;
    protected CheckBox mAcceptCGUCheckBox;
    protected ScrollView mMainScrollView;
    protected Button mOkButton;
    /**
     * Views that may keep the soft keyboard open; hideIfNoFocus shows the keyboard only when the
     * focused view is in this set, which onViewCreated fills with the email and zip code fields.
     */
    protected Set<View> mKeyboardEditableViews = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.cgu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fields are only assigned here, after inflation, so the listeners and submitDidClick
        // depend on this method having run.
        mAgeSpinner = getView().findViewById(R.id.age);
        mEmailEdit = getView().findViewById(R.id.email);
        mZipCodeEdit = getView().findViewById(R.id.zipcode);
        mSexRadioGroup = getView().findViewById(R.id.sex);
        mMainScrollView = getView().findViewById(R.id.mainScrollView);
        mManRadioButton = getView().findViewById(R.id.man);
        mWomanRadioButton = getView().findViewById(R.id.woman);
        mAcceptCGUCheckBox = getView().findViewById(R.id.acceptCGU);
        mOkButton = getView().findViewById(R.id.submitinfo);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDidClick();
            }
        });
        mAcceptCGUCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mOkButton.setEnabled(isChecked);
                // A disabled button is drawn at a quarter of full opacity so it looks inactive.
                mOkButton.setAlpha(isChecked ? 1.0f : 0.25f);
            }
        });
        // The checkbox is set unchecked on every view creation, so the terms must be ticked again
        // before submitting.
        mAcceptCGUCheckBox.setChecked(false);
        mKeyboardEditableViews.add(mEmailEdit);
        mKeyboardEditableViews.add(mZipCodeEdit);

        Log.d("CGUACT", "CGUACT");

        // find screen orientation (if any...)
        if (getActivity() != null)
        {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null)
            {
                // -1 means no orientation was passed; with it the requested orientation is left
                // unchanged.
                int srcOrient = -1;
                if (extras.containsKey("screenOrientation"))
                {
                    srcOrient = extras.getInt("screenOrientation", -1);
                }

                if (srcOrient != -1)
                {
                    // Only 0 selects landscape; any other passed value, for example 1, falls to
                    // portrait.
                    if (srcOrient == 0) // landscape
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            }
        }

        // getLanguage gives only the language part, so French under any region loads the French
        // page and every other language loads the English one.
        String currentLanguage = Locale.getDefault().getLanguage();

        WebView webView=getView().findViewById(R.id.cguview);
        if (currentLanguage.equals("fr"))
            webView.loadUrl("file:///android_asset/cgu/CGU_fr.htm");
        else
            webView.loadUrl("file:///android_asset/cgu/CGU_en.htm");
        mAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                Context c = getContext();

                int color = R.color.black;
                // Position 0 is treated as the placeholder entry and drawn grey; any real choice
                // is drawn black.
                if (position == 0) {
                    color = R.color.darker_gray;
                }

                // The colour is a resource id until here; ContextCompat turns it into the ARGB
                // value that setTextColor needs.
                color = ContextCompat.getColor(c, color);


                // Child 0 is the spinner's displayed item view, which can be null before layout;
                // the cast expects it to be a TextView.
                if(parent.getChildAt(0) != null) {
                    ((TextView) parent.getChildAt(0)).setTextColor(color);
                }
                // Picking an age hides the keyboard, since the spinner takes no typed input.
                setKeyboardVisibility(false, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                setKeyboardVisibility(false,null);
            }
        });

        mAgeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change on the spinner clears the current focus, whichever way it
                // changes.
                clearFocus();
            }
        });

        // A single listener serves both edit fields; on any focus change it reads the activity's
        // current focus again and not the hasFocus argument.
        View.OnFocusChangeListener editTextOnFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideIfNoFocus();
            }
        };
        mEmailEdit.setOnFocusChangeListener(editTextOnFocusChangeListener);
        mZipCodeEdit.setOnFocusChangeListener(editTextOnFocusChangeListener);

        View.OnTouchListener clearFocusOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearFocus();
                // Returns false so the touch is not consumed, and scrolling and the spinner's own
                // handling still run.
                return false;
            }
        };

        View.OnClickListener clearFocusOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
            }
        };

        mMainScrollView.setOnTouchListener(clearFocusOnTouchListener);
        mManRadioButton.setOnClickListener(clearFocusOnClickListener);
        mWomanRadioButton.setOnClickListener(clearFocusOnClickListener);
        mAgeSpinner.setOnTouchListener(clearFocusOnTouchListener);
    }

    /**
     * Requires the fragment to be attached, because getActivity() is dereferenced directly.
     */
    protected void clearFocus() {
        View focusView = getActivity().getCurrentFocus();
        if (focusView != null) {
            focusView.clearFocus();
        }
    }

    /**
     * If not focused, hide keyboard
     */
    protected void hideIfNoFocus() {
        View view = getActivity().getCurrentFocus();
        boolean showIt = false;
        // Shows the keyboard only when the email or zip code field holds focus; no focus or any
        // other view hides it.
        if (view != null && mKeyboardEditableViews.contains(view)) {
            showIt = true;
        }
        setKeyboardVisibility(showIt, view);
    }

    /**
     * Show or hide the keyboard
     *
     * @param shown       * true to show the keyboard
     * @param focusView   * the view which will receive the input
     */
    protected void setKeyboardVisibility(boolean shown, View focusView) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (shown) {
            // focusView is the view that gets the input; the only call with shown true passes the
            // currently focused edit field.
            imm.showSoftInput(focusView, InputMethodManager.SHOW_FORCED);
        } else {
            // Uses the scroll view's token, so hiding works even when no view has focus and
            // focusView is null.
            imm.hideSoftInputFromWindow(mMainScrollView.getWindowToken(), 0);
        }
    }

    public void submitDidClick()
    {
        String email = mEmailEdit.getText().toString();
        String zipCode = mZipCodeEdit.getText().toString();
        int ageIndex = mAgeSpinner.getSelectedItemPosition();
        // The array is indexed by spinner position, so it needs one entry per spinner item; the
        // value at that index is what gets saved as birthday.
        String[] agelist_values = getResources().getStringArray(R.array.agelist_values);
        String birthday = agelist_values[ageIndex];
        Log.d("Age : ", "Age : " + birthday);

        // Stays null when neither radio button is checked; putString with a null value removes the
        // "sex" key instead of storing a value.
        String sex = null;
        if (mSexRadioGroup.getCheckedRadioButtonId() == R.id.man)
            sex = "M";
        else if (mSexRadioGroup.getCheckedRadioButtonId() == R.id.woman)
            sex = "F";

        // Email validity is checked first, so an invalid email shows the mail error even when
        // other fields are blank.
        if (ToolKitExtended.isValidEmail(email) == false)
        {
            ToolKitExtended.BasicError(getResources().getString(R.string.invalidmail_title), getResources().getString(R.string.invalidmail_message), getContext());
            return;
        }
        else if (!email.isEmpty() && !zipCode.isEmpty() && !birthday.equals("0"))
        {
            SharedPreferences settings = getContext().getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("email", email);
            editor.putString("zipcode", zipCode);
            editor.putString("birthday", birthday);
            editor.putString("sex", sex);
            // commit writes synchronously, so the values are stored before the player fragment is
            // added.
            editor.commit();
            Log.d("Finish CGU","Finish CGU");
            MainPlayerFragment mainPlayerFragment = new MainPlayerFragment();
            // The player receives this fragment's own arguments unchanged.
            mainPlayerFragment.setArguments(getArguments());
            // Removes this fragment and adds the player into the same container (the parent of
            // this view) in one transaction; disallowAddToBackStack keeps Back from returning to
            // the form.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).add(((ViewGroup)getView().getParent()).getId(), mainPlayerFragment, MainPlayerFragment.FRAGMENT_TAG).disallowAddToBackStack().commit();

        }
        else
            ToolKitExtended.BasicError(getResources().getString(R.string.requiredfield_title), getResources().getString(R.string.requiredfield_message), getContext());
    }
}
