/*
 * Dialog layout that offers to enable shake. Once inflated, it finds its heading, feature text and
 * two buttons by id and gives the two text views fonts from the app's assets. Callers then attach
 * click handlers to the buttons, and this works only after onFinishInflate has filled the fields.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EnableShakeDialog extends RelativeLayout {

	private Button mEnableShakeDialogButtonOkay;
	private Button mEnableShakeDialogButtonCancel;
	
	private TextView mEnableShakeDialogHeading;
	private TextView mEnableShakeDialogFeature;
	
	/**
	 * Kept from whichever constructor ran so that onFinishInflate can reach the assets for the
	 * fonts.
	 */
	private Context mContext;
	
	public EnableShakeDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public EnableShakeDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public EnableShakeDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		mEnableShakeDialogHeading = (TextView) findViewById(R.id.enableshake_dialog_heading);
		mEnableShakeDialogFeature = (TextView) findViewById(R.id.enableshake_dialog_feature);
		
		mEnableShakeDialogButtonOkay = (Button) findViewById(R.id.enableshake_dialog_button_okay);
		mEnableShakeDialogButtonCancel = (Button) findViewById(R.id.enableshake_dialog_button_cancel);		
		
		// Both typefaces are built again from assets each time this layout finishes inflating.
		Typeface roboto_bold_condensed = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		Typeface roboto_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Bold.ttf");
		
		// The text views may be missing from the layout and are then left with their default font.
		if (mEnableShakeDialogHeading != null) {
			mEnableShakeDialogHeading.setTypeface(roboto_bold_condensed);
		}
		
		if (mEnableShakeDialogFeature != null) {
			mEnableShakeDialogFeature.setTypeface(roboto_bold);
		}
	}
	
	/**
	 * Needs inflation to have run and the layout to hold the okay button, since the field is used
	 * without a null check.
	 */
	public void setOkayButtonListener(View.OnClickListener listener) {
		mEnableShakeDialogButtonOkay.setOnClickListener(listener);
	}
	
	public void setCancelButtonListener(View.OnClickListener listener) {
		mEnableShakeDialogButtonCancel.setOnClickListener(listener);
	}

}
