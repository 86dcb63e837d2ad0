/*
 * Sizes an image view to keep its drawable's aspect ratio, scaling from whichever spec side is
 * larger; with no drawable it measures as a normal image view.
 */
package com.rallelio.workout.utils.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FixedCenterCropImageView extends AppCompatImageView {

    public FixedCenterCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if(d != null){
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            // Width wins ties: a 1080 by 600 spec with a 400 by 300 drawable gives height
            // ceil(1080*300/400) = 810, ignoring the spec's height.
            if(widthSize >= heightSize){
                heightSize = (int) Math.ceil((float) widthSize * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            } else {
                widthSize = (int) Math.ceil((float)heightSize * d.getIntrinsicWidth() / d.getIntrinsicHeight());
            }

            setMeasuredDimension(widthSize, heightSize);
        }
        else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
