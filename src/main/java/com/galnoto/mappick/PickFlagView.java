/*
 * Holds the pin image view of an inflated flag layout, plus the row and column of the picked app,
 * which stay -1 until setAppRowCol stores real values.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PickFlagView extends LinearLayout {
	
	private static final String TAG = "PickFlagView";
	
	private ImageView mPinImageView;
	private MapImageView mMapImageView;
	private int mPickedAppRow = -1;
	private int mPickedAppCol = -1;

	public PickFlagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PickFlagView(Context context) {
		this(context, null);
	}
	
	@Override
	protected void onFinishInflate() {
		// setPinImage uses this view, so it can only be called after inflation has finished.
		mPinImageView = (ImageView) findViewById(R.id.pick_flag_image);
	}
	
	public void setPinImage(Bitmap pin_image) {
		mPinImageView.setImageBitmap(pin_image);
	}
	
	public void setAppRowCol(int app_row, int app_col) {
		mPickedAppRow = app_row;
		mPickedAppCol = app_col;
	}
	
	/**
	 * The map image view is only stored here; nothing in this class reads it.
	 */
	public void setMapImageView(MapImageView mapimage_view) {
		mMapImageView = mapimage_view;
	}
	
	public int getPickedAppRow() {
		return mPickedAppRow;
	}
	
	public int getPickedAppCol() {
		return mPickedAppCol;
	}

}
