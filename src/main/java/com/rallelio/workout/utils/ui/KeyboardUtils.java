/*
 * Static helpers that show and hide the soft keyboard through the input method service and scroll
 * a text field's layout into view. The EditText show and hide variants post their request as a
 * Runnable on the field, and the EditText hide overloads all go through one private method that
 * can pass a result receiver and clear focus. The checkEditText methods find a TextInputLayout
 * accessibility parent and hand it to scrollToShow, which scrolls just enough to bring its bottom
 * edge into the visible area.
 */
package com.rallelio.workout.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputLayout;

public final class KeyboardUtils {

    /**
     * Private constructor keeps the class to static use.
     */
    private KeyboardUtils(){
    }

    public static void showKeyboard(Context context, final EditText editText) {
        if (editText == null || context == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posting runs the request from the field's message queue after work already queued there,
        // rather than immediately.
        editText.post(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void showKeyboard(EditText editText) {
        showKeyboard(editText.getContext(), editText);
    }

    public static void showKeyboardChat(Context context, final EditText editText) {
        if (editText == null || context == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Unlike showKeyboard, this asks at once and with SHOW_FORCED rather than SHOW_IMPLICIT.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * isFocus chooses whether the field loses focus after the hide request; a non-null
     * resultReceiver is handed to the input method manager.
     */
    private static void hideKeyboard(Context context, final EditText editText, final ResultReceiver resultReceiver, final boolean isFocus) {
        if (editText == null || context == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.post(new Runnable() {
            @Override
            public void run() {
                if(resultReceiver != null){
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0, resultReceiver);
                } else {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                if(isFocus)
                    editText.clearFocus();
            }
        });
    }

    public static void hideKeyboard(Context context, final EditText editText) {
        hideKeyboard(context, editText, null, true);
    }

    public static void hideKeyboard(EditText editText) {
        hideKeyboard(editText.getContext(), editText);
    }

    public static void hideKeyboard(Context context, final EditText editText, final boolean isFocus) {
        hideKeyboard(context, editText, null, isFocus);
    }

    /**
     * Hides with a window token the caller already has, without null checks or posting.
     */
    public static void hideKeyboard(Context context, IBinder token) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Returns false for a null activity or when nothing has focus; otherwise returns what the
     * input method manager reports for the hide request.
     */
    public static boolean hideKeyboard(Activity activity) {
        if (activity == null) {
            return false;
        }
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        return false;
    }

    public static void scrollToShow(TextInputLayout view, ScrollView mScrollView) {
        Rect r = new Rect();
        mScrollView.getDrawingRect(r);

        // With getY 900, height 120 and a drawing rect bottom of 800, this scrolls 220 down; zero
        // or less means no scroll.
        int scrollTo = (int) (view.getY() + view.getHeight() - r.bottom);

        if (scrollTo > 0) {
            mScrollView.smoothScrollBy(0, scrollTo);
        }
    }

    public static void scrollToShow(TextInputLayout view, NestedScrollView mScrollView) {
        Rect r = new Rect();
        mScrollView.getDrawingRect(r);

        int scrollTo = (int) (view.getY() + view.getHeight() - r.bottom);

        if (scrollTo > 0) {
            mScrollView.smoothScrollBy(0, scrollTo);
        }
    }

    public static void checkEditText(View view, ScrollView mScrollView) {
        if(view instanceof EditText){
            // Only an EditText whose accessibility parent is a TextInputLayout is scrolled; any
            // other view is ignored.
            if(ViewCompat.getParentForAccessibility(view) instanceof TextInputLayout){
                scrollToShow((TextInputLayout) ViewCompat.getParentForAccessibility(view), mScrollView);
            }
        }
    }

    public static void checkEditText(View view, NestedScrollView mScrollView) {
        if(view instanceof EditText){
            if(ViewCompat.getParentForAccessibility(view) instanceof TextInputLayout){
                scrollToShow((TextInputLayout) ViewCompat.getParentForAccessibility(view), mScrollView);
            }
        }
    }
}
