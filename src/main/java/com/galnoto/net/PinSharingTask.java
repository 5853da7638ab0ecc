/*
 * Network task for the sharing endpoint: it sends the prebuilt params string as the body to the
 * server URL plus SHARING_PATH and reads the reply according to the request type. Replies to the
 * POST types are read as plain text; replies to GET_PIN_SHARE and GET_MESSAGES are zlib-inflated
 * and parsed with Jackson into lists that PinSharer reads through the getters once the task is
 * finished. mResponseString hands the text from the readers to the parsers and is emptied after a
 * successful parse. Any parse failure leaves the matching list null rather than partly filled.
 */
package com.galnoto.net;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnoto.net.NetworkVariables.AppLocation;
import com.galnoto.util.AppVariables.MappickerMessage;
import com.galnoto.util.AppVariables.MappickerMessageType;
import com.galnoto.util.AppVariables.MappickersPins;
import com.galnoto.util.AppVariables.SupportedChatApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.InflaterInputStream;

public class PinSharingTask extends NetworkTask {
	private static final String TAG = "PostSharingTask";
	
	/**
	 * Keys of the pin share JSON, matching what PinSharer.composeAndSendPinSharingToServer writes:
	 * {u, p:{rc:[{r,c}], v}}.
	 */
	private static final String TAG_HI_USER_ID = "u";
	private static final String TAG_HI_VERSION = "v";
	private static final String TAG_HI_PINS = "p";
	private static final String TAG_HI_PINS_ROWCOL = "rc";
	private static final String TAG_HI_PINS_ROW = "r";
	private static final String TAG_HI_PINS_COL = "c";
	
	/**
	 * Keys of each message object; its pins block reuses the same p/rc/r/c shape plus the v key of
	 * the pin share.
	 */
	private static final String TAG_CHAT_FROM_USER_ID = "fr";
	private static final String TAG_CHAT_TYPE = "ty";
	private static final String TAG_CHAT_WECHATID = "wi";
	private static final String TAG_CHAT_KAKAOTALKID = "ki";
	private static final String TAG_CHAT_LINECHATID = "li";
	private static final String TAG_CHAT_TIMESTAMP = "ts";
	private static final String TAG_CHAT_PINS = "p";
	private static final String TAG_CHAT_PINS_ROWCOL = "rc";
	private static final String TAG_CHAT_PINS_ROW = "r";
	private static final String TAG_CHAT_PINS_COL = "c";
	
	private String mResponseString;
	/**
	 * Null until a GET_PIN_SHARE reply parses, and set back to null on any failure;
	 * mMappickersMessages follows the same rule for GET_MESSAGES.
	 */
	private ArrayList<MappickersPins> mMappickersPins = null;
	private ArrayList<MappickerMessage> mMappickersMessages = null;
	
	protected PinSharingTask(RequestInfo request) {
		mRequestInfo = request;
	}
	
	@Override
	protected String getRequestUrl() {
		String serverName = NetworkVariables.getServerUrl();
        return serverName + NetworkVariables.SHARING_PATH;
	}

	@Override
	protected String getRequestBody() {
		// The whole params string built by PinSharer, including the app URL part and act code,
		// becomes the request body.
		return mRequestInfo.params;
	}	

	@Override
	protected void parseResponse(InputStream responseStream) throws IOException {
		// FACEBOOK_POST_NOTICE is grouped with the plain-text types here, though PinSharer sends
		// that type through SocialNoticeTask.
		switch (mRequestInfo.type) {
		case POST_PIN_SHARE:
		case POST_MESSAGES:
		case POST_MESSAGE_READ:
		case FACEBOOK_POST_NOTICE:
			getResponseString(responseStream);
			break;
		case GET_PIN_SHARE:
			// Fetch replies arrive compressed, and parsing runs right after inflation within the
			// same call.
			getResponseStringFromCompressedInput(responseStream);
			parsePinShareJsonReply();
			break;
		case GET_MESSAGES:
			getResponseStringFromCompressedInput(responseStream);
			parseMessageJsonReply();
			break;
		default:
			break;
		}
	}

	private void getResponseString(InputStream in) throws IOException {
		// readLine drops line terminators, so a multi-line reply is joined without separators; the
		// reader decodes with the platform default charset.
		BufferedReader buffer_reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer buffer = new StringBuffer ();
		String line;
        while ((line = buffer_reader.readLine()) != null) buffer.append(line);
        mResponseString = buffer.toString();
		
	}
	
	private void getResponseStringFromCompressedInput(InputStream in_compressed) throws IOException {		
		
		// try-with-resources closes the inflater, which also closes the response stream it wraps.
		try (InputStream in = new InflaterInputStream(in_compressed)) {
			
			ByteArrayOutputStream out_decompressed_json = new ByteArrayOutputStream();
			byte[] buffer = new byte[10240]; 
			int len;
		    // Copies in 10 KB chunks until read returns -1 at end of stream.
		    while((len = in.read(buffer)) > 0) {
		    	out_decompressed_json.write(buffer, 0, len);
		    }
		   
		    out_decompressed_json.close();
		    mResponseString = out_decompressed_json.toString("UTF-8");
		 } catch (Exception e) {
			 // Any failure, such as data that is not zlib-compressed, becomes an empty string,
			 // which both parsers treat as no result.
			 mResponseString = "";
		 }
		 
	}
	
	public void clearResponseString() {
		mResponseString = "";
		// System.gc only requests a collection; the JVM may run it later or not at all.
		System.gc();
	}
	
	
	public void setIsPost() {
		mIsPost = true;
	}
	

	public ArrayList<MappickersPins> getRetrievedMappickersPins() {		
		return mMappickersPins;
	}
	
	public ArrayList<MappickerMessage> getRetrievedMappickersMessages() {
		return mMappickersMessages;
	}
	
	
	public void parsePinShareJsonReply() {
		try {
			// An empty string means reading failed or nothing came back, so the list is left null
			// instead of empty.
			if (!mResponseString.equals("")) {
				mMappickersPins = new ArrayList<MappickersPins> ();
				ObjectMapper mapper = new ObjectMapper();
				ArrayList<Map<String,Object>> items_array_json;
				// Read as a list of untyped maps, in which nested objects and arrays arrive as Map
				// and ArrayList and whole numbers that fit in an int arrive as Integer, which the
				// casts below rely on.
				items_array_json = (ArrayList) mapper.readValue(mResponseString, new TypeReference<ArrayList<Map>>(){});
				for (Map<String,Object> app_item_json : items_array_json) {
					MappickersPins mappicker_pins = new MappickersPins ();
					
					mappicker_pins.user_id = (String) app_item_json.get(TAG_HI_USER_ID);
					
					Map<String,Object> json_pins = (Map) app_item_json.get(TAG_HI_PINS);
					// A missing or non-integer "v" throws here and fails the whole reply.
					int version = (Integer) json_pins.get(TAG_HI_VERSION);
					ArrayList<Map<String,Object>> rowcol_array = 
						(ArrayList<Map<String, Object>>) json_pins.get(TAG_HI_PINS_ROWCOL);
					
					for (Map<String, Object> one_rowcol : rowcol_array) {
						AppLocation app_location = new AppLocation ();
						app_location.row = (Integer) one_rowcol.get(TAG_HI_PINS_ROW);
						app_location.col = (Integer) one_rowcol.get(TAG_HI_PINS_COL);
						mappicker_pins.pins.add(app_location);
					}
					mMappickersPins.add(mappicker_pins);
				}
				// Frees the reply text once its contents are held in the list.
				mResponseString = "";
			} else {
				mMappickersPins = null;
			}
		} catch (JsonParseException e) {
			
			mMappickersPins = null;
		} catch (JsonMappingException e) {
			mMappickersPins = null;
		} catch (IOException e) {
			mMappickersPins = null;
		} catch (Exception e) {
			// Any other failure, such as a missing key (NullPointerException on unboxing) or a
			// number too large for Integer (ClassCastException), also discards every entry parsed
			// so far.
			mMappickersPins = null;
		}
	}
	
	
	public void parseMessageJsonReply() {
		try {
			if (!mResponseString.equals("")) {
				mMappickersMessages = new ArrayList<MappickerMessage> ();
				ObjectMapper mapper = new ObjectMapper();
				ArrayList<Map<String,Object>> items_array_json;
				items_array_json = (ArrayList) mapper.readValue(mResponseString, new TypeReference<ArrayList<Map>>(){});
				for (Map<String,Object> app_item_json : items_array_json) {
					MappickerMessage mappicker_message = new MappickerMessage ();
					mappicker_message.from_user_id = (String) app_item_json.get(TAG_CHAT_FROM_USER_ID);
					String message_type = (String) app_item_json.get(TAG_CHAT_TYPE);
					// A missing "ty" throws NullPointerException here and voids the whole list; a
					// type other than the four listed leaves message_type and the chat id fields
					// unassigned here.
					if (message_type.equals("hi")) {
						mappicker_message.message_type = MappickerMessageType.MESSAGE_HI;
					} else if (message_type.equals("we")) {
						// Invite types fill only the id for the named chat app, set the other two
						// ids to empty strings and record the app in which_chat.
						mappicker_message.message_type = MappickerMessageType.MESSAGE_INVITE_CHAT;
						mappicker_message.wechat_id = (String) app_item_json.get(TAG_CHAT_WECHATID);
						mappicker_message.kakaotalk_id = "";
						mappicker_message.linechat_id = "";
						mappicker_message.which_chat = SupportedChatApp.CHAT_WECHAT;
					} else if (message_type.equals("kk")) {
						mappicker_message.message_type = MappickerMessageType.MESSAGE_INVITE_CHAT;
						mappicker_message.wechat_id = "";
						mappicker_message.kakaotalk_id = (String) app_item_json.get(TAG_CHAT_KAKAOTALKID);
						mappicker_message.linechat_id = "";
						mappicker_message.which_chat = SupportedChatApp.CHAT_KAKAOTALK;
					} else if (message_type.equals("ln")) {
						mappicker_message.message_type = MappickerMessageType.MESSAGE_INVITE_CHAT;
						mappicker_message.wechat_id = "";
						mappicker_message.kakaotalk_id = "";
						mappicker_message.linechat_id = (String) app_item_json.get(TAG_CHAT_LINECHATID);
						mappicker_message.which_chat = SupportedChatApp.CHAT_LINE;
					}
					// Unboxed directly, so a missing or non-integer "ts" fails the whole parse.
					mappicker_message.timestamp_in_minutes = (Integer) app_item_json.get(TAG_CHAT_TIMESTAMP);
					
					// The pins block is read exactly like a pin share entry, again requiring "v"
					// and "rc".
					Map<String,Object> json_pins = (Map) app_item_json.get(TAG_CHAT_PINS);
					int version = (Integer) json_pins.get(TAG_HI_VERSION);
					ArrayList<Map<String,Object>> rowcol_array = 
						(ArrayList<Map<String, Object>>) json_pins.get(TAG_CHAT_PINS_ROWCOL);
					
					for (Map<String, Object> one_rowcol : rowcol_array) {
						AppLocation app_location = new AppLocation ();
						app_location.row = (Integer) one_rowcol.get(TAG_CHAT_PINS_ROW);
						app_location.col = (Integer) one_rowcol.get(TAG_CHAT_PINS_COL);
						mappicker_message.pins.add(app_location);
					}
					mMappickersMessages.add(mappicker_message);
				}
				mResponseString = "";
			} else {
				mMappickersMessages = null;
			}
		} catch (JsonParseException e) {
			mMappickersMessages = null;
		} catch (JsonMappingException e) {
			mMappickersMessages = null;
		} catch (IOException e) {
			mMappickersMessages = null;
		} catch (Exception e) {
			mMappickersMessages = null;
		}
	}
}
