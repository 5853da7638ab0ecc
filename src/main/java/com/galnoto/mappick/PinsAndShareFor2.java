/*
 * Runs the map tab's pin-sharing flow as a layout whose main button steps through four states: my
 * picks, share, shake and connect. A main-button click opens the enable-shake consent dialog,
 * starts accelerometer shake detection, shows a how-to hint, or opens the say-hi and invite-chat
 * chooser, depending on the state. Each accepted shake fetches other users' pins from the server
 * on a worker thread, draws the first two on the map as two pickers, and moves the button to
 * connect. Four flags under one lock decide whether a shake is answered; dialogs, tab changes,
 * sending back and incoming messages each set or clear one of them. The host is expected to call
 * setMainActivity, setMapImageView and setTabHost after inflation, since the click, shake and
 * message paths dereference what they set.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.galnoto.net.MapLoader;
import com.galnoto.net.PinSharer;
import com.galnoto.util.AppVariables;
import com.galnoto.util.CustomTransparentDialog;
import com.galnoto.util.ShakeDetector;

import java.util.ArrayList;

public class PinsAndShareFor2 extends RelativeLayout implements View.OnClickListener 
{
	private static final String TAG = "PinsAndShare";
	
	/**
	 * States of the main pins button; mState holds one of them, and the button label is changed
	 * alongside most transitions.
	 */
	private static final int BUTTON_MYPICKS = 1;
	private static final int BUTTON_SHARE = 2;
	private static final int BUTTON_SHAKE = 3;
	private static final int BUTTON_CONNECT = 4;
	
	protected Context mContext;

	private Button mButtonClose;
	/**
	 * Each toggle button stands for one picker: the first for PICKER_1, which is index 0 of the
	 * server's pinner list, the second for PICKER_2, index 1.
	 */
	private Button mToggleButton1;
	private Button mToggleButton2;
	
	/**
	 * Its checked state shows or hides the other users' messages on the map pane; see the listener
	 * wired in onFinishInflate.
	 */
	private ToggleButton mMessageButton;
	
	// which application type this is
	private AppVariables.AppType mAppType = AppVariables.AppType.UNDIFINED;
	
	/**
	 * Clicks on this button are routed to this layout's onClick; it is looked up in
	 * onFinishInflate, so every setter that forwards to it has to run after inflation.
	 */
	private MapPinsButton mMapPinsButton;
	
	private CustomizeTabHost mTabHost;
	private MainActivity mMainActivity;
	
	private MapImagePane mMapImagePane;
	private MapImageView mMapImageView;
	private MapLoader mMapLoader;
	
	private MainView mMainView;
	
	// dialogs
	private CustomTransparentDialog mInstalledAppAndShareDialog = null;
	/**
	 * Each dialog field is non-null only while its dialog is up; the dismiss paths set it back to
	 * null, and setMessages closes whichever are open.
	 */
	private CustomTransparentDialog mShakeShakeHintDialog = null;
	private CustomTransparentDialog mSayHiInviteChatDialog = null;
	private CustomTransparentDialog mSayHiDialog = null;
	private CustomTransparentDialog mInviteChatDialog = null;
	
	// map all pinners
	private ArrayList<AppVariables.MappickersPins> mMapPinners = new ArrayList<AppVariables.MappickersPins>();
	
	// pinners selected for sayhi and invitechat, initially filled in the
	// same order as mMapPinners
	private ArrayList<String> mMapPinnerToSayHi = new ArrayList<String>();
	/**
	 * Both lists are rebuilt from mMapPinners each time the connect chooser opens, and are later
	 * written out as the "to" array of a request.
	 */
	private ArrayList<String> mMapPinnerToInviteChat = new ArrayList<String>();
	
	// messages from other mappickers
	private ArrayList<AppVariables.MappickerMessage> mPinnerMessages = new ArrayList<AppVariables.MappickerMessage>();
	
	// whether there are messages from other mappickers to show
	private boolean mHasMessage = true;
	
	/**
	 * Guards the four shake flags below, which the shake callback reads and UI paths write; a
	 * shake is answered only when both pauses are clear, the map tab is shown and responding has
	 * been started.
	 */
	private final Object mShakeShakeLock = new Object();
	// shakes are only responded to while this is set; cleared while dialogs are open
	private boolean mShouldStartRespondToShake = false;
	// set while the location is being sent back
	private boolean mShouldPauseShakeDueToSendBack = false;
	// false while another tab than the map is shown
	private boolean mShouldShakeDueToTabChangeToMap = true;

	// set when messages arrive in the middle of an interaction, so shaking
	// is not responded to until the user goes on
	private boolean mShouldPauseShakeDueToGetMessage = false;
	
	// have okayed to enable shake?
	private boolean mHaveOkayedEnableShake = false;
	
	/**
	 * Time of the last accepted shake; starting at zero, the first shake always passes the
	 * one-second spacing check in onShake.
	 */
	private long mLastTimeShakeTriggerMs;

	// shake detection
	private final SensorManager mSensorManager;
	/**
	 * Fetched once in the constructor; the detector is registered against it only on entering the
	 * shake state, and unregistered on close or detach.
	 */
	private final Sensor mAccelerometer;
	private ShakeDetector.OnShakeListener mOnShakeListener;
	private ShakeDetector mShakeDetector;
	
	private int mState = BUTTON_MYPICKS;
	/**
	 * Points at the id field of the most recently built invite-chat dialog; getChatIdText reads it
	 * when send is pressed.
	 */
	private EditText mChatIdEditText;

	/**
	 * Sent as the "u" value of every request built here; stays empty until setUserId is called.
	 */
	private String mUserId = "";
    public void setUserId(String user_id)
    {
    	this.mUserId = user_id;
    }

	public PinsAndShareFor2(Context context) 
	{
		this(context, null);
	}
	
	public PinsAndShareFor2(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	/**
	 * Only prepares shake detection: the listener is built but not registered, so no shakes arrive
	 * until onClick or the consent button registers the detector.
	 */
	public PinsAndShareFor2(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.mContext = context;
       
		this.mSensorManager = (SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE);
		this.mAccelerometer = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		this.mOnShakeListener = new ShakeDetector.OnShakeListener()
		{
			// whenever shake shake, it shows the map peoples who like the place
			@Override
			public void onShake() 
			{
				synchronized(mShakeShakeLock)
				{
					if(mShouldPauseShakeDueToSendBack)
					{
						return;
					}
					
					if(mShouldPauseShakeDueToGetMessage)
					{
						return;
					}
					
					if(!mShouldShakeDueToTabChangeToMap)
					{
						return;
					}
					
					if(!mShouldStartRespondToShake)
					{
						return;
					}
					
					// Shakes closer than one second apart are dropped: after an accepted shake at
					// 5000 ms, one at 5600 ms is ignored, and one at 6100 ms is accepted and
					// becomes the new reference.
					long now = System.currentTimeMillis();
					if(now - mLastTimeShakeTriggerMs > 1000)
					{
						mLastTimeShakeTriggerMs = now;
						// The server is asked on a worker thread, so neither the UI nor the lock
						// waits for it. The answer is applied on the UI thread, unless close has
						// stopped shake response in the meantime.
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// Blocks until the server answers; the list it returns may be
								// null, which runShakeShake treats as no pinners.
								final ArrayList<AppVariables.MappickersPins> map_pinners = PinSharer.blockingGetPinSharingFromServer(mAppType, mUserId, mMapLoader.getMapCompositeVersion(), mMainActivity.getNetworkManager());
								post(new Runnable()
								{
									@Override
									public void run()
									{
										synchronized(mShakeShakeLock)
										{
											if(!mShouldStartRespondToShake)
											{
												return;
											}
										}
										// Called outside the lock, so the redraw does not hold it.
										runShakeShake(map_pinners);
									}
								});
							}
						}).start();
					}
				}
			}
		};

		// The detector forwards sensor data to mOnShakeListener and stays inert until registered
		// with mSensorManager.
		this.mShakeDetector = new ShakeDetector(mOnShakeListener);
	}

	/**
	 * Shows the two picker buttons and the close button, and hides the tab's app text, for the
	 * connect state; needs onFinishInflate and setTabHost to have run.
	 */
	private void showOtherPickerButtons()
	{
		if(this.mToggleButton1.getVisibility() != View.VISIBLE)
		{
			this.mToggleButton1.setVisibility(View.VISIBLE);
		}
		
		if(this.mToggleButton2.getVisibility() != View.VISIBLE)
		{
			this.mToggleButton2.setVisibility(View.VISIBLE);
		}
	
		if(this.mButtonClose.getVisibility() != View.VISIBLE)
		{
			this.mButtonClose.setVisibility(View.VISIBLE);
		}
		
		this.mTabHost.hideAppTabText();		
	}

	/**
	 * Reverse of showOtherPickerButtons, used by the close button to leave the connect state.
	 */
	private void hideOtherPickerButtons()
	{
		if(this.mToggleButton1.getVisibility() != View.GONE)
		{
			this.mToggleButton1.setVisibility(View.GONE);
		}
		
		if(this.mToggleButton2.getVisibility() != View.GONE)
		{
			this.mToggleButton2.setVisibility(View.GONE);
		}
	
		if(this.mButtonClose.getVisibility() != View.GONE)
		{
			this.mButtonClose.setVisibility(View.GONE);
		}
		
		this.mTabHost.showAppTabText();	
	}

	/**
	 * Called when the map tab comes back. It restores the main button, then the picker buttons in
	 * the connect state, or the message button in the my-picks and share states if messages exist;
	 * the shake state gets neither back. Last, it lifts the tab hold on shakes.
	 */
	public void reShowButtonsWhenTabChangeBackToMap()
	{
		if(this.mMapPinsButton != null)
		{
			this.mMapPinsButton.setVisibility(View.VISIBLE);
		}
		
		if(this.mState == BUTTON_CONNECT)
		{
			// other picks are kept, only their buttons are shown again
			showOtherPickerButtons();
		}
		else if(this.mState == BUTTON_MYPICKS || this.mState == BUTTON_SHARE)
		{
			// when change to map tab, show message button
			if(this.mHasMessage)
			{
				showMessageButton();
			}
		}
		
		synchronized(this.mShakeShakeLock)
		{
			this.mShouldShakeDueToTabChangeToMap = true;	    
		}
	}
	
	/**
	 * The message button and the app tab text share the space, so showing one hides the other;
	 * hideMessageButton does the reverse.
	 */
	private void showMessageButton()
	{
		if(this.mMessageButton.getVisibility() != View.VISIBLE)
		{
			this.mMessageButton.setVisibility(View.VISIBLE);
		}
		
		this.mTabHost.hideAppTabText();		
	}
	
	/**
	 * Only records the flag; the message button follows it the next time the close, cancel or
	 * tab-return path checks it.
	 */
	public void setHasMessage(boolean has_message)
	{
		this.mHasMessage = has_message;
	}
	
	private void hideMessageButton()
	{
		if(this.mMessageButton.getVisibility() != View.GONE)
		{
			this.mMessageButton.setVisibility(View.GONE);
		}
		
		this.mTabHost.showAppTabText();					
	}
	
	// pauses or resumes responding to shakes while the location is sent back
	public void setShouldPauseShakeDueToSendBack(boolean pause_shake_due_to_send_back)
	{
		synchronized(this.mShakeShakeLock)
		{
			this.mShouldPauseShakeDueToSendBack = pause_shake_due_to_send_back;
		}
	}

	/**
	 * Replaces the shown pinners with a fresh server answer, on the UI thread. Old non-self and
	 * message pins are cleared first in every case. A null answer leaves the state and the picker
	 * buttons as they were; a non-null answer, even an empty one, moves shake to connect and shows
	 * the picker buttons.
	 */
	private void runShakeShake(ArrayList<AppVariables.MappickersPins> map_pinners)
	{
		// clear the non-self pick pins
		this.mMapImageView.clearPickFlagViewNonSelf();

		// clear the message pick pins
		this.mMapImageView.clearPickFlagViewFromMessage();
		
		if(this.mMapPinners != null)
		{
			// Empties the old list object before the field is pointed at the new one.
			this.mMapPinners.clear();
		}
		
		this.mMapPinners = map_pinners;
		if(this.mMapPinners != null)
		{
			int i = 0;
			// Only the first two pinners are drawn, as PICKER_1 and PICKER_2; with three pinners
			// the third is kept in mMapPinners without flags, yet still lands in the say-hi and
			// invite lists when the chooser opens.
			for(AppVariables.MappickersPins pinner: this.mMapPinners)
			{
				if(i == 0)
				{
					this.mMapImageView.showPickFlagsOnMap(pinner.pins, AppVariables.MappickerId.PICKER_1);
				}
				else if(i == 1)
				{
					this.mMapImageView.showPickFlagsOnMap(pinner.pins, AppVariables.MappickerId.PICKER_2);
				}
				
				i++;
			}
			
			// Only the shake state moves on; a repeat shake while already in connect just redraws
			// the flags.
			if(this.mState == BUTTON_SHAKE)
			{
				this.mState = BUTTON_CONNECT;
				this.mMapPinsButton.setText(R.string.button_connect_label);
			}

			showOtherPickerButtons();
		}
	}

	/**
	 * Looks up the child views of the inflated layout and wires their listeners; the setters that
	 * reach mMapPinsButton depend on this having run.
	 */
	@Override 
	protected void onFinishInflate()
	{
		this.mButtonClose = (Button)findViewById(R.id.pinshare_close_button);

		this.mToggleButton1 = (Button)findViewById(R.id.pinshare_toggle_button_1);
		this.mToggleButton2 = (Button)findViewById(R.id.pinshare_toggle_button_2);
		
		this.mMessageButton = (ToggleButton)findViewById(R.id.pinshare_message_button);

		this.mMapPinsButton = (MapPinsButton)findViewById(R.id.map_pins_button);
		this.mMapPinsButton.setOnClickListener(this);

		// Close ends the discovery session: responding is stopped under the lock before the
		// detector is unregistered, so a fetch already in flight is dropped when it posts back.
		// Self and non-self pins are cleared, while message pins are left.
		this.mButtonClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				hideOtherPickerButtons();
				
				// stop responding to shakes
				synchronized(mShakeShakeLock)
				{
					mShouldStartRespondToShake = false;
				}
				mSensorManager.unregisterListener(mShakeDetector);

				mMapImageView.clearPickFlagViewNonSelf();
				mMapImageView.clearPickFlagViewSelf();

				// After consent the next main-button click goes straight to shake, so the label
				// reads discover rather than my picks.
				if(mHaveOkayedEnableShake)
				{
					mMapPinsButton.setText(R.string.button_discover_label);
				}
				else
				{
					mMapPinsButton.setText(R.string.button_mypicks_label);
				}
				
				mState = BUTTON_MYPICKS;

				// show the message button if there are messages
				if(mHasMessage)
				{
					showMessageButton();
				}
			}
		});

		this.mToggleButton1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// map image change accordingly
				mMapImageView.shakePickFlagView(AppVariables.MappickerId.PICKER_1);
			}
		});

		// Same as the first toggle button, for PICKER_2.
		this.mToggleButton2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				mMapImageView.shakePickFlagView(AppVariables.MappickerId.PICKER_2);
			}
		});

		// when checked, show messages; when unchecked, hide them
		this.mMessageButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The highlight color marks the checked state; unchecking restores opaque white
				// text.
				if(isChecked == true)
				{
					showMessages();
					mMessageButton.setTextColor(mContext.getResources().getColor(R.color.app_info_holo_bright));
				}
				else
				{
					hideMessages();
					mMessageButton.setTextColor(0xFFFFFFFF);
				}
			}
		});
	}

	public void setMainActivity(MainActivity main_activity)
	{
		// mMapLoader is taken from the activity here, so shakes and sends need this call first; it
		// also reaches mMapPinsButton, so it must follow inflation.
		this.mMainActivity = main_activity;
		this.mMapPinsButton.setMainActivity(main_activity);
		
		this.mMapLoader = this.mMainActivity.getMapLoader();
	}

	public void setMainView(MainView main_view)
	{
		this.mMainView = main_view;
	}
	
	/**
	 * Restores consent given earlier; the next my-picks click then skips the consent dialog and
	 * enters shake. mState is not changed.
	 */
	public void informHaveOkayedEnableShake()
	{
		this.mHaveOkayedEnableShake = true;
		this.mMapPinsButton.setText(R.string.button_discover_label);		
	}
	
	public void setTabHost(CustomizeTabHost tabhost)
	{
		this.mTabHost = tabhost;
	}
	
	public void setMapImageView(MapImagePane map_image_pane, MapImageView map_image_view)
	{
		// mMapImagePane holds the message overlay and mMapImageView the pin flags; both must be
		// set before messages or shakes arrive.
		this.mMapImagePane = map_image_pane;
		this.mMapImageView = map_image_view;	
		
		this.mMapPinsButton.setMapImageView(map_image_view);
	}

	// which application type?
	public void setAppType(AppVariables.AppType app_type)
	{
		this.mAppType = app_type;
	}

	// set pinner's messages
	public void setMessages(ArrayList<AppVariables.MappickerMessage> pinner_messages)
	{
		// A non-null list, even an empty one, counts as having messages. If an interaction is
		// under way, every open dialog is closed, shakes are paused, and the view falls back to my
		// picks with all flags cleared. A null list lifts the pause and takes down the message UI.
		this.mPinnerMessages = pinner_messages;
		if(this.mPinnerMessages != null)
		{
			this.mHasMessage = true;
			if(this.mMessageButton != null)
			{
				// an interaction is going on, drop it and go back to the my-picks state
				if(this.mState != BUTTON_MYPICKS)
				{
					if(this.mInstalledAppAndShareDialog != null)
					{
						this.mInstalledAppAndShareDialog.dismiss();
						this.mInstalledAppAndShareDialog = null;
					}
					
					if(this.mShakeShakeHintDialog != null)
					{
						this.mShakeShakeHintDialog.dismiss();
						this.mShakeShakeHintDialog = null;
					}
					
					if(this.mSayHiInviteChatDialog != null)
					{
						this.mSayHiInviteChatDialog.dismiss();
						this.mSayHiInviteChatDialog = null;
					}
					
					if(this.mSayHiDialog != null)
					{
						this.mSayHiDialog.dismiss();
						this.mSayHiDialog = null;
					}
					
					if(this.mInviteChatDialog != null)
					{
						this.mInviteChatDialog.dismiss();
						this.mInviteChatDialog = null;
					}

					// The detector stays registered; only this flag holds shakes back. It is
					// lifted by a null message list, or by a main-button click in the share path
					// or in the my-picks path after consent.
					synchronized(this.mShakeShakeLock)
					{
						this.mShouldPauseShakeDueToGetMessage = true;
					}
					
					// hide the picker buttons and remove all pick flags
					if(this.mToggleButton1.getVisibility() != View.GONE)
					{
						this.mToggleButton1.setVisibility(View.GONE);
					}
					
					if(this.mToggleButton2.getVisibility() != View.GONE)
					{
						this.mToggleButton2.setVisibility(View.GONE);
					}
				
					if(this.mButtonClose.getVisibility() != View.GONE)
					{
						this.mButtonClose.setVisibility(View.GONE);
					}								

					this.mMapImageView.clearPickFlagViewSelf();
					this.mMapImageView.clearPickFlagViewNonSelf();
					this.mMapImageView.clearPickFlagViewFromMessage();
					
					this.mMapPinsButton.setText(R.string.button_mypicks_label);
					this.mState = BUTTON_MYPICKS;
				}

				// The button is only shown when the map tab is current; otherwise
				// reShowButtonsWhenTabChangeBackToMap shows it later through mHasMessage.
				if(this.mTabHost.isMapImageTheCurrentTab())
				{
					this.mMessageButton.setVisibility(View.VISIBLE);
					this.mTabHost.hideAppTabText();
				}
			}
		}
		else
		{
			synchronized(this.mShakeShakeLock)
			{
				this.mShouldPauseShakeDueToGetMessage = false;
			}

			this.mHasMessage = false;
			
			if(this.mMessageButton != null)
			{
				this.mMessageButton.setVisibility(View.GONE);
			}
			
			hideMessages();
			this.mMapImageView.clearPickFlagViewFromMessage();
			// In the connect state the picker buttons are up with the app tab text hidden, so the
			// text stays hidden there.
			if(this.mState != BUTTON_CONNECT)
			{
				this.mTabHost.showAppTabText();
			}
		}
	}
	
	/**
	 * Called when another tab is chosen: the tab flag holds shakes back and every button is
	 * hidden, with null checks so it can run before inflation. State and pins are kept, so the
	 * tab-return method can restore the buttons.
	 */
	public void hideAllButtonsDueToTabChange()
	{
		synchronized(this.mShakeShakeLock)
		{
			this.mShouldShakeDueToTabChangeToMap = false;
		}
		
		if(this.mButtonClose != null)
		{
			this.mButtonClose.setVisibility(View.GONE);
		}
		
		if(this.mToggleButton1 != null)
		{
			this.mToggleButton1.setVisibility(View.GONE);
		}
		
		if(this.mToggleButton2 != null)
		{
			this.mToggleButton2.setVisibility(View.GONE);
		}

		if(this.mMapPinsButton != null)
		{
			this.mMapPinsButton.setVisibility(View.GONE);
		}
		
		if(this.mMessageButton != null)
		{
			this.mMessageButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The view goes with its activity, and the shake sensor is let go with it.
		this.mSensorManager.unregisterListener(this.mShakeDetector);
	}
	
	/**
	 * Drives the main button's state machine. From my picks, responding is stopped and installed
	 * apps are shown. With an active network it then moves to share if there is no consent, or,
	 * with consent, straight to shake, registering the detector before responses are allowed.
	 * Share opens the consent dialog, shake shows the hint, and connect opens the chooser.
	 */
	@Override
	public void onClick(View v) 
	{
		// Only the main button is routed here; the other buttons have their own listeners.
		if(v instanceof MapPinsButton)
		{
			if(this.mState == BUTTON_MYPICKS)
			{
				synchronized(this.mShakeShakeLock)
				{
					this.mShouldStartRespondToShake = false;
				}

				this.mMapPinsButton.getAndShowInstalledApps();
				
				// With no active connected network the state stays my picks, though the installed
				// apps are still shown.
				ConnectivityManager cm = (ConnectivityManager)this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			    NetworkInfo netInfo = cm.getActiveNetworkInfo();
			    if (netInfo != null && netInfo.isConnected()) 
			    {			    	
					if(!this.mHaveOkayedEnableShake)
					{
						mMapPinsButton.setText(R.string.button_discover_label);
						this.mState = BUTTON_SHARE;
					}
					else
					{
						// have being connected, don't show messages
						hideMessages();
						hideMessageButton();

						synchronized(this.mShakeShakeLock)
						{
							this.mShouldPauseShakeDueToGetMessage = false;
						}
						
						this.mMapPinsButton.setText(R.string.button_shake_label);
						this.mState = BUTTON_SHAKE;
						
						// SENSOR_DELAY_GAME gives the detector a faster sample rate than the
						// normal UI rate.
						this.mSensorManager.registerListener(this.mShakeDetector, this.mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
						
						// allow responding to shakes
						synchronized(this.mShakeShakeLock)
						{
							this.mShouldStartRespondToShake = true;
						}
					}
			    }
			}
			else if(this.mState == BUTTON_SHARE)
			{
				// show a dialog here
				showEnableShakeDialog();

				// have being connected, don't show messages
				hideMessages();
				hideMessageButton();
				
				synchronized(this.mShakeShakeLock)
				{
					this.mShouldPauseShakeDueToGetMessage = false;
				}
			}
			else if(this.mState == BUTTON_SHAKE)
			{
				showShakeHowToDialog();
			}
			else if(this.mState == BUTTON_CONNECT)
			{
				showSayHiInviteChatDialog();
			}
		}
	}

	/**
	 * Consent path: records consent here and in the main view, enters shake, registers the
	 * detector and sends this user's own pin. Responding is not switched on here; it starts when
	 * the how-to dialog opened here is cancelled or dismissed.
	 */
	private View.OnClickListener getAgreeButtonOnClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(mInstalledAppAndShareDialog != null)
				{
					mInstalledAppAndShareDialog.dismiss();
					mInstalledAppAndShareDialog = null;
				}
				
				mHaveOkayedEnableShake = true;
				mMainView.setHaveOkayedEnableShake(true);

				mMapPinsButton.setText(R.string.button_shake_label);
				mState = BUTTON_SHAKE;

				showShakeHowToDialog();

				// start listening for shakes
				mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);

				sendPinSharingToServer();				
			}
		};
	}

	/**
	 * Sends the main button's app location together with the map composite version; PinSharer
	 * builds and sends the request.
	 */
	private void sendPinSharingToServer()
	{
		PinSharer.composeAndSendPinSharingToServer(this.mAppType, this.mUserId, this.mMapPinsButton.getAppLocationInMap(), this.mMapLoader.getMapCompositeVersion(), this.mMainActivity.getNetworkManager());		
	}
	
	/**
	 * Builds the invite body by string concatenation. For service "we", id x and pinners a and b
	 * it gives {"u":"<user>","ty":"we","wi":"x","to":[{"u":"a"},{"u":"b"}]}; "kk" uses the "ki"
	 * key instead. An empty invite list gives "to":[].
	 */
	private void sendChatMessagesToServer(AppVariables.MappickerMessageType message_type, String chat_id, String chat_service_name)
	{
		String post_sharing = "{\"u\":\"" + this.mUserId + "\",\"ty\":";
		
		post_sharing += "\"" + chat_service_name; 
		if(chat_service_name.equals("we"))
		{
			post_sharing += "\",\"wi\":\"";
		}
		else if(chat_service_name.equals("kk"))
		{
			post_sharing += "\",\"ki\":\"";
		}
		// escape the user-entered id so it stays inside its JSON string
		post_sharing += (chat_id.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"to\":");
		
		String pin_loc_str = "[";
		int i = 0;
		// A comma follows each entry except the last: once i reaches the list size the loop breaks
		// before adding one.
		for(String one_id : this.mMapPinnerToInviteChat)
		{
			pin_loc_str += "{\"u\":\"" + one_id + "\"}";

			i++;
			if(i == this.mMapPinnerToInviteChat.size())
			{
				break;
			}
			
			pin_loc_str += ",";
		}
		
		pin_loc_str += "]";

		post_sharing += (pin_loc_str + "}");
		
		PinSharer.sendMessageToServer(this.mAppType, this.mMapLoader.getMapCompositeVersion(), post_sharing, this.mMainActivity.getNetworkManager());		
	}

	/**
	 * Same shape as the invite body, with "ty" fixed to "hi" and no id key; a say-hi list [a]
	 * gives {"u":"<user>","ty":"hi","to":[{"u":"a"}]}.
	 */
	private void sendHiMessagesToServer(AppVariables.MappickerMessageType message_type)
	{
		String post_sharing = "{\"u\":\"" + this.mUserId + "\",\"ty\":";

		// message type
		post_sharing += "\"hi\",\"to\":";

		String pin_loc_str = "[";
		int i = 0;
		for(String one_id : this.mMapPinnerToSayHi)
		{
			pin_loc_str += "{\"u\":\"" + one_id + "\"}";

			i++;
			if(i == this.mMapPinnerToSayHi.size())
			{
				break;
			}
			
			pin_loc_str += ",";
		}
		
		pin_loc_str += "]";

		post_sharing += (pin_loc_str + "}");
		
		PinSharer.sendMessageToServer(this.mAppType, this.mMapLoader.getMapCompositeVersion(), post_sharing, this.mMainActivity.getNetworkManager());		
	}

	/**
	 * Declining consent clears this user's own flags, returns to my picks and brings the message
	 * button back if messages exist.
	 */
	private View.OnClickListener getCancelButtonOnClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(mInstalledAppAndShareDialog != null)
				{
					mInstalledAppAndShareDialog.dismiss();
					mInstalledAppAndShareDialog = null;
				}
				
				mMapImageView.clearPickFlagViewSelf();
				mMapPinsButton.setText(R.string.button_mypicks_label);
				mState = BUTTON_MYPICKS;
				
				// show the message button if there are messages
				if(mHasMessage)
				{
					showMessageButton();
				}
			}
		};
	}

	/**
	 * Consent dialog: okay runs the agree listener, cancel the cancel listener, and either button
	 * clears the field.
	 */
	private void showEnableShakeDialog()
	{
		this.mInstalledAppAndShareDialog = new CustomTransparentDialog(this.mContext);
		LayoutInflater inflater = LayoutInflater.from(this.mContext);
		EnableShakeDialog v = (EnableShakeDialog)inflater.inflate(R.layout.enable_shake_dialog, null, false);
		v.setOkayButtonListener(getAgreeButtonOnClickListener());
		v.setCancelButtonListener(getCancelButtonOnClickListener());
		this.mInstalledAppAndShareDialog.setContentView(v);
		
		this.mInstalledAppAndShareDialog.show();
	}
	
	/**
	 * Closing the how-to hint is what turns responding on after entering the shake state. Android
	 * calls the dismiss listener after a cancel as well, so both listeners set the same flag.
	 */
	private DialogInterface.OnCancelListener getShakeShakeOnCancelListener()
	{
		return new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				synchronized(mShakeShakeLock)
				{
					mShouldStartRespondToShake = true;
				}
			}
		};
	}

	private DialogInterface.OnDismissListener getShakeShakeOnDismissListener()
	{		
		return new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				synchronized(mShakeShakeLock)
				{
					mShouldStartRespondToShake = true;
				}
			}
		};
	}	

	/**
	 * A tap anywhere in the hint's layout, or outside it, closes the hint; both routes end in the
	 * dismiss listener.
	 */
	private void showShakeHowToDialog()
	{
		this.mShakeShakeHintDialog = new CustomTransparentDialog(this.mContext);
		LayoutInflater inflater = LayoutInflater.from(this.mContext);
		ShakeHowToDialog v = (ShakeHowToDialog)inflater.inflate(R.layout.shake_how_to_dialog, null, false);
		
		RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.shake_dialog_relativelayout);
		rl.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(mShakeShakeHintDialog != null)
				{
					mShakeShakeHintDialog.dismiss();
					mShakeShakeHintDialog = null;
				}
			}
		});
				
		this.mShakeShakeHintDialog.setCanceledOnTouchOutside(true);
		this.mShakeShakeHintDialog.setContentView(v);
		this.mShakeShakeHintDialog.setOnCancelListener(getShakeShakeOnCancelListener());
		this.mShakeShakeHintDialog.setOnDismissListener(getShakeShakeOnDismissListener());
		
		this.mShakeShakeHintDialog.show();		
	}
	
	/**
	 * The chooser's close resumes shakes only when neither follow-up dialog field is set at the
	 * time it runs; otherwise that dialog's own close resumes them.
	 */
	private DialogInterface.OnCancelListener getSayHiInviteChatDialogOnCancelListener()
	{
		return new DialogInterface.OnCancelListener()
		{
			@Override
			 public void onCancel(DialogInterface dialog) 
			{
				synchronized(mShakeShakeLock)
				{
					mSayHiInviteChatDialog = null;
					if(mSayHiDialog == null && mInviteChatDialog == null)
					{
						mShouldStartRespondToShake = true;
					}
				}
			}
		};
	}
	
	private DialogInterface.OnDismissListener getSayHiInviteChatDialogOnDismissListener()
	{		
		return new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				synchronized(mShakeShakeLock)
				{
					mSayHiInviteChatDialog = null;
					if(mSayHiDialog == null && mInviteChatDialog == null)
					{
						mShouldStartRespondToShake = true;
					}
				}
			}
		};
	}	
	
	// Whether the server sent a pinner at this index; a shake that got no answer sent none.
	private boolean hasPinner(int index)
	{
		return mMapPinners != null && mMapPinners.size() > index;
	}
	
	/**
	 * Opens the connect chooser. Both target lists start with every pinner from the last shake, in
	 * server order, and the four boxes then remove or re-add the first two pinners' ids.
	 * Responding is turned off just before the chooser is shown.
	 */
	private void showSayHiInviteChatDialog()
	{
		this.mSayHiInviteChatDialog = new CustomTransparentDialog(this.mContext);
		LayoutInflater inflater = LayoutInflater.from(this.mContext);
		SayHiInviteChatDialog v = (SayHiInviteChatDialog)inflater.inflate(R.layout.mappinner_connect, null, false);

		// Cleared on each opening so ids from an earlier shake cannot linger.
		this.mMapPinnerToSayHi.clear();
		this.mMapPinnerToInviteChat.clear();
		// A shake that got no answer leaves no pinners.
		if(this.mMapPinners != null)
		{
			for(AppVariables.MappickersPins pinner : this.mMapPinners)
			{
				this.mMapPinnerToSayHi.add(pinner.user_id);
				this.mMapPinnerToInviteChat.add(pinner.user_id);
			}
		}
				
		CheckBox cb1 = (CheckBox)(v.findViewById(R.id.checkbox_pinner_1));
		cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
		    	// Index 0 lines up with PICKER_1 and the first toggle button.
		    	// The box does nothing when the server sent no pinner for it.
		    	if(!hasPinner(0))
		    	{
		    		return;
		    	}
		    	String user_id_1 = mMapPinners.get(0).user_id;
		    	
		    	if(isChecked == false)
		    	{
		    		mMapPinnerToSayHi.remove(user_id_1);
		    	}
		    	else
		    	{
		    		// The contains check keeps ids unique; a re-added id goes to the end, so with
		    		// [a, b], unchecking and rechecking a gives [b, a], and the body lists b
		    		// first.
		    		if(!mMapPinnerToSayHi.contains(user_id_1))
		    		{
		    			mMapPinnerToSayHi.add(user_id_1);
		    		}
		    	}		    	
		    }
		});

		CheckBox cb2 = (CheckBox)(v.findViewById(R.id.checkbox_pinner_2));
		cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
		    	// The box does nothing when the server sent no pinner for it.
		    	if(!hasPinner(1))
		    	{
		    		return;
		    	}
		    	String user_id_2 = mMapPinners.get(1).user_id;
		    	
		    	if(isChecked == false)
		    	{
		    		mMapPinnerToSayHi.remove(user_id_2);
		    	}
		    	else
		    	{
		    		if(!mMapPinnerToSayHi.contains(user_id_2))
		    		{
		    			mMapPinnerToSayHi.add(user_id_2);
		    		}
		    	}
		    }
		});
		
		Button sayhi_button = (Button)(v.findViewById(R.id.connect_sayhi_button));
		sayhi_button.setOnClickListener(new View.OnClickListener()
		{
		     @Override
		     public void onClick (View view)
		     {
		    	 // The chooser is closed before the say-hi dialog is built, so only one of them is
		    	 // up.
		    	 if(mSayHiInviteChatDialog != null)
		    	 {
		    		 mSayHiInviteChatDialog.dismiss();
		    		 mSayHiInviteChatDialog = null;
		    	 }
		    			 		    	 
		    	 showSayHiDialog();
		     }
		});
		
		CheckBox cb3 = (CheckBox)(v.findViewById(R.id.checkbox_chat_1));
		cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
		    	// The box does nothing when the server sent no pinner for it.
		    	if(!hasPinner(0))
		    	{
		    		return;
		    	}
		    	String user_id_1 = mMapPinners.get(0).user_id;
		    	
		    	if(isChecked == false)
		    	{
		    		// These two boxes edit only the invite list; the say-hi list is left as it is.
		    		mMapPinnerToInviteChat.remove(user_id_1);
		    	}
		    	else
		    	{
		    		if(!mMapPinnerToInviteChat.contains(user_id_1))
		    		{
		    			mMapPinnerToInviteChat.add(user_id_1);
		    		}
		    	}		    	
		    }
		});
		
		CheckBox cb4 = (CheckBox)(v.findViewById(R.id.checkbox_chat_2));
		cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
		    	// The box does nothing when the server sent no pinner for it.
		    	if(!hasPinner(1))
		    	{
		    		return;
		    	}
		    	String user_id_2 = mMapPinners.get(1).user_id;
		    	
		    	if(isChecked == false)
		    	{
		    		mMapPinnerToInviteChat.remove(user_id_2);
		    	}
		    	else
		    	{
		    		if(!mMapPinnerToInviteChat.contains(user_id_2))
		    		{
		    			mMapPinnerToInviteChat.add(user_id_2);
		    		}
		    	}
		    }
		});
		
		Button invitechat_button = (Button)(v.findViewById(R.id.connect_chat_button));
		invitechat_button.setOnClickListener(new View.OnClickListener()
		{
		     @Override
		     public void onClick (View view)
		     {
		    	 if(mSayHiInviteChatDialog != null)
		    	 {
		    		 mSayHiInviteChatDialog.dismiss();
		    		 mSayHiInviteChatDialog = null;
		    	 }
		    	 
		    	 showInviteChatDialog();
		     }
		});

		// A touch outside cancels the chooser, which runs both its cancel and dismiss listeners.
		this.mSayHiInviteChatDialog.setCanceledOnTouchOutside(true);
		this.mSayHiInviteChatDialog.setContentView(v);
		this.mSayHiInviteChatDialog.setOnCancelListener(getSayHiInviteChatDialogOnCancelListener());
		this.mSayHiInviteChatDialog.setOnDismissListener(getSayHiInviteChatDialogOnDismissListener());
		
		synchronized(this.mShakeShakeLock)
		{
			this.mShouldStartRespondToShake = false;
		}
		
		this.mSayHiInviteChatDialog.show();
	}
	
	/**
	 * Say-hi close always clears the field and resumes shakes, whether it comes from send, cancel
	 * or an outside touch.
	 */
	private DialogInterface.OnCancelListener getSayHiDialogOnCancelListener()
	{
		return new DialogInterface.OnCancelListener()
		{
			@Override
			 public void onCancel(DialogInterface dialog) 
			{
				synchronized(mShakeShakeLock)
				{
					mSayHiDialog = null;
					mShouldStartRespondToShake = true;
				}
			}
		};
	}
	
	private DialogInterface.OnDismissListener getSayHiDialogOnDismissListener()
	{		
		return new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				synchronized(mShakeShakeLock)
				{
					mSayHiDialog = null;
					mShouldStartRespondToShake = true;
				}
			}
		};
	}	
	
	private void showSayHiDialog()
	{
		this.mSayHiDialog = new CustomTransparentDialog(this.mContext);
		LayoutInflater inflater = LayoutInflater.from(this.mContext);
		SayHiDialog v = (SayHiDialog)inflater.inflate(R.layout.mappinner_sayhi, null, false);
				
		Button send_hi_button = (Button)(v.findViewById(R.id.send_hi_button));
		send_hi_button.setOnClickListener(new View.OnClickListener()
		{
		     @Override
		     public void onClick (View view)
		     {
				// The body is built from the say-hi list before the dialog closes, and closing
				// does not change that list.
				sendHiMessagesToServer(AppVariables.MappickerMessageType.MESSAGE_HI);
		    	 
		    	 if(mSayHiDialog != null)
		    	 {
		    		 mSayHiDialog.dismiss();
		    		 mSayHiDialog = null;
		    	 }
		     }
		});
		
		this.mSayHiDialog.setCanceledOnTouchOutside(true);
		this.mSayHiDialog.setContentView(v);
		this.mSayHiDialog.setOnCancelListener(getSayHiDialogOnCancelListener());
		this.mSayHiDialog.setOnDismissListener(getSayHiDialogOnDismissListener());
		
		synchronized(this.mShakeShakeLock)
		{
			this.mShouldStartRespondToShake = false;
		}

		this.mSayHiDialog.show();		
	}

	/**
	 * Same rule as the say-hi listeners, for the invite dialog.
	 */
	private DialogInterface.OnCancelListener getInviteChatDialogOnCancelListener()
	{
		return new DialogInterface.OnCancelListener()
		{
			@Override
			 public void onCancel(DialogInterface dialog) 
			{
				synchronized(mShakeShakeLock)
				{
					mInviteChatDialog = null;
					mShouldStartRespondToShake = true;
				}
			}
		};
	}
	
	private DialogInterface.OnDismissListener getInviteChatDialogOnDismissListener()
	{		
		return new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				synchronized(mShakeShakeLock)
				{
					mInviteChatDialog = null;
					mShouldStartRespondToShake = true;
				}
			}
		};
	}	

	/**
	 * Picks the layout, the id field and the service name from AppVariables.USE_WHICH_CHAT:
	 * CHAT_WECHAT sends with "we", CHAT_KAKAOTALK with "kk". In both cases the send button closes
	 * the dialog whether or not anything was sent.
	 */
	private void showInviteChatDialog()
	{
		this.mInviteChatDialog = new CustomTransparentDialog(this.mContext);
		LayoutInflater inflater = LayoutInflater.from(this.mContext);
		InviteChatDialog v = null;
		switch(AppVariables.USE_WHICH_CHAT)
		{
		case CHAT_WECHAT:
			v = (InviteChatDialog)inflater.inflate(R.layout.mappinner_invitechat, null, false);
			this.mChatIdEditText = (EditText)(v.findViewById(R.id.wechat_id_text));
			Button invitechat_send_button = (Button)(v.findViewById(R.id.invitechat_send_button));
			invitechat_send_button.setOnClickListener(new View.OnClickListener()
			{
			     @Override
			     public void onClick (View view)
			     {
			    	String wechat_id = getChatIdText();
			    	// An empty result, from a blank field or a blocked word, sends nothing.
			    	if(!wechat_id.equals(""))
			    	{
						sendChatMessagesToServer(AppVariables.MappickerMessageType.MESSAGE_INVITE_CHAT, wechat_id, "we");
			    	}
			    	 
			    	if(mInviteChatDialog != null)
			    	{
			    		mInviteChatDialog.dismiss();
			    		mInviteChatDialog = null;
			    	}
			     }
			});			
			break;
		case CHAT_KAKAOTALK:
			v = (InviteChatDialog)inflater.inflate(R.layout.mappinner_invitechat_kakao, null, false);
			this.mChatIdEditText = (EditText)(v.findViewById(R.id.kakaotalk_id_text));
			Button kakaotalk_send_button = (Button)(v.findViewById(R.id.invitechat_send_button));
			kakaotalk_send_button.setOnClickListener(new View.OnClickListener()
			{
			     @Override
			     public void onClick (View view)
			     {
			    	String kakaotalk_id = getChatIdText();
			    	if(!kakaotalk_id.equals(""))
			    	{
						sendChatMessagesToServer(AppVariables.MappickerMessageType.MESSAGE_INVITE_CHAT, kakaotalk_id, "kk");
			    	}
			    	 
			    	if(mInviteChatDialog != null)
			    	{
			    		mInviteChatDialog.dismiss();
			    		mInviteChatDialog = null;
			    	}
			     }
			});
			break;
		default:
			break;
		}
		
		v.setMainActivity(this.mMainActivity);
		
		this.mInviteChatDialog.setCanceledOnTouchOutside(true);
		this.mInviteChatDialog.setContentView(v);
		this.mInviteChatDialog.setOnCancelListener(getInviteChatDialogOnCancelListener());
		this.mInviteChatDialog.setOnDismissListener(getInviteChatDialogOnDismissListener());

		synchronized(this.mShakeShakeLock)
		{
			this.mShouldStartRespondToShake = false;
		}
		
		this.mInviteChatDialog.show();
	}

	// returns the trimmed chat id, or "" if it contains a blocked word
	private String getChatIdText()
	{
		if(this.mChatIdEditText != null)
		{
			String wechat_id_raw = this.mChatIdEditText.getText().toString();
			// The blocked-word test runs on letters only, lowercased, so separators cannot split a
			// word: "Ab-1c" is tested as "abc". The id returned keeps its own characters and case
			// and is only trimmed, so "  Ab-1c " gives "Ab-1c".
			String wechat_id_filter = wechat_id_raw.replaceAll("[^a-zA-Z]", "");
			wechat_id_filter = wechat_id_filter.toLowerCase();
			
			String[] bad_words = {"fuck", "shit", "damn", "bitch", "jerk", "douchebag"};
			for (String one_word:bad_words)
			{
				// Any hit empties the id rather than altering it.
				if(wechat_id_filter.indexOf(one_word) != -1)
				{
					return "";
				}
			}

			return wechat_id_raw.trim();
		}
		
		// Until an invite dialog has been built there is no field, so nothing is sent.
		return "";
	}
	
	private void showMessages()
	{
		// A null message list shows nothing; the pane is handed the message button too.
		if(this.mPinnerMessages != null)
		{
			this.mMapImagePane.showMessages(this.mPinnerMessages, this.mMessageButton);
		}
	}
	
	private void hideMessages()
	{
		// Hides the overlay in every case, so it needs setMapImageView even when no messages were
		// set.
		this.mMapImagePane.hideMessage();
	}
}
