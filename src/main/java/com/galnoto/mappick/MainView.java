/*
 * Hosts the map screen's child views and drives startup. setUpViews links each child to the
 * activity, tab host and app type; tryLoadMap then runs the load on a single background thread.
 * That worker restores saved state from internal and external storage, blocks while loading the
 * app array and map image, and fetches messages. It then posts one of the result runnables to the
 * UI thread through mHandler. Flags such as mShouldSaveMap and mShouldSaveToInternal record what
 * should be persisted, read back through the getters. setUpViews must run after inflation and
 * before tryLoadMap.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galnoto.net.MapLoader;
import com.galnoto.net.NetworkVariables;
import com.galnoto.net.PinSharer;
import com.galnoto.util.AppVariables;
import com.galnoto.util.CustomProgressDialog;
import com.galnoto.util.ExternalStorage;
import com.galnoto.util.MapPinsGetter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.RandomStringUtils;

public class MainView extends FrameLayout {
	private static final String TAG = "MainView";
	
	/**
	 * Created with the view, so it posts to the thread that built the view; worker code uses it to
	 * get view work onto that thread.
	 */
	private Handler mHandler = new Handler();
	private Context mContext;
	
	private String mUserId;
	
	private MapImageView mMapImageView;
	private MapImagePane mMapImagePane; 
	private MapNavigationView mMapNavigationView;	
	private AppInfoView mAppInfoView;
	private SplashScreen mSplashScreen;
	private Tutorial mTutorial;
	private PinsAndShare mPinsAndShareView;
	private ShareFacebook mShareFacebookView;
	private CustomizeTabHost mTabHost;
	
	/**
	 * Created and shown only by showProgressBar; the result runnables dismiss it and reset it to
	 * null, so null means no dialog is up.
	 */
	private CustomProgressDialog mWaitDialog = null;
	/**
	 * One thread, so map loads run one at a time off the UI thread; runMapImageLoadSuccess shuts
	 * it down and clears it.
	 */
	private ExecutorService mAsyncMapImageLoadExecutor = Executors.newSingleThreadExecutor();
	
	private MapLoader mMapLoader;
	private ArrayList<AppVariables.MappickerMessage> mMessages;
	
	/**
	 * Set by both failure runnables, so it is also true after the insufficient-memory error.
	 */
	private boolean mHasNetworkError = false;
	
	private boolean mHaveShownTutorial = false;
	/**
	 * Starts true so a first run saves; trySetupFromExternalStorage clears it only for a
	 * current-format save that already records the tutorial as shown.
	 */
	private boolean mShouldSaveToInternal = true;
	private boolean mShouldSaveMap = false;
	private boolean mShouldSaveAppArray = false;
	
	private AppVariables.AppType mAppType = AppVariables.AppType.UNDIFINED;
	
	private MainActivity mMainActivity;
	
	private boolean mIsSmallHeap = false;
	private boolean mIsTinyHeap = false;
	
	private boolean mInternalStorageHasUserId = false;
	
	private boolean mHaveOkayedEnableShake = false;
	/**
	 * Holds the value read from storage, so setHaveOkayedEnableShake can tell when the user's
	 * choice differs from what is saved.
	 */
	private boolean mHaveOkayedEnableShakeFromSave = false;
	
	/**
	 * Places the dialog top-centred, with y = the splash screen's wait-dialog top plus a margin
	 * dimension, and turns off dimming so the splash stays visible behind it.
	 */
	private Runnable showProgressBar = new Runnable() {
		@Override
		public void run() {
			mWaitDialog = CustomProgressDialog
	  				.createDialog(mContext, null, null, true);
			Window window = mWaitDialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			 
			wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			 
			wlp.y = mSplashScreen.getWaitDialogTop() 
					 + mContext.getResources().getDimensionPixelSize(R.dimen.splashscreen_waitdialog_marginTop);
			 
			window.setAttributes(wlp);
			mWaitDialog.show();
		}
	};
	
	/**
	 * Runs on the UI thread after a successful blocking load, with mMessages already fetched by
	 * the worker.
	 */
	private Runnable runMapImageLoadSuccess = new Runnable() {
		@Override
		public void run() {
			if (mAsyncMapImageLoadExecutor != null) {
				mAsyncMapImageLoadExecutor.shutdownNow();
				mAsyncMapImageLoadExecutor = null;
			}
			
			// The tutorial is hidden only once it has been fully paged through; otherwise it stays
			// over the map.
			if (mHaveShownTutorial && mTutorial != null)
				mTutorial.setVisibility(View.GONE);
			
			if (mWaitDialog != null) {
		    	if (mWaitDialog.isShowing())
		    		mWaitDialog.dismiss();
		    	mWaitDialog = null;
			}
			
			mSplashScreen.setVisibility(View.GONE);
			
			mTabHost.setMapImage(mMapLoader.getMapImage(),
					             mMapLoader.getAppArray().mNumRows,
					             mMapLoader.getAppArray().mNumCols);
			mPinsAndShareView.setUserId(mUserId);
			mMapImagePane.setUserId(mUserId);
			mShareFacebookView.setUserId(mUserId);
			mPinsAndShareView.setMessages(mMessages);
			
			// If the tab host scaled the map to fit, the loader drops its original and keeps the
			// scaled bitmap, and the map is marked for saving.
			if (mTabHost.isMapImageScaledToFitView()) {
				mMapLoader.clearOriginalMapAndSetScaledMap(mTabHost.getMapImageScaledToView());
				mShouldSaveMap = true;
			}
			
			// With sharing consent, collects installed apps and their map locations into the two
			// lists and sends the locations with the map composite version to the server.
			if (mHaveOkayedEnableShake) {
				mPinsAndShareView.informHaveOkayedEnableShake();
				ArrayList<String> installed_package_names = new ArrayList<String>();
				ArrayList<NetworkVariables.AppLocation> app_location_in_map = new ArrayList<NetworkVariables.AppLocation>();
				MapPinsGetter.getInstalledAppsAndLocationInMap(mContext, mMapLoader, installed_package_names, app_location_in_map);
				PinSharer.composeAndSendPinSharingToServer(mAppType, mUserId, app_location_in_map, mMapLoader.getMapCompositeVersion(), mMainActivity.getNetworkManager());
			}
			
			// The map tab is selected only after the image is set, then navigation preloads its
			// data.
			mTabHost.setMapImageAsCurrentTab();
			mMapNavigationView.initEmbeddingArrayAndPreloadRandomExplore();
		}
	};
	
	private Runnable runMapImageLoadError = new Runnable() {
		@Override
		public void run() {
			mHasNetworkError = true;
			
			// Dismissing can throw if the dialog's window is already gone; the catch still clears
			// the field so later code sees no dialog.
			try {
				if (mWaitDialog != null) {
			    	if (mWaitDialog.isShowing())
			    		mWaitDialog.dismiss();
			    	mWaitDialog = null;
				}
		    } catch(Exception e) {
		    	mWaitDialog = null;
		    }
			
			mSplashScreen.showNetworkErrorMessage();
		}
	};
	
	private Runnable runInsufficientMemoryError = new Runnable() {
		@Override
		public void run() {
			mHasNetworkError = true;
			
			try {
				if (mWaitDialog != null) {
			    	if (mWaitDialog.isShowing())
			    		mWaitDialog.dismiss();
			    	mWaitDialog = null;
				}
		    } catch(Exception e) {
		    	mWaitDialog = null;
		    }
			
			mSplashScreen.showMemoryErrorMessage();
		}
	};
	
	/**
	 * Lets the worker in blockingGetMessageAndSetToView hand the new messages to the view on the
	 * UI thread.
	 */
	private Runnable setMessagesToView = new Runnable() {
		@Override
		public void run() {
			mPinsAndShareView.setMessages(mMessages);
		}
	};
	
	public MainView(Context context) {
		super(context);
		mContext = context;
	}

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	/**
	 * Caches children once inflated; mTabHost is looked up later in setUpViews.
	 */
	@Override
    protected void onFinishInflate() {
         mMapImageView = (MapImageView) findViewById(R.id.mapimage_view_wrapper);
         mMapImagePane = (MapImagePane) findViewById(R.id.map_image_pane_content);
         mMapNavigationView = (MapNavigationView) findViewById(R.id.map_navigation_pane_content);
         mAppInfoView = (AppInfoView) findViewById(R.id.app_info_pane_content);
         mSplashScreen = (SplashScreen) findViewById(R.id.splash_screen);
         mTutorial = (Tutorial) findViewById(R.id.tutorial_screen);
         mPinsAndShareView = (PinsAndShare) findViewById(R.id.pins_and_share_view);
         mShareFacebookView = (ShareFacebook) findViewById(R.id.share_facebook_view);
    }
	
	/**
	 * Each ACTION_UP turns a tutorial page, and changePage's result becomes whether the tutorial
	 * counts as shown. Returning true consumes every event that reaches here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) { 
	    int action = ev.getAction();
	    switch ( action ) {
	        case MotionEvent.ACTION_UP:
	        	mHaveShownTutorial = mTutorial.changePage();
	            break;
			default:
				break;
	    }
	    return true;
	}
	
	/**
	 * While the tutorial is visible every touch is taken here and sent to onTouchEvent, so no
	 * child receives it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mTutorial != null && mTutorial.getVisibility() == View.VISIBLE)
			return true;
		return false;
	}
	
	 public boolean getHaveShownTutorial() {
		   return mHaveShownTutorial;
	 }
	
	 public String getUserId() {
		   return mUserId;
	 }
	
	 public boolean getShouldSaveToInternal() {
		   return mShouldSaveToInternal;
	 }
	 
	 public boolean getShouldSaveMap() {
		   return mShouldSaveMap;
	 }
	 
	 public boolean getShouldSaveAppArray() {
		   return mShouldSaveAppArray;
	 }
	 
	 /**
	  * The tab host is found first because the navigation, image and pins views are given it.
	  */
	 public void setUpViews(MainActivity main_activity, boolean is_small_heap, boolean is_tiny_heap) {
		 mAppType = main_activity.getAppType();
		 
		 mMainActivity = main_activity;
		 
		 mMapLoader = main_activity.getMapLoader();
		 mTabHost = (CustomizeTabHost) findViewById(R.id.tabhost_customize_view);
		 mTabHost.setMainActivity(main_activity);
		 
		 mMapNavigationView.setMainActivity(main_activity);
		 mMapNavigationView.setTabHost(mTabHost, mAppType, main_activity);
		 mMapImageView.setTabHost(mTabHost);
		 
		 mAppInfoView.setMainActivity(main_activity);
		 
		 mPinsAndShareView.setMainActivity(main_activity);
		 mPinsAndShareView.setMapImageView(mMapImagePane, mMapImageView);
		 mPinsAndShareView.setTabHost(mTabHost);
		 mPinsAndShareView.setAppType(mAppType);
		 mPinsAndShareView.setMainView(this);
		 
		 mMapImagePane.setMainActivity(main_activity);
		 mMapImagePane.setAppType(mAppType);
		 
		 mShareFacebookView.setMainActivity(main_activity);
		 mShareFacebookView.setAppType(mAppType);
		 
		 setIsSmallHeap(is_small_heap, is_tiny_heap);
	 }
	 
	 /**
	  * The tiny-heap flag stays here, where tryLoadMap uses it to refuse loading; the small-heap
	  * flag goes to the navigation view, tab host and loader.
	  */
	 private void setIsSmallHeap(boolean is_small_heap, boolean is_tiny_heap) {
		 mIsSmallHeap = is_small_heap;
		 mIsTinyHeap = is_tiny_heap;
		 
		 mMapNavigationView.setIsSmallHeap(is_small_heap);
		 mTabHost.setIsSmallHeap(is_small_heap);
		 mMapLoader.setIsSmallHeap(is_small_heap);
	 }
	 
	 /**
	  * Changing back to the saved value does not clear a save request already made.
	  */
	 public void setHaveOkayedEnableShake(boolean have_okayed_enable_shake) {
		 mHaveOkayedEnableShake = have_okayed_enable_shake;
		 
		 if (mHaveOkayedEnableShake != mHaveOkayedEnableShakeFromSave)
			 mShouldSaveToInternal = true;
	 }
	 
	 public boolean getHaveOkayedEnableShake() {
		 return mHaveOkayedEnableShake;
	 }
	 
	 public boolean hasNetworkError() {
		 return mHasNetworkError;
	 }
	 
	 /**
	  * Does nothing if the pins view was not found.
	  */
	 public void setShouldPauseShakeDueToSendBack(boolean pause_shake) {
		 if (mPinsAndShareView != null)
			 mPinsAndShareView.setShouldPauseShakeDueToSendBack(pause_shake);
	 }

	 /**
	  * Blocks on the network, so call it off the UI thread. It is skipped while the user id is
	  * null or empty, which holds until trySetupFromExternalStorage has run.
	  */
	 public void blockingGetMessageAndSetToView() {
		 if (mUserId != null && !mUserId.equals("")) {
			 mMessages = PinSharer.blockingGetMessageFromServer(mAppType, mUserId, mMapLoader.getMapCompositeVersion(), 
						 										mMainActivity.getNetworkManager(), 
						 										mContext.getResources().getStringArray(R.array.name_presentation_arrays));
			 mHandler.post(setMessagesToView);
		 }
	 }

	/**
	 * On a tiny heap only the memory error is shown. If the map is already loaded nothing happens,
	 * so the cleared executor is not used.
	 */
	public void tryLoadMap() {
		 if (mIsTinyHeap) {
			 mHandler.post(runInsufficientMemoryError);
			 return;
		 }
		 
		 if (!mMapLoader.isMapImageLoaded()) {
			 // A view, so it is hidden here on the UI thread and not by the worker.
			 mSplashScreen.hideNetworkErrorMessage();
			 mAsyncMapImageLoadExecutor.submit(new Runnable() {
			 	 @Override	
				 public void run() {
			 		// Posted, so the dialog may appear after the storage work below has begun.
			 		mHandler.post(showProgressBar);
			 		
			 		// Must precede the load because it sets mUserId and feeds cached data to the
			 		// loader; its result is ignored since the save flags already record the
			 		// outcome.
			 		trySetupFromExternalStorage();
		 			
			 		NetworkVariables.LoadMapStatus map_image_status = mMapLoader.blockingLoadArrayAndMap(mAppType, getMapSizeForThisScreen(mIsSmallHeap));
			 		// Anything fetched from the server rather than storage is marked for saving.
			 		if (mMapLoader.isMapLoadedFromServer())
			 			mShouldSaveMap = true;
			 		if (mMapLoader.isAppArrayLoadedFromServer())
			 			mShouldSaveAppArray = true;
			 		
			 		if (map_image_status == NetworkVariables.LoadMapStatus.SUCCESS) {
			 			// Fetched before posting success so runMapImageLoadSuccess can hand the
			 			// messages on.
			 			mMessages = PinSharer.blockingGetMessageFromServer(mAppType, mUserId, mMapLoader.getMapCompositeVersion(), 
				 														   mMainActivity.getNetworkManager(), 
				 														   mContext.getResources().getStringArray(R.array.name_presentation_arrays));
				 		mHandler.post(runMapImageLoadSuccess);
			 		} else
			 			mHandler.post(runMapImageLoadError);
				 }
			 });
		 }
	}
	
	/**
	 * Passes the display's height and width in pixels plus the heap flag to NetworkVariables to
	 * pick the map size.
	 */
	private int getMapSizeForThisScreen(boolean is_small_heap) {
		 DisplayMetrics device_metrics = new DisplayMetrics();
		 mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(device_metrics);
		 return NetworkVariables.getMapSize(device_metrics.heightPixels, device_metrics.widthPixels, is_small_heap);
	 }
	 
	 /**
	  * Runs on the worker thread. Internal storage gives the tutorial, consent, format version and
	  * user id; external storage gives cached map data. Returns false only when the external read
	  * fails.
	  */
	 private boolean trySetupFromExternalStorage() {
		 
		 	ExternalStorage.InternalMemoryStoredVars internal_stored_vars = new ExternalStorage.InternalMemoryStoredVars();
		    // No readable internal save is treated as a first run: tutorial not shown, no consent,
		    // save needed.
		    if (!ExternalStorage.readFromInternal(mAppType, internal_stored_vars, mContext)) {
		    	mHaveShownTutorial = false;
		    	mShouldSaveToInternal = true;
		    	mHaveOkayedEnableShake = false;
		    	
		    	// The device's ANDROID_ID is used, falling back to 20 random alphanumeric
		    	// characters when it is null or empty.
		    	mUserId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	    		if (mUserId == null || mUserId.equals(""))
	    			mUserId = RandomStringUtils.randomAlphanumeric(20);
		    	
		    } else {
		    	mHaveShownTutorial = internal_stored_vars.have_shown_tutorial;
		    	mHaveOkayedEnableShakeFromSave = internal_stored_vars.have_okayed_enable_shake;
		    	mHaveOkayedEnableShake = mHaveOkayedEnableShakeFromSave;
		    	
		    	// Saves in any format other than the current one are rewritten
		    	boolean is_an_older_version;
		    	if (internal_stored_vars.save_format_version.intValue() != ExternalStorage.CURRENT_INTERNAL_SAVE_FORMAT_VERSION)
		    		is_an_older_version = true;
		    	else
		    		is_an_older_version = false;
		    	
		    	// Tutorial shown with the current format means no save; tutorial not shown, or any
		    	// other format version, means a save.
		    	if (mHaveShownTutorial && !is_an_older_version)
		    		mShouldSaveToInternal = false;
		    	else
		    		mShouldSaveToInternal = true;
		    	
		    	// An empty stored id means none was saved, so an id is derived as on a first run.
		    	mInternalStorageHasUserId = !internal_stored_vars.user_id.equals("");
		    	
		    	if (mInternalStorageHasUserId)
		    		mUserId = internal_stored_vars.user_id;
		    	else {
		    		mUserId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		    		if (mUserId == null || mUserId.equals(""))
		    			mUserId = RandomStringUtils.randomAlphanumeric(20);
		    	}
		    }     
	        
	        // Small heaps skip the external cache; the map and array save flags then depend only
	        // on what the loader fetches.
	        if (!mIsSmallHeap) {
	        	ExternalStorage.ExternalStoredVars stored_vars = new ExternalStorage.ExternalStoredVars(); 
		    	// A failed read marks both the map and the array for saving.
		    	if (!ExternalStorage.readFromExternal(mAppType, stored_vars, mContext)) {
		    		mShouldSaveMap = true;
		    		mShouldSaveAppArray = true;
		    		return false;
		    	}
		    	
		    	mMapLoader.setupFromExternalStorage(stored_vars);
	        }
	        
	        return true;
		}
	 
	 public void performBackPressed() {
		 mTabHost.performBackPressed();
	 }
}
