/*
 * Sets up a dialog panel: once inflation finishes, it finds its heading, text and buttons by id
 * and gives the three text views Roboto typefaces loaded from the app's assets. The two setters
 * let the owner attach click handlers to the agree and cancel buttons. They must be called only
 * after inflation has finished and when the layout holds both buttons.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/////////////////////////  MapPick In-app dialog ////////////////////////

public class MapPinsListInDialog extends RelativeLayout
{
	/** Fields and Definitions */
	
	// Dialog Widgets
	private TextView mShareDialogHeading;
	private TextView mShareDialogFeature;
	private TextView mShareDialogHintApps;
	
	private Button mShareDialogButtonAgree;
	private Button mShareDialogButtonCancel;
	
	private Context mContext;

	public MapPinsListInDialog(Context context) 
	{
		super(context);
		mContext = context;
	}
	
	public MapPinsListInDialog(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);
	    mContext = context;
	}
	
	public MapPinsListInDialog(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	@Override
    protected void onFinishInflate() 
    {
		// Any of these ids may be missing from the inflated layout; the text views are
		// null-checked below, but the buttons are not.
		mShareDialogHeading = (TextView) findViewById(R.id.share_dialog_heading);
		mShareDialogFeature = (TextView) findViewById(R.id.share_dialog_feature);
		mShareDialogHintApps = (TextView) findViewById(R.id.share_dialog_hint_apps);
		mShareDialogButtonAgree = (Button) findViewById(R.id.share_dialog_button_agree);
		mShareDialogButtonCancel = (Button) findViewById(R.id.share_dialog_button_cancel);
		
		Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Light.ttf");
		// The font files are loaded from assets again on every inflation.
		Typeface roboto_condensed_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		Typeface roboto_regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");

		if (mShareDialogHeading != null)
		    mShareDialogHeading.setTypeface(roboto_condensed_bold);
		if (mShareDialogFeature != null)
		    mShareDialogFeature.setTypeface(roboto_regular);
		if (mShareDialogHintApps != null)
		    mShareDialogHintApps.setTypeface(roboto_regular);

	}
	
	public void setAgreeButtonListener(View.OnClickListener listener)
	{
		// Throws NullPointerException if called before onFinishInflate or if the layout has no
		// agree button; the cancel setter below has the same rule.
		mShareDialogButtonAgree.setOnClickListener(listener);
	}
	
	public void setCancelButtonListener(View.OnClickListener listener)
	{
		mShareDialogButtonCancel.setOnClickListener(listener);
	}
}
