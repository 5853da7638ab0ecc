/*
 * Relative layout holding one hint arrow image, which callers point left, right, up or down to
 * show which way releasing a scroll will move. onFinishInflate loads the four arrow drawables and
 * finds the image view, so the show methods only work once inflation has finished.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ScrollHintView extends RelativeLayout {
	
    protected Context mContext;
    private static final String TAG = "ScrollHintView";
    private Drawable mArrowLeft;
    private Drawable mArrowRight;
    private Drawable mArrowUp;
    private Drawable mArrowDown;
    private ImageView mHintArrow;
    
    public ScrollHintView(Context context) {
        super(context);
        mContext = context;
    }

    public ScrollHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ScrollHintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
 
    @Override
    protected void onFinishInflate() {
        // Each arrow drawable is loaded once here and reused on every show call instead of being
        // fetched again.
        final Resources res = mContext.getResources();
        mArrowLeft =  res.getDrawable(R.drawable.arrow_left);
        mArrowRight =  res.getDrawable(R.drawable.arrow_right);
        mArrowUp =  res.getDrawable(R.drawable.arrow_up);
        mArrowDown =  res.getDrawable(R.drawable.arrow_down);
        mHintArrow = (ImageView) findViewById(R.id.hint_arrow);
    }

    /**
     * Only swaps the displayed image; the most recent call decides which arrow is visible, and no
     * other state is kept.
     */
    public void showReleaseToMoveLeft() {
       mHintArrow.setImageDrawable(mArrowLeft);
    }

    public void showReleaseToMoveUp() {
        mHintArrow.setImageDrawable(mArrowUp);
    }

    public void showReleaseToMoveRight() {
        mHintArrow.setImageDrawable(mArrowRight);
    }

    public void showReleaseToMoveDown() {
        mHintArrow.setImageDrawable(mArrowDown);
    }
}
