/*
 * Shared constants and plain data holders: screen-size thresholds and grid limits that
 * ImageHelper.determineIconSize reads to pick rows, columns and icon size, the chat app in use
 * with its type tags, default colours, and pin and message containers whose public fields callers
 * fill in directly.
 */
package com.galnoto.util;

import com.galnoto.net.NetworkVariables;

import java.util.ArrayList;

public class AppVariables 
{	
	/**
	 * AppType picks the external save file names in ExternalStorage; UNDIFINED maps to an empty
	 * name there, so its path is the save directory itself.
	 */
	public enum AppType
	{
		GAME,
		HEALTH_LIFESTYLE,
        UNDIFINED
    }
	
	
	public static final int MIN_ICON_SIZE = 60;
	public static final int MAX_ICON_SIZE = 120;
	
	/**
	 * determineIconSize checks view height against 2360 and view width against 1600 for the huge
	 * tier, and both against 800 for the large tier.
	 */
	public static final int LARGE_SCREEN_DIM_THRESHOLD = 800;
	public static final int HUGE_SCREEN_HEIGHT_THRESHOLD = 2360;
	public static final int HUGE_SCREEN_WIDTH_THRESHOLD = 1600;
	
	/**
	 * The normal-screen minimum and maximum are both 5, so after clamping a view under 800 pixels
	 * always gets exactly 5 rows and 5 columns.
	 */
	public static final int MIN_NUM_ROWS_IN_ONE_PAGE = 5;
	public static final int MAX_NUM_ROWS_IN_ONE_PAGE = 5;
	public static final int MAX_NUM_ROWS_IN_ONE_PAGE_LARGE_SCREEN = 6;
	public static final int MAX_NUM_ROWS_IN_ONE_PAGE_HUGE_SCREEN = 7;
	public static final int MIN_NUM_COLS_IN_ONE_PAGE = 5;
	public static final int MAX_NUM_COLS_IN_ONE_PAGE = 5;
	public static final int MAX_NUM_COLS_IN_ONE_PAGE_LARGE_SCREEN = 6;
	public static final int MAX_NUM_COLS_IN_ONE_PAGE_HUGE_SCREEN = 7;


    /* chat app in use */
    public static final SupportedChatApp USE_WHICH_CHAT = SupportedChatApp.CHAT_LINE;
    public enum SupportedChatApp {
        CHAT_NONE,
        CHAT_WECHAT,
        CHAT_KAKAOTALK,
        CHAT_LINE,
        CHAT_WHATSAPP
    }
    /* chat type names: kakaotalk, wechat, linechat */
    public static final String TYPENAME_KAKAOTALK = "kk"; /* exact 2-chars, compare with String.equals */
    public static final String TYPENAME_WECHAT = "we";
    public static final String TYPENAME_LINECHAT = "ln";
    /* default app colors */
    public static final int APP_HOLO_LIGHT = 0xff33b5e5;
    public static final int APP_HOLO_DARK = 0xff0099cc;
    public static final int APPVIEW_PAGES_NUM_ROW = 3;
    public static final int APPVIEW_PAGES_NUM_COL = 3;
    public static final int NAVIGATION_PREVIEW_SIZE = 2;

    public enum MappickerId {
        SELF, PICKER_1, PICKER_2, PICKER_FROM_MESSAGE
    }
    public static class MappickersPins {
        public ArrayList<NetworkVariables.AppLocation> pins = new ArrayList<NetworkVariables.AppLocation>();
        public String user_id = "";
    };


    /** types of messages that can be exchanged between mappickers. */
    public enum MappickerMessageType {
        MESSAGE_HI,
        MESSAGE_INVITE_CHAT
    }
    public static class MappickerMessage { /* message for send dialog as well as receive notification. */
        public String from_user_id, kakaotalk_id, wechat_id, linechat_id, from_user_adjective;
        public int timestamp_in_minutes;
        public SupportedChatApp which_chat = SupportedChatApp.CHAT_NONE;

        /* pins carried by the message */
        public ArrayList<NetworkVariables.AppLocation> pins = new ArrayList<NetworkVariables.AppLocation>();
        public MappickerMessageType message_type;
        /**
         * The sender and the three chat ids start empty; from_user_adjective and message_type stay
         * null until assigned.
         */
        public MappickerMessage() {
            from_user_id = "";
            kakaotalk_id = "";
            wechat_id = "";
            linechat_id = "";
        }
    }

}
