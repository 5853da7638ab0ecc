/*
 * Relative layout whose only work is to give its shake instruction text view a bold condensed
 * typeface, loaded from the app's assets once inflation completes.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ShakeHowToDialog extends RelativeLayout{
	
	private Context mContext;
	private TextView mShakeDialogText;
	
	public ShakeHowToDialog(Context context) {
		super(context);		
		mContext = context;
	}

	public ShakeHowToDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public ShakeHowToDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		// If the layout has no view with this id the lookup yields null and styling is skipped,
		// though the typeface is still loaded.
		mShakeDialogText = (TextView) findViewById(R.id.shake_dialog_text);
		final Typeface roboto_bold_condensed = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		if (mShakeDialogText != null) {
			mShakeDialogText.setTypeface(roboto_bold_condensed);
		}
	}
}
