/*
 * Groups the map image view and a message list into one pane. Map calls pass straight to the image
 * view. showMessages shows the list and remembers the toggle button so hideMessage can reset it.
 * The list calls back messageShowPinsCallback or messageChatIdCopiedCallback; each reports the
 * message as read by posting a small JSON string of user id, type code, sender and timestamp.
 * setUserId, setAppType and setMainActivity should be called before any read report, since it uses
 * all three.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.galnoto.net.NetworkVariables;
import com.galnoto.net.PinSharer;
import com.galnoto.util.AppVariables;

import java.util.ArrayList;

public class MapImagePane extends FrameLayout {
	private static final String TAG = "MapImagePane";
	
	private Context mContext;
	private MapImageView mMapImageView;
	private MessageListView mMessageListView;
	
	private ToggleButton mMessageButton = null;
	
	private AppVariables.AppType mAppType = AppVariables.AppType.UNDIFINED;
	
	private MainActivity mMainActivity;
	
	/**
	 * Empty until setUserId; read reports embed whatever is here.
	 */
	private String mUserId = "";
	
	public MapImagePane(Context context) {
		super(context);
		mContext = context;
	}

	public MapImagePane(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MapImagePane(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	@Override
    protected void onFinishInflate() {
		 mMapImageView = (MapImageView) findViewById(R.id.mapimage_view_wrapper);
		 mMessageListView = (MessageListView) findViewById(R.id.message_list_vew);
		 // Gives the list a back-reference so it can call the two callbacks.
		 mMessageListView.setMapImagePane(this);
    }
	
	public void setMapImage(Bitmap map_image, int array_num_rows, int array_num_cols) {
		mMapImageView.setMapImage(map_image, array_num_rows, array_num_cols);
	}
	
	public Bitmap getMapScaledToView() {
		return mMapImageView.getMapScaledToView();
	}
	
	public boolean isMapScaledToFitView() {
		return mMapImageView.isMapScaledToFitView();
	}
	
	public void setMainActivity(MainActivity main_activity) {
		mMainActivity = main_activity;
	}

	public void setUserId(String user_id) {
		mUserId = user_id;
	}

	public void setAppType(AppVariables.AppType app_type) {
		mAppType = app_type;
	}
	
	public void showMessages(ArrayList<AppVariables.MappickerMessage> pinner_messages, ToggleButton message_button) {
		mMessageListView.showMessages(pinner_messages, message_button);
		// Kept so hideMessage can reset this button later.
		mMessageButton = message_button;
		mMessageListView.setVisibility(View.VISIBLE);
	}
	
	public boolean isShowingMessages() {
		return (mMessageListView.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * The button stays null, and is left alone, if showMessages has never run.
	 */
	public void hideMessage() {
		mMessageListView.setVisibility(View.GONE);
		if (mMessageButton != null) {
			mMessageButton.setChecked(false);
			mMessageButton.setTextColor(android.graphics.Color.WHITE);
		}
	}

	/**
	 * Hides the list, shows the message's pins on the map, then reports the message as read.
	 */
	public void messageShowPinsCallback(ArrayList<NetworkVariables.AppLocation> app_loc, AppVariables.MappickerMessage pinner_message) {
		hideMessage();
		mMapImageView.showPickFlagsOnMapFromMessage(app_loc);
		sendMessageReadToServer(pinner_message);
	}

	public void messageChatIdCopiedCallback(AppVariables.MappickerMessage pinner_message) {
		sendMessageReadToServer(pinner_message);
	}

	/**
	 * Only hi and chat-invitation messages are reported; any other type sends nothing.
	 */
	private void sendMessageReadToServer(AppVariables.MappickerMessage pinner_message) {
		if (pinner_message.message_type == AppVariables.MappickerMessageType.MESSAGE_HI)
			sendHiMessagesReadToServer(pinner_message);
		else if (pinner_message.message_type == AppVariables.MappickerMessageType.MESSAGE_INVITE_CHAT)
			sendChatMessagesReadToServer(pinner_message);
	}

	private void sendHiMessagesReadToServer(AppVariables.MappickerMessage pinner_message) {
		// For user "u1", sender "f9" and timestamp 120 this builds
		// {"u":"u1","ty":"hi","fr":"f9","ts":120}.
		String post_msg_read = "{\"u\":\"" + mUserId + "\",\"ty\":";
		post_msg_read += "\"hi\",\"fr\":\"" + pinner_message.from_user_id + "\",\"ts\":" + pinner_message.timestamp_in_minutes + "}";
		PinSharer.sendMessageReadToServer(mAppType, mMainActivity.getMapLoader().getMapCompositeVersion(), post_msg_read, mMainActivity.getNetworkManager());
	}

	private void sendChatMessagesReadToServer(AppVariables.MappickerMessage pinner_message) {
		String post_msg_read = "{\"u\":\"" + mUserId + "\",\"ty\":";
		// The type code is a two-letter code for whichever of the three supported chat apps sent
		// the invitation.
		if (pinner_message.which_chat == AppVariables.SupportedChatApp.CHAT_WECHAT)
			post_msg_read += "\"we\"";
		else if (pinner_message.which_chat == AppVariables.SupportedChatApp.CHAT_KAKAOTALK)
			post_msg_read += "\"kk\"";
		else if (pinner_message.which_chat == AppVariables.SupportedChatApp.CHAT_LINE)
			post_msg_read += "\"ln\"";
		// The timestamp goes in unquoted, as a JSON number in minutes.
		post_msg_read += ",\"fr\":\"" + pinner_message.from_user_id + "\",\"ts\":" + pinner_message.timestamp_in_minutes + "}";
		PinSharer.sendMessageReadToServer(mAppType, mMainActivity.getMapLoader().getMapCompositeVersion(), post_msg_read, mMainActivity.getNetworkManager());
	}
}
