package com.galnoto.mappick;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.galnoto.net.GooglePlayScraper;
import com.galnoto.net.MapLoader;
import com.galnoto.net.NetworkManager;
import com.galnoto.util.AppVariables;

/**
 * Host activity; it inflates main_view, which holds the custom views above.
 */
public class MainActivity extends Activity {

	// app variables
	private AppVariables.AppType mAppType; 
	private boolean mIsSmallHeap;
	private boolean mIsTinyHeap;
	private boolean mIsClickAwayToGooglePlay;
	private boolean mIsClickAwayToSocialSharing;
	private boolean mShouldLoadMessagesOnResume;
	
	// pointers and misc
	private MainView mMainView;
	private NetworkManager mNetworkManager;
	private GooglePlayScraper mGooglePlayScraper;
	private MapLoader mMapLoader;
	
	// Facebook session variables
	private UiLifecycleHelper uiHelper;
	/**
	 * Passes Facebook session changes on to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
	    public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Defaults are set here, before onCreate: GAME type and every flag false.
	 */
	public MainActivity() {
		mAppType = AppVariables.AppType.GAME;
		mIsSmallHeap = false;
		mIsTinyHeap = false;
		mIsClickAwayToGooglePlay = false;
		mIsClickAwayToSocialSharing = false;
		mShouldLoadMessagesOnResume = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom child views get onFinishInflate during this call.
		setContentView(R.layout.main_view);
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {

	}

	public void setIsClickAwayToGooglePlay(boolean is_click_away_to_GooglePlay) {
		
	}
	
	public void setIsClickAwayToSocialSharing(boolean is_click_away_to_social) {
		
	}
	
	/**
	 * Always returns null here, so callers need to handle a null loader.
	 */
	public MapLoader getMapLoader() {
		return null;
	}
	
	public AppVariables.AppType getAppType() {
		return mAppType;
	}
	
	public NetworkManager getNetworkManager() {
		return mNetworkManager;
	}
	
	public GooglePlayScraper getGooglePlayScraper() {
		return mGooglePlayScraper;
	}
	
	public void stopAndMoveToBack() {
		
	}
	
	public void shareToFacebook(FacebookDialog shareDialog) {
		
	}
}
