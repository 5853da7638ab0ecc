/*
 * Turns raw touches into either a clamped two-way pan of the first child or a tap, and reports
 * both through empty hooks that subclasses override. Drag state lives in the down point, the last
 * point and mIsDragging, and mIsDragging is reset on every down, up and cancel.
 */
package com.galnoto.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame that pans its one child, the map layout, both ways by drag. A drag start calls
 * clearViewsInAnimation; a touch that ends without a drag calls performOnClick with the touched
 * point in the child's coordinates and the child's size.
 */
public class MapPickTwoDScrollView extends FrameLayout {
	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mIsDragging = false;

	public MapPickTwoDScrollView(Context context) {
		this(context, null);
	}

	public MapPickTwoDScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapPickTwoDScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Takes every touch away from the children, so the child's own views never see one and only
	 * this view decides between drag and tap.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View child = getChildAt(0);
		if (child == null)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = mLastY = ev.getY();
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once either axis passes the touch slop, the gesture stays a drag until up or cancel.
			if (!mIsDragging && (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop)) {
				mIsDragging = true;
				clearViewsInAnimation();
			}
			if (mIsDragging) {
				int max_x = Math.max(0, child.getWidth() - getWidth());
				int max_y = Math.max(0, child.getHeight() - getHeight());
				// Moving the finger left scrolls right. With scroll 590, last x 300 and new x 280,
				// x is 610; a 1000 px child in a 400 px frame caps it at 600.
				int x = (int) (getScrollX() + mLastX - ev.getX());
				int y = (int) (getScrollY() + mLastY - ev.getY());
				scrollTo(Math.min(Math.max(0, x), max_x), Math.min(Math.max(0, y), max_y));
				mLastX = ev.getX();
				mLastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mIsDragging)
				performOnClick((int) ev.getX() + getScrollX(), (int) ev.getY() + getScrollY(),
						child.getWidth(), child.getHeight());
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mIsDragging = false;
			break;
		default:
			break;
		}
		return true;
	}

	protected void clearViewsInAnimation() {
	}

	protected void performOnClick(int click_x, int click_y, int map_width, int map_height) {
	}
}
