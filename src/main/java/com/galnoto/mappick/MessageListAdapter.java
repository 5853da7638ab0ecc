/*
 * Fills a list with user messages, one row per message. The row layout comes from the app-wide
 * chat setting and the row content from each message's type. MessageListView builds one adapter
 * for each message list and hands it the map pane and the message toggle button before any row can
 * be tapped. A row's show-pins button passes the message's pins back to the map pane. On an invite
 * row, the copy button puts the sender's chat ID on the clipboard and then notifies the map pane.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galnoto.util.AppVariables;

import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<AppVariables.MappickerMessage> data;
	private LayoutInflater inflater=null;
	/**
	 * The three chat icons and the pin flag are decoded once, in the constructor, and reused by
	 * the rows instead of being decoded for each row.
	 */
	private Bitmap mWeChatIcon;
	private Bitmap mKakaoTalkIcon;
	private Bitmap mLineChatIcon;
	private Bitmap mPickFlag;
	/**
	 * Both are set through setters after construction and are used inside click handlers, so they
	 * must be set before a row is tapped.
	 */
	private MapImagePane mMapImagePane;
	private ToggleButton mMessageButton;

	public MessageListAdapter(Context context, ArrayList<AppVariables.MappickerMessage> pinner_messages) {
		mContext = context;
		data=pinner_messages;
		inflater=LayoutInflater.from(context);
		mWeChatIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.wechat_icon);
		mKakaoTalkIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kakaotalk);
		mLineChatIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.line_icon);
		mPickFlag = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pin48x48);
	}
	
	public void setMapImagePane(MapImagePane map_image_pane) {
		mMapImagePane = map_image_pane;
	}
	
	public void setMessageButton(ToggleButton message_button) {
		mMessageButton = message_button;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the text, image, visibility and listeners the previous message gave
        // it, which is why the hi and invite branches below each set the copy button's and hint's
        // visibility again.
        View vi=convertView;
        if(convertView==null) {
			// Only a new row is inflated. Its layout comes from the global USE_WHICH_CHAT setting,
			// not from the message, so all rows use the same layout.
			switch (AppVariables.USE_WHICH_CHAT) {
			case CHAT_WECHAT:
				vi = inflater.inflate(R.layout.message_list_row, null); 
				break;
			case CHAT_KAKAOTALK:
				vi = inflater.inflate(R.layout.message_list_row_kakao, null); 
				break;
			case CHAT_LINE:
				vi = inflater.inflate(R.layout.message_list_row_linechat, null); 
				break;
			default:
				break;
			}
        }

        TextView message_body = (TextView)vi.findViewById(R.id.message_body);
        Button message_show_pin_button = (Button)vi.findViewById(R.id.message_show_pin_button);
        ImageView thumb_image = (ImageView)vi.findViewById(R.id.message_list_image);
        Button message_copy_chatid_button = null;
		TextView message_chat_hint = null;
		// The copy button and hint have different IDs in each layout, so they are looked up with
		// the same global setting that chose the layout.
		switch (AppVariables.USE_WHICH_CHAT) {
		case CHAT_WECHAT:
			message_copy_chatid_button = (Button)vi.findViewById(R.id.message_copy_wechatid_button);
			message_chat_hint = (TextView)vi.findViewById(R.id.message_wechat_hint);
			break;
		case CHAT_KAKAOTALK:
			message_copy_chatid_button = (Button)vi.findViewById(R.id.message_copy_kakaotalkid_button);
			message_chat_hint = (TextView)vi.findViewById(R.id.message_kakaotalk_hint);
			break;
		case CHAT_LINE:
			message_copy_chatid_button = (Button)vi.findViewById(R.id.message_copy_linechatid_button);
			message_chat_hint = (TextView)vi.findViewById(R.id.message_linechat_hint);
			break;
		default:
			break;
		}
        // Final so the listeners below can capture this row's message; the show-pins listener is
        // replaced on every call, so a recycled row acts on its current message.
        final AppVariables.MappickerMessage pinner_message = data.get(position);
        
        message_show_pin_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unchecks the message toggle and restores its white text, then asks the map pane
				// to show this message's pins, passed along with the message itself.
				mMessageButton.setChecked(false);
				mMessageButton.setTextColor(Color.WHITE);
				mMapImagePane.messageShowPinsCallback(pinner_message.pins, pinner_message);
			}
		});
        
        AppVariables.MappickerMessageType message_type = pinner_message.message_type;
        if (message_type == AppVariables.MappickerMessageType.MESSAGE_HI) {
        	// Hi rows show a greeting with the pin flag and hide the copy button and hint, which a
        	// recycled invite row may have left visible.
        	message_body.setText(composeText(pinner_message.from_user_adjective));
        	thumb_image.setImageBitmap(mPickFlag);
        	message_copy_chatid_button.setVisibility(View.GONE);
        	message_chat_hint.setVisibility(View.GONE);
        }
        else if (message_type == AppVariables.MappickerMessageType.MESSAGE_INVITE_CHAT) {
        	// The text, icon and button label follow the message's own which_chat, which is a
        	// separate value from the global setting that chose the layout.
        	if (pinner_message.which_chat == AppVariables.SupportedChatApp.CHAT_WECHAT) {
        		message_body.setText("WeChat ID '" + pinner_message.wechat_id + "' invites you to chat!");
        		thumb_image.setImageBitmap(mWeChatIcon);
            	message_chat_hint.setText("Copy ID, open WeChat, paste ID to add for chat.");
            	message_copy_chatid_button.setText("Copy WeChat ID");
        	}
        	else if (pinner_message.which_chat == AppVariables.SupportedChatApp.CHAT_KAKAOTALK) {
        		message_body.setText("KakaoTalk ID '" + pinner_message.kakaotalk_id + "' invites you to chat!");
        		thumb_image.setImageBitmap(mKakaoTalkIcon);
            	message_chat_hint.setText("Copy ID, open KakaoTalk, paste ID to add for chat.");
            	message_copy_chatid_button.setText("Copy Kakao ID");
        	}
        	else if (pinner_message.which_chat == AppVariables.SupportedChatApp.CHAT_LINE) {
        		message_body.setText("LINE Chat ID '" + pinner_message.linechat_id + "' invites you to chat!");
        		thumb_image.setImageBitmap(mLineChatIcon);
            	message_chat_hint.setText("Copy ID, open LINE Chat, paste ID to add for chat.");
            	message_copy_chatid_button.setText("Copy LINE Chat ID");
        	}
        	// Set visible explicitly because the recycled row may have been a hi row with these
        	// views hidden.
        	message_copy_chatid_button.setVisibility(View.VISIBLE);
        	message_chat_hint.setVisibility(View.VISIBLE);
        	
        	message_copy_chatid_button.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// Uses the older android.text ClipboardManager, whose setText puts plain text
    				// on the clipboard. The ID is chosen from which_chat when the button is
    				// tapped.
    				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
    				if (pinner_message.which_chat == AppVariables.SupportedChatApp.CHAT_WECHAT) {
    					clipboard.setText(pinner_message.wechat_id);
    				}
    				else if (pinner_message.which_chat == AppVariables.SupportedChatApp.CHAT_KAKAOTALK) {
    					clipboard.setText(pinner_message.kakaotalk_id);
    				}
    				else if (pinner_message.which_chat == AppVariables.SupportedChatApp.CHAT_LINE) {
    					clipboard.setText(pinner_message.linechat_id);
    				}
    				// This runs after the copy for every chat type.
    				mMapImagePane.messageChatIdCopiedCallback(pinner_message);
    				
    			}
    		});
        	
        }
        
        return vi;
	}
	
	/**
	 * The match is exact and case-sensitive: "Amazing" gives "An Amazing app pinner says hi!",
	 * "Happy" gives "A Happy app pinner says hi!", and "amazing" also gets "A".
	 */
	private String composeText(String from_user_adjective) {
		if (from_user_adjective.equals("Amazing") || from_user_adjective.equals("Awesome")) {
			return "An " + from_user_adjective + " app pinner says hi!";
		}
		else {
			return "A " + from_user_adjective + " app pinner says hi!";
		}
	}

}
