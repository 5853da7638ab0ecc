/*
 * Shows a prompt to install the chat app chosen by AppVariables.USE_WHICH_CHAT, with its texts in
 * a bold condensed font from the app's assets. After inflation it picks the install text and
 * clickable layout that match that choice, so the layout must hold those ids. A click records
 * through MainActivity that the user is leaving for the app store, then opens the chat app's store
 * page. If no app handles market links, it opens the same page as a web address. Clicks do nothing
 * until setMainActivity has been called.
 */
package com.galnoto.mappick;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoto.util.AppVariables;

public class InviteChatDialog extends LinearLayout {

	// pointers and misc
	private Context mContext;
	/**
	 * Set through setMainActivity; the click listener needs it to open anything.
	 */
	private MainActivity mMainActivity;
	
	// messaging
	private TextView mInviteChatHeading;
	private TextView mInviteChatInstall;
	private TextView mInviteChatSendText; // explanation
	private LinearLayout mChatLayout;
	
	public InviteChatDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	public InviteChatDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	/**
	 * Call this before the user can tap the chat layout; while the activity is null a tap returns
	 * without action.
	 */
	public void setMainActivity(MainActivity main_activity) {
		mMainActivity = main_activity;
	}

	
	@Override
    protected void onFinishInflate() {
		
		mInviteChatHeading =(TextView) findViewById(R.id.invitechat_heading);
		// Each chat choice has its own install text; only the matching one is looked up, so only
		// it gets the font.
		switch(AppVariables.USE_WHICH_CHAT) {
			case CHAT_WECHAT:
				mInviteChatInstall =(TextView) findViewById(R.id.invitechat_wechat_install);
				break;
			case CHAT_KAKAOTALK:
				mInviteChatInstall =(TextView) findViewById(R.id.invitechat_kakaotalk_install);
				break;
			case CHAT_LINE:
				mInviteChatInstall =(TextView) findViewById(R.id.invitechat_linetalk_install);
				break;
		}
		mInviteChatSendText =(TextView) findViewById(R.id.invitechat_send_text);
		
		Typeface roboto_bold_condensed = Typeface.createFromAsset(mContext.getAssets(),"fonts/Roboto-BoldCondensed.ttf");
		if (mInviteChatHeading!= null) {mInviteChatHeading.setTypeface(roboto_bold_condensed);} // careful, can be null
		if (mInviteChatInstall!= null) {mInviteChatInstall.setTypeface(roboto_bold_condensed);}
		if (mInviteChatSendText!= null) {mInviteChatSendText.setTypeface(roboto_bold_condensed);}
		
		
		// The same setting picks the layout that takes the click.
		switch(AppVariables.USE_WHICH_CHAT) {
			case CHAT_WECHAT:
				mChatLayout = (LinearLayout) findViewById(R.id.mappinner_wechat_layout);
				break;
			case CHAT_KAKAOTALK:
				mChatLayout = (LinearLayout) findViewById(R.id.mappinner_kakaotalk_layout);
				break;
			case CHAT_LINE:
				mChatLayout = (LinearLayout) findViewById(R.id.mappinner_linetalk_layout);
				break;
		}
		mChatLayout.setOnClickListener(new LinearLayout.OnClickListener() {
        	@Override
        	public void onClick(View v) {
	        		
	        		if (mMainActivity != null) {
	            		try {
	            			// Marked before leaving so MainActivity can tell the user went to the
	            			// store; onResume clears it again.
	            			mMainActivity.setIsClickAwayToGooglePlay(true);
	            			switch(AppVariables.USE_WHICH_CHAT) {
		    					case CHAT_WECHAT:
		    						// The market scheme opens the store app straight at the
		    						// package's page.
		    						mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.tencent.mm")));
		    						break;
		    					case CHAT_KAKAOTALK:
		    						mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.kakao.talk")));
		    						break;
		    					case CHAT_LINE:
		    						mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"jp.naver.line.android")));
		    						break;
	            			}
		            		
	            		} catch (ActivityNotFoundException e) { // no app handles market:// links
	            			mMainActivity.setIsClickAwayToGooglePlay(true);
	            			switch(AppVariables.USE_WHICH_CHAT) {
		    					case CHAT_WECHAT:
		    						// The same page as a web address, which a browser can open
		    						// when nothing handles the market scheme.
		    						mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+"com.tencent.mm")));
		    						break;
		    					case CHAT_KAKAOTALK: 
		    						mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+"com.kakao.talk")));
		    						break;
		    					case CHAT_LINE:
		    						mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+"jp.naver.line.android")));
		    						break;
	            			}
	            		}
	        		}
        	}
		});
		
	}
	
}
