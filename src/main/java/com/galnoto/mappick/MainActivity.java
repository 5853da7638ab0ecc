/*
 * On creation it measures the heap, builds a network manager shared by the map loader and store
 * scraper, inflates the main view and starts the map load. Each lifecycle call and activity result
 * is forwarded to the Facebook UiLifecycleHelper, which needs them to track sessions and share
 * dialogs. Every stop writes changed state to storage and sets a flag, so the next resume fetches
 * messages on a background thread. Destroy shuts down the network manager and tells both loaders
 * to shut down. Getters let the views reach these shared objects.
 */
package com.galnoto.mappick;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.galnoto.net.GooglePlayScraper;
import com.galnoto.net.MapLoader;
import com.galnoto.net.NetworkManager;
import com.galnoto.util.AppVariables;
import com.galnoto.util.ExternalStorage;

public class MainActivity extends Activity {
	
	// memory classes, in MB, below which the heap counts as small or too small for the map
	private static final int SMALL_HEAP_MEMORY_CLASS = 64;
	/**
	 * Both tests use strict less-than, so a memory class of 48 is small but not tiny, 16 is both,
	 * and 64 is neither.
	 */
	private static final int TINY_HEAP_MEMORY_CLASS = 24;

	// app variables
	private AppVariables.AppType mAppType; 
	private boolean mIsSmallHeap;
	private boolean mIsTinyHeap;
	/**
	 * Set by dialogs before the user leaves the app, and cleared by the next resume that reloads
	 * messages.
	 */
	private boolean mIsClickAwayToGooglePlay;
	private boolean mIsClickAwayToSocialSharing;
	/**
	 * False until the first stop, so the resume that follows onCreate loads no messages.
	 */
	private boolean mShouldLoadMessagesOnResume;
	
	// pointers and misc
	private MainView mMainView;
	private NetworkManager mNetworkManager;
	private GooglePlayScraper mGooglePlayScraper;
	private MapLoader mMapLoader;
	
	// Facebook session variables
	private UiLifecycleHelper uiHelper;
	/**
	 * Passes every Facebook session change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
	    public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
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
		// The helper is created and given onCreate before any other lifecycle call is forwarded to
		// it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		// getMemoryClass gives the per-app heap limit in megabytes.
		int memory_class = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
		mIsSmallHeap = memory_class < SMALL_HEAP_MEMORY_CLASS;
		mIsTinyHeap = memory_class < TINY_HEAP_MEMORY_CLASS;
		
		// Built first because the map loader and the scraper both take it.
		mNetworkManager = new NetworkManager(mIsSmallHeap);
		mMapLoader = new MapLoader(mNetworkManager);
		mGooglePlayScraper = new GooglePlayScraper(mNetworkManager);
		
		setContentView(R.layout.main_view);
		// The first child of the content frame is the root of main_view, which must be a MainView
		// for this cast to work.
		mMainView = (MainView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		mMainView.setUpViews(this, mIsSmallHeap, mIsTinyHeap);
		mMainView.tryLoadMap();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Back from a click-away or from the background: the messages may have changed.
		if (mShouldLoadMessagesOnResume) {
			mShouldLoadMessagesOnResume = false;
			mIsClickAwayToGooglePlay = false;
			mIsClickAwayToSocialSharing = false;
			// The fetch blocks, so it runs on its own thread and leaves the UI thread free.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mMainView.blockingGetMessageAndSetToView();
				}
			}).start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		uiHelper.onStop();
		// Saved on every stop, not only at exit, since a stopped activity can be killed without
		// onDestroy.
		saveChangedState();
		mShouldLoadMessagesOnResume = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		mNetworkManager.shutDownNow();
		mMapLoader.setShutdown();
		mGooglePlayScraper.setShutdown();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so the activity finishes on back only if performBackPressed makes
		// it do so.
		mMainView.performBackPressed();
	}
	
	/**
	 * Writes what changed since the start: the tutorial, user id and consent to internal storage,
	 * and the map, app array and composite version to external storage, for the next start.
	 */
	private void saveChangedState() {
		ExternalStorage.InternalMemoryStoredVars internal_vars = new ExternalStorage.InternalMemoryStoredVars();
		internal_vars.should_save_to_internal = mMainView.getShouldSaveToInternal();
		internal_vars.have_shown_tutorial = mMainView.getHaveShownTutorial();
		// A null user id is stored as an empty string.
		internal_vars.user_id = (mMainView.getUserId() == null) ? "" : mMainView.getUserId();
		internal_vars.have_okayed_enable_shake = mMainView.getHaveOkayedEnableShake();
		ExternalStorage.saveToInternal(mAppType, internal_vars, this);
		
		// With no map image loaded, nothing is written to external storage.
		if (mMapLoader.isMapImageLoaded()) {
			ExternalStorage.ExternalStoredVars external_vars = new ExternalStorage.ExternalStoredVars();
			external_vars.should_save_map = mMainView.getShouldSaveMap();
			// The array is also written when items changed on the fly in this run, even if the
			// view did not ask for it.
			external_vars.should_save_array = mMainView.getShouldSaveAppArray() || mMapLoader.isAnyAppItemUpdatedOnTheFly();
			external_vars.whole_map = mMapLoader.getMapImage();
			external_vars.app_array = mMapLoader.getAppArray();
			external_vars.mapembedding_composite_version = mMapLoader.getMapCompositeVersion();
			// Writing happens only when at least one of the two parts needs saving.
			if (external_vars.should_save_map || external_vars.should_save_array)
				ExternalStorage.saveToExternal(mAppType, external_vars, this);
		}
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {

	}

	public void setIsClickAwayToGooglePlay(boolean is_click_away_to_GooglePlay) {
		mIsClickAwayToGooglePlay = is_click_away_to_GooglePlay;
	}
	
	public void setIsClickAwayToSocialSharing(boolean is_click_away_to_social) {
		mIsClickAwayToSocialSharing = is_click_away_to_social;
	}
	
	public MapLoader getMapLoader() {
		return mMapLoader;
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
		// true moves the task back even when this is not its root activity; the activity is not
		// finished.
		moveTaskToBack(true);
	}
	
	public void shareToFacebook(FacebookDialog shareDialog) {
		// present shows the dialog and returns a pending call; tracking it lets the helper match
		// the result that comes back through onActivityResult.
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}
}
