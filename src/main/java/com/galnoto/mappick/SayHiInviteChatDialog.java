/*
 * Custom linear layout that, after inflation, loads a bold condensed typeface from the app's
 * assets and applies it to the say-hi and chat heading text views.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SayHiInviteChatDialog extends LinearLayout {
	private TextView mSayHi;
	private TextView mInviteChat;
	private Context mContext;
	
	public SayHiInviteChatDialog(Context context) {
		super(context);		
		mContext = context;
	}

	public SayHiInviteChatDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		mSayHi = (TextView) findViewById(R.id.connect_sayhi_heading);
		mInviteChat = (TextView) findViewById(R.id.connect_chat_heading);
		// Either heading may be absent from the inflated layout; a missing one is skipped rather
		// than styled.
		final Typeface roboto_bold_condensed = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		
		if (mSayHi != null) {
			mSayHi.setTypeface(roboto_bold_condensed);
		}
		if (mInviteChat != null) {
			mInviteChat.setTypeface(roboto_bold_condensed);
		}
		
	}
}
