/*
 * Custom linear layout that, once its children are inflated, gives a heading and a footer text
 * view a bold condensed typeface loaded from the app's assets, then fills a spinner from a string
 * array resource. The constructors only store the context, which onFinishInflate later uses for
 * both the assets and the resources.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnoto.util.MappickSpinnerAdapter;

public class SayHiDialog extends LinearLayout {
	private TextView mSayHiHeading;
	private TextView mSayHiFoot;
	private Context mContext;
	private Spinner mSpinner;
	
	public SayHiDialog(Context context) {
		super(context);		
		mContext = context;
	}

	public SayHiDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		
		mSayHiHeading = (TextView) findViewById(R.id.sayhi_heading);
		mSayHiFoot = (TextView) findViewById(R.id.sayhi_foot);
		mSpinner = (Spinner) findViewById(R.id.mappinner_sayhi_spinner);
		final Typeface roboto_bold_condensed = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		
		if (mSayHiHeading != null) {
			mSayHiHeading.setTypeface(roboto_bold_condensed);
		}
		if (mSayHiFoot != null) {
			mSayHiFoot.setTypeface(roboto_bold_condensed);
		}
		
		// Each entry of the name presentation string array becomes one spinner item, drawn with
		// the platform's simple spinner item layout.
		MappickSpinnerAdapter adapter = new MappickSpinnerAdapter(
				mContext,
	            android.R.layout.simple_spinner_item, 
	            mContext.getResources().getStringArray(R.array.name_presentation_arrays));
		mSpinner.setAdapter(adapter);
	}
}
