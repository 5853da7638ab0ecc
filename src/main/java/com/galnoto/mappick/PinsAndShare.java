/*
 * Runs the map tab's pick-sharing strip: one MapPinsButton whose label and click action follow a
 * four-step state (my picks, share, shake, connect), plus a close button and a message toggle.
 * Clicks move the state forward. They open a consent dialog that uploads the user's pin and
 * registers the accelerometer ShakeDetector. Each accepted shake then fetches other users' pins on
 * a worker thread and draws them, after which the button opens dialogs that post hi or chat-invite
 * messages through PinSharer. Four flags guarded by mShakeShakeLock decide whether a shake is
 * acted on, and the dialogs clear or restore them as they open and close. setMainActivity,
 * setMainView, setTabHost and setMapImageView must run after inflation and before any click or
 * incoming message, since the handlers dereference what they supply.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.galnoto.net.MapLoader;
import com.galnoto.net.PinSharer;
import com.galnoto.util.AppVariables;
import com.galnoto.util.AppVariables.AppType;
import com.galnoto.util.AppVariables.MappickerId;
import com.galnoto.util.AppVariables.MappickerMessage;
import com.galnoto.util.AppVariables.MappickerMessageType;
import com.galnoto.util.AppVariables.MappickersPins;
import com.galnoto.util.CustomTransparentDialog;
import com.galnoto.util.ShakeDetector;

import java.util.ArrayList;

public class PinsAndShare extends RelativeLayout implements OnClickListener {
	
	private final static String TAG = "PinsAndShare";
	
	/**
	 * Values of mState; the map pins button label and its click action both follow this value. The
	 * forward order is MYPICKS, SHARE (only before consent), SHAKE, CONNECT, and the close button
	 * or an incoming message list returns to MYPICKS.
	 */
	private final static int BUTTON_MYPICKS = 1;
	private final static int BUTTON_SHARE = 2;
	private final static int BUTTON_SHAKE = 3;
	private final static int BUTTON_CONNECT = 4;	
	
	protected Context mContext;
	
	private AppType mAppType = AppType.UNDIFINED;
	
	/**
	 * When false, onFinishInflate hides the map pins button and
	 * reShowButtonsWhenTabChangeBackToMap shows no strip buttons.
	 */
	private boolean mShowPinAndShare = false;
	private Button mButtonClose;
	private ToggleButton mMessageButton;
	private MapPinsButton mMapPinsButton;
	private MapLoader mMapLoader;
	private MapImageView mMapImageView;
	private MapImagePane mMapImagePane;
	private CustomizeTabHost mTabHost;
	
	private MainActivity mMainActivity;
	private MainView mMainView;
	
	private CustomTransparentDialog mInstalledAppAndShareDialog = null;
	private CustomTransparentDialog mShakeShakeHintDialog = null;
	private CustomTransparentDialog mSayHiInviteChatDialog = null;
	private CustomTransparentDialog mSayHiDialog = null;
	private CustomTransparentDialog mInviteChatDialog = null;
	
	/**
	 * Pinners from the latest shake answer, replaced wholesale by runShakeShake and read by
	 * showSayHiInviteChatDialog to pick the addressee; null when the server gave no answer.
	 */
	private ArrayList<MappickersPins> mMapPinners = new ArrayList<MappickersPins>();
	/**
	 * User ids addressed by the next hi or chat invite; both lists are rebuilt each time the
	 * connect dialog opens.
	 */
	private ArrayList<String> mMapPinnerToSayHi = new ArrayList<String>();
	private ArrayList<String> mMapPinnerToInviteChat = new ArrayList<String>();
	private ArrayList<MappickerMessage> mPinnerMessages = new ArrayList<MappickerMessage>();
	private EditText mChatIdEditText;
	/**
	 * Decides whether the message toggle is shown again when the state returns to MYPICKS or the
	 * map tab comes back.
	 */
	private boolean mHasMessage = true;
	
	/**
	 * Guards the four shake flags below, which onShake reads and which click handlers, dialog
	 * listeners and setMessages write.
	 */
	private Object mShakeShakeLock = new Object();
	/**
	 * Master switch for acting on shakes: turned on when the shake hint dialog closes or when
	 * SHAKE is entered from MYPICKS, and turned off by close, by the MYPICKS click and while any
	 * connect, hi or invite dialog is open.
	 */
	private boolean mShouldStartRespondToShake = false;
	private boolean mShouldPauseShakeDueToSendBack = false;
	/**
	 * False while a non-map tab is showing; hideAllButtonsDueToTabChange clears it and
	 * reShowButtonsWhenTabChangeBackToMap sets it again.
	 */
	private boolean mShouldShakeDueToTabChangeToMap = true;
	/**
	 * True while a received message list holds the strip in MYPICKS; cleared when the messages go
	 * away or the user clicks into share or shake.
	 */
	private boolean mShouldPauseShakeDueToGetMessage = false;
	
	/**
	 * Whether the user has agreed to share. It decides whether MYPICKS moves next to SHARE or
	 * straight to SHAKE, and which label close and setMessages restore.
	 */
	private boolean mHaveOkayedEnableShake = false;
	private int mState = BUTTON_MYPICKS; // default state
	private String mUserId = ""; 
	
    private final SensorManager mSensorManager;
	private final Sensor mAccelerometer;
    private ShakeDetector.OnShakeListener mOnShakeListener;
    private ShakeDetector mShakeDetector;
    /**
     * Starts at 0, so the first shake after creation always passes the separation check.
     */
    private long mLastTimeShakeTriggerMs;    
    /**
     * Minimum gap between accepted shakes. Example: one accepted at 10000 ms, a shake at 11000
     * (gap 1000) is ignored, and one at 11600 (gap 1600) is accepted and becomes the new
     * reference.
     */
    private int mShakesSeparationMs = 1500;
    
	public PinsAndShare(Context context) {
		this(context, null);
	}
	
	public PinsAndShare(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
    /**
     * Only the sensor handles and the shake listener are set up here; child views are looked up in
     * onFinishInflate and collaborators arrive through setters.
     */
    public PinsAndShare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        mContext = context;
        
        // ShakeDetector initialization
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without an accelerometer.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
 
        mOnShakeListener = new ShakeDetector.OnShakeListener() {
 
            @Override
			public void onShake() {
            	// All gate flags are read under the lock, so a dialog listener or setter on
            	// another thread can't change them half way through the check.
            	synchronized(mShakeShakeLock) {
	            	if (mShouldPauseShakeDueToSendBack ||
	            			mShouldPauseShakeDueToGetMessage) {
	            		return;
	            	}
	            	if (!mShouldShakeDueToTabChangeToMap) // while on message tabs.
	            		return;
	            	
	                if (mShouldStartRespondToShake) {
	                	// ignore shakes that come too close after the previous one
	                	long current_time = System.currentTimeMillis();
	                	// The comparison is strict, so a shake exactly 1500 ms after the last one
	                	// is ignored.
	                	if (current_time - mLastTimeShakeTriggerMs > mShakesSeparationMs) {
	                		mLastTimeShakeTriggerMs = current_time;
	                		// The server is asked on a worker thread, so neither the UI nor the
	                		// lock waits for it. The answer is applied on the UI thread, unless
	                		// close has stopped shake response in the meantime.
	                		new Thread(new Runnable() {
	                			@Override
	                			public void run() {
	                				// Blocks on the network; a null result reaches runShakeShake,
	                				// which then draws nothing and leaves the state unchanged.
	                				final ArrayList<MappickersPins> map_pinners = PinSharer.blockingGetPinSharingFromServer(mAppType, 
	                						mUserId, mMapLoader.getMapCompositeVersion(), mMainActivity.getNetworkManager());
	                				post(new Runnable() {
	                					@Override
	                					public void run() {
	                						// Read again because close or an opening dialog may
	                						// have turned shake response off while the request was
	                						// in flight; runShakeShake itself runs outside the
	                						// lock since it only touches views and this class's
	                						// fields on the UI thread.
	                						synchronized(mShakeShakeLock) {
	                							if (!mShouldStartRespondToShake)
	                								return;
	                						}
	                						runShakeShake(map_pinners);
	                					}
	                				});
	                			}
	                		}).start();
	                	}
	                }
            	}
             }
        };
        // Created once; it is registered with the sensor manager only when SHAKE is entered and
        // unregistered on close or detach.
        mShakeDetector = new ShakeDetector(mOnShakeListener);	    
    }
    
    public void setUserId(String user_id) {
    	mUserId = user_id;
    }

    /**
     * Used in CONNECT state; the tab host's app text is hidden whenever a strip button shows and
     * restored when it goes.
     */
    private void showOtherPickerButtons() {
		if (mButtonClose.getVisibility() != VISIBLE)
			mButtonClose.setVisibility(VISIBLE);
		
		mTabHost.hideAppTabText();
	}
	
	private void hideOtherPickerButtons() {
		if (mButtonClose.getVisibility() !=GONE) // real close!
			mButtonClose.setVisibility(GONE);
		
		mTabHost.showAppTabText();		
	}
	
	/**
	 * Restores the button that belongs to the current state after returning to the map tab: close
	 * in CONNECT, the message toggle in MYPICKS or SHARE if messages are held, and nothing extra
	 * in SHAKE. Shake gating is re-enabled whether or not the strip is shown.
	 */
	public void reShowButtonsWhenTabChangeBackToMap() {
		if (mShowPinAndShare) {
			if (mMapPinsButton != null)
				mMapPinsButton.setVisibility(VISIBLE);
			if (mState == BUTTON_CONNECT)
				showOtherPickerButtons();
			else if (mState == BUTTON_MYPICKS || mState == BUTTON_SHARE) {
				if (mHasMessage)
					showMessageButton();
			}
		}
	
		synchronized(mShakeShakeLock) {
			mShouldShakeDueToTabChangeToMap = true;
		}
	}

	private void showMessageButton() {
		if (mMessageButton.getVisibility() != VISIBLE)
			mMessageButton.setVisibility(VISIBLE);
		
		mTabHost.hideAppTabText();
	}
	
	public void setHasMessage(boolean has_message) {
		mHasMessage = has_message;
	}
	
	private void hideMessageButton() {
		if (mMessageButton.getVisibility() != GONE)
			mMessageButton.setVisibility(GONE);
		
		mTabHost.showAppTabText();
	}
	
	/**
	 * Lets other code suspend shake handling; the write is under the lock because onShake reads
	 * the flag.
	 */
	public void setShouldPauseShakeDueToSendBack(boolean pause_shake_due_to_send_back) {
		synchronized(mShakeShakeLock) {
			mShouldPauseShakeDueToSendBack = pause_shake_due_to_send_back;
		}
	}	
	
	/**
	 * Applies one shake answer on the UI thread. Other users' and message flags are cleared first,
	 * so each shake replaces the previous result instead of adding to it. Only the first pinner is
	 * drawn, under PICKER_1; the loop walks the rest without using them. A non-null answer moves
	 * SHAKE to CONNECT, so the next click opens the connect dialog; a null answer leaves the state
	 * and buttons as they were, with the old flags already gone.
	 */
	private void runShakeShake(ArrayList<MappickersPins> map_pinners) {
		mMapImageView.clearPickFlagViewNonSelf();
		mMapImageView.clearPickFlagViewFromMessage();
		if (mMapPinners != null) {
			mMapPinners.clear();
		}
		mMapPinners = map_pinners;
		
		if (mMapPinners != null) {	
			int i=0;
			for (MappickersPins one_pinner : mMapPinners) {
				// TODO: present non-self picks with proper symbols
				// because multiple pics from other people may be received,
				// so a mechanism of having dictionary and order of these pins should be
				// established. But for simplicity, only simple fixed ID is being demo now.
				if (i == 0) {
					mMapImageView.showPickFlagsOnMap(one_pinner.pins, MappickerId.PICKER_1);
				}
				i++;
			}
			// Only SHAKE advances. If the state changed meanwhile, for example an incoming message
			// reset it to MYPICKS, the label is left alone, yet the close button is still shown
			// below.
			if (mState == BUTTON_SHAKE) {
				mState = BUTTON_CONNECT;
				mMapPinsButton.setText(R.string.button_connect_label);
			}
			showOtherPickerButtons();
		}	
	}

	@Override
    protected void onFinishInflate() {
		// Children exist only after inflation, so setMainActivity and setMapImageView, which
		// forward to mMapPinsButton, must be called after this.
		mButtonClose = (Button)findViewById(R.id.pinshare_close_button);
		mMessageButton = (ToggleButton)findViewById(R.id.pinshare_message_button);
		mMapPinsButton = (MapPinsButton)findViewById(R.id.map_pins_button);
		mMapPinsButton.setOnClickListener(this);

		// Close leaves CONNECT or SHAKE: shake response is switched off and the detector
		// unregistered, the user's own and other users' flags are cleared while message flags
		// stay, and the label returns to discover or my picks depending on consent.
		mButtonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOtherPickerButtons();
	
				synchronized(mShakeShakeLock) {
					mShouldStartRespondToShake = false;
				}
				mSensorManager.unregisterListener(mShakeDetector);
				mMapImageView.clearPickFlagViewNonSelf();
				mMapImageView.clearPickFlagViewSelf();
				
				if (mHaveOkayedEnableShake) {
					mMapPinsButton.setText(R.string.button_discover_label);
				} else {
					mMapPinsButton.setText(R.string.button_mypicks_label);
				}
				mState = BUTTON_MYPICKS;
				// show message button when getting back to normal
				if (mHasMessage)
					showMessageButton();
			}
		});
		
		// Checking the toggle shows messages on the map pane and unchecking hides them; the text
		// colour marks the checked state.
		mMessageButton.setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton parent, boolean isChecked) {
						if (isChecked) {
							showMessages();
							mMessageButton.setTextColor(mContext.getResources().getColor(R.color.app_info_holo_bright));
						} else {
							hideMessages();
							mMessageButton.setTextColor(Color.WHITE);
						}
					}
				}
		);
		
		if (!mShowPinAndShare) {
			mMapPinsButton.setVisibility(GONE);
		}
	}

	/**
	 * Must run after inflation since it forwards to mMapPinsButton; it also supplies the map
	 * loader whose composite version tags every server call.
	 */
	public void setMainActivity(MainActivity main_activity) {
		mMainActivity = main_activity;
		mMapPinsButton.setMainActivity(main_activity);
		mMapLoader = mMainActivity.getMapLoader();
	}
	
	public void setMainView(MainView main_view) {
		mMainView = main_view;
	}
	
	/**
	 * Used when consent was given before, so the first click skips the consent dialog and goes
	 * straight to SHAKE.
	 */
	public void informHaveOkayedEnableShake() {
		mHaveOkayedEnableShake = true;
		mMapPinsButton.setText(R.string.button_discover_label);
	}

	public void setTabHost(CustomizeTabHost tabhost) {
		mTabHost = tabhost;
	}

	public void setMapImageView(MapImagePane map_image_pane, MapImageView map_image_view) {
		mMapImagePane = map_image_pane;
		mMapImageView = map_image_view;
		mMapPinsButton.setMapImageView(map_image_view);
	}
	
	public void setAppType(AppType app_type) {
		mAppType = app_type;
	}

	/**
	 * A non-null list means messages arrived. If the user is past MYPICKS, every open dialog is
	 * dismissed, shakes are paused, all pick flags are cleared and the state returns to MYPICKS,
	 * so messages never share the map with shake results. The toggle is shown only when the map
	 * tab is current. A null list means messages are gone: the pause is lifted and the toggle and
	 * message flags are hidden.
	 */
	public void setMessages(ArrayList<MappickerMessage> pinner_messages) {
		mPinnerMessages = pinner_messages;
		if (mPinnerMessages != null) {
			mHasMessage = true;
			// The button is null before inflation; mHasMessage is still recorded so the toggle can
			// be shown later.
			if (mMessageButton != null) {
				if (mState != BUTTON_MYPICKS) {
					if (mInstalledAppAndShareDialog != null) {
						mInstalledAppAndShareDialog.dismiss();
						mInstalledAppAndShareDialog = null;
					}
					if (mShakeShakeHintDialog != null) {
						mShakeShakeHintDialog.dismiss();
						mShakeShakeHintDialog = null;
					}
					if (mSayHiInviteChatDialog != null) {
						mSayHiInviteChatDialog.dismiss();
						mSayHiInviteChatDialog = null;
					}
					if (mSayHiDialog != null) {
						mSayHiDialog.dismiss();
						mSayHiDialog = null;
					}
					if (mInviteChatDialog != null) {
						mInviteChatDialog.dismiss();
						mInviteChatDialog = null;
					}
					// Shakes are paused rather than the detector unregistered; the pause lifts
					// when messages clear or the user clicks into share or shake.
					synchronized(mShakeShakeLock) {
						mShouldPauseShakeDueToGetMessage = true;
					}
					
					// clear all pickers flags visible!
					if (mButtonClose.getVisibility() != GONE)
						mButtonClose.setVisibility(GONE);

					mMapImageView.clearPickFlagViewSelf();			
					mMapImageView.clearPickFlagViewNonSelf();
					mMapImageView.clearPickFlagViewFromMessage();
					
					if (mHaveOkayedEnableShake) {
						mMapPinsButton.setText(R.string.button_discover_label);
					} else {
						mMapPinsButton.setText(R.string.button_mypicks_label);
					}
					mState = BUTTON_MYPICKS;
				}
				
				if (mTabHost.isMapImageTheCurrentTab()) {
					mMessageButton.setVisibility(VISIBLE);
					mTabHost.hideAppTabText();
				}
			}
		} else {
			synchronized(mShakeShakeLock) {
				mShouldPauseShakeDueToGetMessage = false;
			}
				
			mHasMessage = false;
			if (mMessageButton != null)
				mMessageButton.setVisibility(GONE);
			hideMessages();
			mMapImageView.clearPickFlagViewFromMessage();
			// In CONNECT the close button is showing, so the tab text stays hidden.
			if (mState != BUTTON_CONNECT)
				mTabHost.showAppTabText();
		}
	}
	
	/**
	 * On leaving the map tab, shakes are ignored until reShowButtonsWhenTabChangeBackToMap runs,
	 * and every strip button is hidden regardless of state; the null checks allow a call before
	 * inflation.
	 */
	public void hideAllButtonsDueToTabChange() {
		synchronized(mShakeShakeLock) {
			mShouldShakeDueToTabChangeToMap = false;
		}
		if (mButtonClose != null)
			mButtonClose.setVisibility(GONE);
		if (mMapPinsButton != null)
			mMapPinsButton.setVisibility(GONE);
		if (mMessageButton != null)
			mMessageButton.setVisibility(GONE);			
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view goes with its activity, and the shake sensor is let go with it.
		mSensorManager.unregisterListener(mShakeDetector);
	}
	
	/**
	 * Dispatches the map pins button click on mState. From MYPICKS the installed apps are shown,
	 * and with a connected network the state becomes SHARE before consent or SHAKE after it;
	 * without a network it stays MYPICKS. SHARE opens the consent dialog, SHAKE shows the how-to
	 * hint again, and CONNECT opens the connect dialog.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof MapPinsButton) {	
			if (mState == BUTTON_MYPICKS) {
				
				// Shakes are held off first; only the consented branch below turns them back on.
				synchronized(mShakeShakeLock) {
					mShouldStartRespondToShake = false;
				}
				
				mMapPinsButton.getAndShowInstalledApps();

				ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService
						(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when no network is active.
				if (netInfo != null && netInfo.isConnected()) {
					if (!mHaveOkayedEnableShake) {
						mMapPinsButton.setText(R.string.button_discover_label);
						mState = BUTTON_SHARE;
					} else {
						// already enabled. in this case, close message first. 
						hideMessages();
						hideMessageButton();
						synchronized(mShakeShakeLock) {
							mShouldPauseShakeDueToGetMessage = false;
						}	
						
						mMapPinsButton.setText(R.string.button_shake_label);
						mState = BUTTON_SHAKE;
						
						// enable shake detection
						mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_GAME);
						synchronized(mShakeShakeLock) {
							mShouldStartRespondToShake = true;
						}	
					}
				}
			} else if (mState == BUTTON_SHARE) {
				showEnableShakeDialog();	
				// hide all message in this case. Yes, right now it has to be the map image tab. 
				hideMessages();
				hideMessageButton();
				synchronized(mShakeShakeLock) {
					mShouldPauseShakeDueToGetMessage = false;
				}	
			} else if (mState == BUTTON_SHAKE) {
				showShakeHowToDialog();
			} else if (mState == BUTTON_CONNECT) {
				showSayHiInviteChatDialog();
			}
		}
	}
	
	/**
	 * Consent accepted: it is recorded here and in MainView, the state moves to SHAKE, the how-to
	 * hint opens, the detector is registered and the user's own pin is uploaded. Shake response
	 * itself is not turned on here; the hint dialog's cancel or dismiss listener does that, so
	 * shakes count only after the hint closes.
	 */
	private View.OnClickListener getAgreeButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInstalledAppAndShareDialog != null) {
					mInstalledAppAndShareDialog.dismiss();
					mInstalledAppAndShareDialog = null;
				}
				
				// do share work now
				mHaveOkayedEnableShake = true;
				mMainView.setHaveOkayedEnableShake(true);
				mMapPinsButton.setText(R.string.button_shake_label);
				mState = BUTTON_SHAKE;
				showShakeHowToDialog();
				
				// enable shake detection
				mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_GAME);
				sendPinSharingToServer();
			}
		};
	}
	
	/**
	 * Uploads the app location held by mMapPinsButton, tagged with the current map composite
	 * version.
	 */
	private void sendPinSharingToServer() {
		PinSharer.composeAndSendPinSharingToServer(mAppType, 
				mUserId, mMapPinsButton.getAppLocationInMap(), mMapLoader.getMapCompositeVersion(), 
				mMainActivity.getNetworkManager());
	}
	
	/**
	 * Builds the invite JSON by hand. Example: user id abc, service kk, chat id a"b and invitees x
	 * and y give {"u":"abc","ty":"kk","ki":"a\"b","to":[{"u":"x"},{"u":"y"}]}.
	 */
	private void sendChatMessagesToServer(MappickerMessageType message_type, String chat_id, String chat_service_name) {
		// must pack receiver into the string!

		String post_sharing = "{" + "\"u\"" + ":" + "\"" + mUserId + "\",";
		post_sharing += "\"ty\"" + ":" + "\"" + chat_service_name;
		
		// Each service code carries the chat id under its own key: we uses wi, kk uses ki, ln uses
		// li.
		if (chat_service_name.equals("we"))
			post_sharing += "\",\"wi\":\"";
		else if (chat_service_name.equals("kk"))
			post_sharing += "\",\"ki\":\"";
		else if (chat_service_name.equals("ln"))
			post_sharing += "\",\"li\":\"";
		
		// chat id is typed by the user, so escape it for the JSON string
		post_sharing += chat_id.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"to\":";

		String pin_loc_str = "[";
		int i = 0;
		// The counter puts a comma after every entry but the last; an empty list gives [] and so
		// an invite with no receivers.
		for (String one_id : mMapPinnerToInviteChat) {
			pin_loc_str += "{" + "\"u\"" + ":" + "\"" + one_id + "\"" + "}";
			i++;
			if (i != mMapPinnerToInviteChat.size())
				pin_loc_str += ",";
		}
		pin_loc_str += "]";
		post_sharing += pin_loc_str + "}";

		PinSharer.sendMessageToServer(mAppType, mMapLoader.getMapCompositeVersion(), post_sharing, 
				mMainActivity.getNetworkManager());		
	}

	/**
	 * Same layout as the invite but with type hi and no chat id, for example
	 * {"u":"abc","ty":"hi","to":[{"u":"x"}]}.
	 */
	private void sendHiMessagesToServer(MappickerMessageType message_type) {
		// must pack receiver into the string!

		String post_sharing = "{" + "\"u\"" + ":" + "\"" + mUserId + "\",";
		post_sharing += "\"ty\"" + ":" + "\"" + "hi" + "\",\"to\":";

		String pin_loc_str = "[";
		int i = 0;
		for (String one_id : mMapPinnerToSayHi) {
			pin_loc_str += "{" + "\"u\"" + ":" + "\"" + one_id + "\"" + "}";
			i++;
			if (i != mMapPinnerToSayHi.size())
				pin_loc_str += ",";
		}
		pin_loc_str += "]";
		post_sharing += pin_loc_str + "}";

		PinSharer.sendMessageToServer(mAppType, mMapLoader.getMapCompositeVersion(), post_sharing, 
				mMainActivity.getNetworkManager());		
	}	
	
	/**
	 * Consent declined: the user's own flag is cleared and the state returns to MYPICKS, with the
	 * message toggle shown again if messages are held.
	 */
	private View.OnClickListener getCancelButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInstalledAppAndShareDialog != null) {
					mInstalledAppAndShareDialog.dismiss();
					mInstalledAppAndShareDialog = null;
				}

				// get back to mypicks
				mMapImageView.clearPickFlagViewSelf();
				mMapPinsButton.setText(R.string.button_mypicks_label);
				mState = BUTTON_MYPICKS;
				if (mHasMessage)
					showMessageButton();
			}
		};
	}
	
	/**
	 * Kept in a field so its agree and cancel handlers, and setMessages, can dismiss it.
	 */
	private void showEnableShakeDialog() {
		mInstalledAppAndShareDialog = new CustomTransparentDialog(mContext);

		EnableShakeDialog v = (EnableShakeDialog)LayoutInflater.from(mContext).inflate(R.layout.enable_shake_dialog,
	            null, false);
		v.setOkayButtonListener(getAgreeButtonOnClickListener());
		v.setCancelButtonListener(getCancelButtonOnClickListener());
	           
		mInstalledAppAndShareDialog.setContentView(v);
		mInstalledAppAndShareDialog.show();
	}
	
	/**
	 * Cancel and dismiss both switch shake response on, so the hint closing by back, by an outside
	 * touch or by a tap on its layout always starts it.
	 */
	private OnCancelListener getShakeShakeOnCancelListener() {
		return new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				synchronized(mShakeShakeLock) {
					mShouldStartRespondToShake = true;
				}
			}
		};
	}
	
	private OnDismissListener getShakeShakeOnDismissListener() {
		return new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				synchronized(mShakeShakeLock) {
					mShouldStartRespondToShake = true;
				}
			}
		};
	}
	
	private void showShakeHowToDialog() {
		mShakeShakeHintDialog = new CustomTransparentDialog(mContext);

		ShakeHowToDialog v = (ShakeHowToDialog)LayoutInflater.from(mContext).inflate(R.layout.shake_how_to_dialog,
	            null, false);
	            
		// A tap anywhere on the hint's layout closes it, which fires the dismiss listener set
		// below.
		RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.shake_dialog_relativelayout);
		rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mShakeShakeHintDialog != null) {
					mShakeShakeHintDialog.dismiss();
					mShakeShakeHintDialog = null;
				}
			}
		});
		
		mShakeShakeHintDialog.setCanceledOnTouchOutside(true);
		mShakeShakeHintDialog.setContentView(v);
		// shake must be enabled after dismiss!
		mShakeShakeHintDialog.setOnCancelListener(getShakeShakeOnCancelListener());
		mShakeShakeHintDialog.setOnDismissListener(getShakeShakeOnDismissListener());
		mShakeShakeHintDialog.show();
	}
	
	/**
	 * Re-enables shakes only if neither follow-up dialog exists. A hi or invite dialog turns shake
	 * response off as it opens and on as it closes, so this listener defers to it.
	 */
	private OnCancelListener getSayHiInviteChatDialogOnCancelListener() {
		return new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				synchronized(mShakeShakeLock) {
					mSayHiInviteChatDialog = null;
					if (mSayHiDialog == null && mInviteChatDialog == null) {
						mShouldStartRespondToShake = true;
					}
				}
			}
		};
	}
	
	private OnDismissListener getSayHiInviteChatDialogOnDismissListener() {
		return new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				synchronized(mShakeShakeLock) {
					mSayHiInviteChatDialog = null;
					if (mSayHiDialog == null && mInviteChatDialog == null) {
						mShouldStartRespondToShake = true;
					}
				}
			}
		};
	}
	
	/**
	 * Opens the connect choice dialog for the current shake result; each button closes it and
	 * opens its follow-up, the hi dialog or the invite dialog.
	 */
	private void showSayHiInviteChatDialog() {
		mSayHiInviteChatDialog = new CustomTransparentDialog(mContext);
		SayHiInviteChatDialog v = (SayHiInviteChatDialog)LayoutInflater.from(mContext).inflate(R.layout.mappinner_connect,
	            null, false);
	            
		mMapPinnerToSayHi.clear();
		mMapPinnerToInviteChat.clear();
		// only the first pinner is addressed; a shake that got no answer leaves none
		if (mMapPinners != null) {
			for (MappickersPins one_pinner : mMapPinners) {
				mMapPinnerToSayHi.add(one_pinner.user_id);
				mMapPinnerToInviteChat.add(one_pinner.user_id);
				// The break ends the loop after one entry, so each list holds at most one id.
				break;
			}
		}
		
		Button sayhi_button = (Button) v.findViewById(R.id.connect_sayhi_button);
		sayhi_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSayHiInviteChatDialog != null) {
					mSayHiInviteChatDialog.dismiss();
					mSayHiInviteChatDialog = null;
				}
				showSayHiDialog();
			}
		});
		
		Button invitechat_button = (Button)v.findViewById(R.id.connect_chat_button);
		invitechat_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSayHiInviteChatDialog != null) {
					mSayHiInviteChatDialog.dismiss();
					mSayHiInviteChatDialog = null;
				}
				showInviteChatDialog();
			}
		});
		
		mSayHiInviteChatDialog.setCanceledOnTouchOutside(true);
		mSayHiInviteChatDialog.setContentView(v);
		mSayHiInviteChatDialog.setOnCancelListener(getSayHiInviteChatDialogOnCancelListener());
		mSayHiInviteChatDialog.setOnDismissListener(getSayHiInviteChatDialogOnDismissListener());
		// Turned off just before show, so a shake can't redraw the pinners or replace mMapPinners
		// while the choice is open.
		synchronized(mShakeShakeLock) {
			mShouldStartRespondToShake = false;
		}
		mSayHiInviteChatDialog.show();
	}

	private OnCancelListener getSayHiDialogOnCancelListener() {
		return new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				synchronized(mShakeShakeLock) {
					mSayHiDialog = null;
					mShouldStartRespondToShake = true;
				}
			}
		};
	}
	
	private OnDismissListener getSayHiDialogOnDismissListener() {
		return new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				synchronized(mShakeShakeLock) {
					mSayHiDialog = null;
					mShouldStartRespondToShake = true;
				}
			}
		};
	}
	
	/**
	 * The hi dialog sends to mMapPinnerToSayHi as filled by the connect dialog; sending then
	 * closing fires the dismiss listener, which restores shake response.
	 */
	private void showSayHiDialog() {
		mSayHiDialog = new CustomTransparentDialog(mContext);
		SayHiDialog v = (SayHiDialog)LayoutInflater.from(mContext).inflate(R.layout.mappinner_sayhi,
	            null, false);
	            
		Button send_hi_button = (Button) v.findViewById(R.id.send_hi_button);
		send_hi_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendHiMessagesToServer(MappickerMessageType.MESSAGE_HI);
				if (mSayHiDialog != null) {
					mSayHiDialog.dismiss();
					mSayHiDialog = null;
				}
			}
		});
		
		mSayHiDialog.setCanceledOnTouchOutside(true);
		mSayHiDialog.setContentView(v);
		mSayHiDialog.setOnCancelListener(getSayHiDialogOnCancelListener());
		mSayHiDialog.setOnDismissListener(getSayHiDialogOnDismissListener());
		synchronized(mShakeShakeLock) {
			mShouldStartRespondToShake = false;
		}
		mSayHiDialog.show();
	}
	
	private OnCancelListener getInviteChatDialogOnCancelListener() {
		return new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				synchronized(mShakeShakeLock) {
					mInviteChatDialog = null;
					mShouldStartRespondToShake = true;
				}		
			}
		};
	}
	
	private OnDismissListener getInviteChatDialogOnDismissListener() {
		return new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				synchronized(mShakeShakeLock) {
					mInviteChatDialog = null;
					mShouldStartRespondToShake = true;
				}
			}
		};
	}
	
	/**
	 * Inflates the invite layout for the chat service chosen by AppVariables.USE_WHICH_CHAT and
	 * gives its send button that service's code. The send button posts only a non-empty id from
	 * getChatIdText, then always closes the dialog. mChatIdEditText is replaced on each call, so
	 * getChatIdText reads the field of the dialog now showing.
	 */
	private void showInviteChatDialog() {

		InviteChatDialog v = null;
		mInviteChatDialog = new CustomTransparentDialog(mContext);
		LayoutInflater li = LayoutInflater.from(mContext);

		switch (AppVariables.USE_WHICH_CHAT) {
		case CHAT_WECHAT:
			v = (InviteChatDialog)li.inflate(R.layout.mappinner_invitechat,
            null, false);
            
			mChatIdEditText = (EditText) v.findViewById(R.id.wechat_id_text);
			Button invitechat_send_button = (Button) v.findViewById(R.id.invitechat_send_button);
			invitechat_send_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String wechat_id = getChatIdText();
					if (!wechat_id.equals("")) {
						sendChatMessagesToServer(MappickerMessageType.MESSAGE_INVITE_CHAT, wechat_id, "we");
					}
					if (mInviteChatDialog != null) {
						mInviteChatDialog.dismiss();
						mInviteChatDialog = null;
					}
				}
			});
			break;
		case CHAT_KAKAOTALK:
			v = (InviteChatDialog)li.inflate(R.layout.mappinner_invitechat_kakao,
			        null, false);
            mChatIdEditText = (EditText) v.findViewById(R.id.kakaotalk_id_text);
			invitechat_send_button = (Button) v.findViewById(R.id.invitechat_send_button);
			invitechat_send_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String kakaotalk_id = getChatIdText();
					if (!kakaotalk_id.equals("")) {
						sendChatMessagesToServer(MappickerMessageType.MESSAGE_INVITE_CHAT, kakaotalk_id, "kk");
					}
					if (mInviteChatDialog != null) {
						mInviteChatDialog.dismiss();
						mInviteChatDialog = null;
					}
				}
			});
			break;					
		case CHAT_LINE:
			v = (InviteChatDialog)li.inflate(R.layout.mappinner_invitechat_linechat,
					null, false);
			mChatIdEditText = (EditText) v.findViewById(R.id.linetalk_id_text);
			invitechat_send_button = (Button) v.findViewById(R.id.invitechat_send_button);
			invitechat_send_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String linechat_id = getChatIdText();
					if (!linechat_id.equals("")) {
						sendChatMessagesToServer(MappickerMessageType.MESSAGE_INVITE_CHAT, linechat_id, "ln");
					}
					if (mInviteChatDialog != null) {
						mInviteChatDialog.dismiss();
						mInviteChatDialog = null;
					}
				}
			});
			break;
		default:
			break;
		}

		// Done after the switch because each layout root is an InviteChatDialog.
		v.setMainActivity(mMainActivity);
		mInviteChatDialog.setCanceledOnTouchOutside(true);
		mInviteChatDialog.setContentView(v);
		mInviteChatDialog.setOnCancelListener(getInviteChatDialogOnCancelListener());
		mInviteChatDialog.setOnDismissListener(getInviteChatDialogOnDismissListener());
		synchronized(mShakeShakeLock) {
			mShouldStartRespondToShake = false;
		}
		mInviteChatDialog.show();
	}
	
	/**
	 * Returns the trimmed typed id, or an empty string when there is no field or the word check
	 * fails. The check strips all but Latin letters and lowercases the rest, so spacing, digits or
	 * case can't hide a listed word: for example Da.M n1 filters to damn and is rejected. A listed
	 * word found as a substring anywhere rejects the whole id.
	 */
	private String getChatIdText() {
		if (mChatIdEditText != null) {
			String chat_id_raw = mChatIdEditText.getText().toString();
			
			// keep only latin letters for the word check
			String chat_id_filtered = chat_id_raw.replaceAll("[^a-zA-Z]", "");
			chat_id_filtered = chat_id_filtered.toLowerCase();
			
			// foul words, in lower case.
			String[] bad_words = new String[] { "fuck", "shit", "damn", "bitch", "jerk", "douchebag" }; 
			for (String one_word : bad_words) {
				if (chat_id_filtered.indexOf(one_word) != -1) {
					return "";
				}
			}
			return chat_id_raw.trim();
		}
		return "";
	}

	/**
	 * Messages are drawn by the map pane, which is also handed the toggle; a null list shows
	 * nothing.
	 */
	private void showMessages() {
		if (mPinnerMessages != null) {
			mMapImagePane.showMessages(mPinnerMessages, mMessageButton);
		}
	}
	
	/**
	 * Called even when no messages are held, such as on the SHARE and SHAKE paths.
	 */
	private void hideMessages() {
		mMapImagePane.hideMessage();
	}

}
