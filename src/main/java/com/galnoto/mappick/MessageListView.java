/*
 * Wraps the message ListView from the inflated layout and fills it on demand. showMessages builds
 * a new MessageListAdapter over the given messages, gives it the stored map pane and the caller's
 * toggle button, and sets it on the list.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.galnoto.util.AppVariables;

import java.util.ArrayList;

public class MessageListView extends LinearLayout {
	
	private static final String TAG = "MessageListView";
	
	private Context mContext;
	private ListView mMessageList;
	private MapImagePane mMapImagePane;

	public MessageListView(Context context) {
		super(context);
		mContext = context;
	}

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	@Override
	protected void onFinishInflate() {
		// Runs once the children exist; showMessages relies on mMessageList being set here.
		mMessageList = (ListView) findViewById(R.id.message_list);
	}
	
	public void setMapImagePane(MapImagePane map_image_pane) {
		mMapImagePane = map_image_pane;
	}
	
	public void showMessages(ArrayList<AppVariables.MappickerMessage> pinner_messages, ToggleButton message_button) {
		// The map pane is copied into the new adapter at this point, so setMapImagePane must be
		// called before this method for its click handlers to reach the pane.
		MessageListAdapter adapter = new MessageListAdapter(mContext, pinner_messages);
		adapter.setMapImagePane(mMapImagePane);
		adapter.setMessageButton(message_button);
		mMessageList.setAdapter(adapter);
		
	}

}
