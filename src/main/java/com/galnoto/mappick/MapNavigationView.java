/*
 * Shows a scrollable grid of app icons laid out by a loaded app map, and fetches icon bitmaps for
 * the visible block and a surrounding preview ring before snapping or jumping to a new cell. A
 * scroll or jump target becomes the load cell (mIconLoadCellRow/Col). The URL lists are rebuilt
 * and the icons still needed are listed, then loaded on a single background executor into a
 * URL-to-bitmap buffer. A posted UI runnable then turns buffered bitmaps into cell views and snaps
 * or jumps. The buffer and the 9-block URL list are shared with loader callbacks under
 * mBufferLock. When an icon fails to load, the app's store page is scraped and the icon is retried
 * from the scraped URL. setMainActivity must run before the first measure and before any load,
 * because layout and loading read the activity, loader and scraper it supplies.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoto.net.GooglePlayScraper;
import com.galnoto.net.LoadIconTask;
import com.galnoto.net.MapLoader;
import com.galnoto.net.NetworkVariables;
import com.galnoto.util.AppVariables;
import com.galnoto.util.CustomProgressDialog;
import com.galnoto.util.ImageHelper;
import com.galnoto.util.ViewBlockHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds on CellLayout, whose scroll, touch and current-cell fields are read and written here. It
 * overrides CellLayout's loading, hint and scroll-limit hooks, and handles clicks on its own icon
 * cells.
 */
public class MapNavigationView extends CellLayout implements
	View.OnClickListener, View.OnKeyListener, CellViewIcon.PressedCallback {
	private static final String TAG = "MapNavigationView";

	// for Context
	private CustomizeTabHost mTabHost;

	// for initialization
	private ExecutorService mAsyncExecutor;

	// for View layout
	private LayoutInflater mLayoutInflater; // for view creation

	/**
	 * Pixel size taken from a dimension resource. calcLayoutParams scales it to 0.8 on small
	 * screens, and every inflated cell uses the result.
	 */
	private int mAppIconTextSize; // view, bitmap

	/**
	 * Both gaps are computed once in calcLayoutParams. They feed the CellViewMatrix, the child
	 * LayoutParams, the paging thresholds and the scroll limits.
	 */
	protected int mWidthGap;
	protected int mHeightGap;
	/**
	 * Starting guess of 80 passed to ImageHelper.determineIconSize; the size actually used is
	 * stored in mIconSize.
	 */
	private int mTentativeIconSize;
	private int mIconSize; // bitmap
	/**
	 * Once true, calcLayoutParams returns at once, so a later measure with a different size keeps
	 * the first cell metrics.
	 */
	protected boolean mCellLayoutDetermined;

	// for App Array
	private NetworkVariables.AppArray mAppArray;

	// making mViewState as a single point of switch for critical state of this
	// class
	private enum ViewState {
		IDLE, GENERIC_NON_IDLE, LOADING_MAINVIEW
	}

	/**
	 * Starts as LOADING_MAINVIEW and is set to IDLE at the end of the snap and jump update
	 * runnables.
	 */
	private ViewState mViewState;

	// for network access and other parties
	private final boolean mDoPreLoadingOfNeighbors = false;
	private MainActivity mMainActivity;
	private Toast mNetworkConnectionToast;
	private Toast mNetworkSlowToast;
	private MapLoader mMapLoader;
	private GooglePlayScraper mGooglePlayScraper;

	private final boolean mUseLruCache = true;

	private ShareFacebook mShareFacebookView = null;
	
	// for running Runnable (on the UI thread) to load Bitmap into the cells.
	private Handler mHandler = new Handler();

	// when Toast is displayed on gui thread, we need to prevent numerous update
	// on gui. Thus only one
	// generic async call back of Google play (loading HTML page) is set to the
	// Google play scraper. The method in the call back will then create a
	// runnable on the UI thread which will trigger a Toast and other GUI thread
	// only operations.

	private boolean mNetworkFoundSlow = false;
	/**
	 * Stays true until the first jump that finds a valid offset; until then
	 * putIconsToNonCenterCells returns without adding views.
	 */
	private boolean mIsDuringTheVeryFirstJumpToCell = true;
	private Object mIsDuringTheVeryFirstJumpToCellLock = new Object();

	/**
	 * Top-left cell of the block whose icons are being loaded. It is -1 until the main map is set
	 * up, then copied from the scroll or jump target before each load.
	 */
	protected int mIconLoadCellRow = -1;
	protected int mIconLoadCellCol = -1;

	/**
	 * Target of a jump. If the load proves slow, it is replaced by the current cell, so the jump
	 * stays where it is.
	 */
	protected int mJumpToCellRow = -1;
	protected int mJumpToCellCol = -1;

	// ----------------------------------------------------------------------------
	// for icon memory cache
	// ----------------------------------------------------------------------------
	private LruCache<String, Bitmap> mMemoryCache = null;

	// ----------------------------------------------------------------------------
	// for smooth scrolling, a buffer to hold Icon Bitmap is needed
	// ----------------------------------------------------------------------------
	private Object mBufferLock = new Object();
	/**
	 * Keyed by icon URL. It only gains entries for URLs present in mIconUrlsInAll9Blocks and is
	 * pruned to that list on every refresh. Access is always under mBufferLock.
	 */
	private HashMap<String, Bitmap> mBufferIconsInAll9Blocks = new HashMap<String, Bitmap>();
	/**
	 * Each of these lists is refilled by ViewBlockHelper for the current load cell in
	 * updateIconUrlListsAndBuffer.
	 */
	private ArrayList<IconUrlAndPos> mIconUrlsInView = new ArrayList<IconUrlAndPos>();
	private ArrayList<IconUrlAndPos> mIconUrlsInPreview = new ArrayList<IconUrlAndPos>();
	private ArrayList<IconUrlAndPos> mIconUrlsIn4Neighbors = new ArrayList<IconUrlAndPos>();
	private ArrayList<String> mIconUrlsInAll9Blocks = new ArrayList<String>();
	/**
	 * Built by getIconsToLoadLists; it is null until the first load or snap computes it.
	 */
	private ArrayList<MapLoader.IconToLoad> mViewPreviewIconsToLoadForOneFlip = null;
	private ArrayList<MapLoader.IconToLoad> mNeighborIconsToLoadForOneFlip = null;
	private Object mNeighborIconLoadSizeLock = new Object();
	private int mNeighborIconsToLoadSize;
	/**
	 * Counts neighbor callbacks, success or error. It is reset to 0 together with the refresh
	 * index before each neighbor batch.
	 */
	private int mNumNeighborIconProcessed = 0;
	private int mNeighborCellsIconRefreshIndex;
	/**
	 * Size of the view/preview to-load list; putIconsToViewPreviewCells compares it against how
	 * many icons actually arrived.
	 */
	private int mNumViewPreviewIconsToLoadForOneFlip;

	// managing how freq to put icons onto view
	private int mNeighborCellsIconRefreshStep = 20;

	/**
	 * Created by showProgressBar on the handler thread. It is dismissed by either update runnable
	 * or by forceDismissProgressBar.
	 */
	private CustomProgressDialog mWaitDialog = null;

	/**
	 * Every constructor stores mContext before init, because init reads resources and builds
	 * toasts through it.
	 */
	public MapNavigationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
		init();
	}

	public MapNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		init();
	}

	public MapNavigationView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Sets the state each constructor needs before measuring or loading: the executor, two
	 * reusable toasts, the inflater, the text size and an empty app array.
	 */
	private void init() {

		// One worker thread, so blocking loads run one at a time in the order they are submitted.
		mAsyncExecutor = Executors.newSingleThreadExecutor();

		Resources res = mContext.getResources();
		// Each toast is made once and reused, so show and cancel always act on the same instance.
		// Its message TextView (android.R.id.message in the default toast layout) is recoloured.
		mNetworkConnectionToast = Toast.makeText(mContext,
				"Please check network connection.", Toast.LENGTH_LONG);
		TextView v = (TextView) mNetworkConnectionToast.getView()
				.findViewById(android.R.id.message);
		v.setTextColor(res.getColor(R.color.app_info_holo_bright));

		mNetworkSlowToast = Toast.makeText(mContext,
				"Network seems slow. Please try better connection.",
				Toast.LENGTH_LONG);
		TextView v2 = (TextView) mNetworkSlowToast.getView().findViewById(
				android.R.id.message);
		v2.setTextColor(res.getColor(R.color.app_info_holo_bright));

		mLayoutInflater = LayoutInflater.from(mContext);
		mAppIconTextSize = res.getDimensionPixelSize(R.dimen.app_icon_text_size);

		// Forces the first onMeasure to compute the cell layout.
		mCellLayoutDetermined = false;

		mAppArray = new NetworkVariables.AppArray();

		// Begins in the loading state; only the update runnables move it to IDLE.
		mViewState = ViewState.LOADING_MAINVIEW;
	}

	/**
	 * Must be called to get any memory cache. On a small heap mMemoryCache stays null, and the
	 * cache helpers then act as if there is no cache. Calling it again replaces the cache.
	 */
	@Override
	public void setIsSmallHeap(boolean is_small_heap) {
		mIsSmallHeap = is_small_heap;
		initIconMemoryCache();
	}

	/**
	 * Sizes the LRU cache in kilobytes so that the budget and sizeOf use the same unit.
	 */
	private void initIconMemoryCache() {

		if (!mIsSmallHeap) {
			// Get max available VM memory, exceeding this amount will throw an
			// OutOfMemory exception. Stored in kilobytes as LruCache takes an
			// int in its constructor.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

			// Use 1/8th of the available memory for this memory cache.
			final int cacheSize = maxMemory / 8;

			// Example: a 64 MB heap gives maxMemory 65536 KB and a cache of 8192 KB. An 80x80
			// ARGB_8888 bitmap counts as 320 row bytes times 80 rows, divided by 1024, which is 25
			// KB.
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// size of the bitmap in kilobytes
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
		}
	}

	/**
	 * Stores the activity, then takes the shared map loader and Play scraper from it. It registers
	 * the scrape listener so scraped pages come back to LivePageItemsScrapeListenerInViewer.
	 */
	public void setMainActivity(MainActivity main_activity) {
		mMainActivity = main_activity;
		mMapLoader = mMainActivity.getMapLoader();
		mGooglePlayScraper = mMainActivity.getGooglePlayScraper();
		
		mGooglePlayScraper.setLivePageItemsScrapeListener(new LivePageItemsScrapeListenerInViewer());
	}

	/**
	 * Derives rows, columns, icon size, gaps, paging thresholds and preview-alpha distances from
	 * the measured size. This needs mMainActivity, because it reads the display metrics through
	 * the activity's window manager.
	 */
	private void calcLayoutParams(int width, int height) {
		if (!mCellLayoutDetermined) {

			setPadding(mPageLayoutPaddingLeft, mPageLayoutPaddingTop,
					mPageLayoutPaddingRight, mPageLayoutPaddingBottom);

			mTentativeIconSize = 80;

			DisplayMetrics metrics = new DisplayMetrics();
			mMainActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);

			int icon_name_height;

			// shrink font size on small screens
			if (metrics.heightPixels <= 480 && metrics.widthPixels <= 320) {

				// Example: a text size of 20 becomes 16, and the label height is 2*16*1.2+0.5 =
				// 38.9, truncated to 38. On larger screens a size of 20 gives 2*20*1.2 = 48, with
				// no rounding term.
				mAppIconTextSize = (int) Math.round(0.8 * mAppIconTextSize);
				icon_name_height = (int) (2 * mAppIconTextSize * 1.2 + 0.5);

			} else {
				icon_name_height = (int) (2 * mAppIconTextSize * 1.2);
			}

			// The result holds rows at index 0, columns at index 1 and icon size at index 2.
			int icon_layouts[] = ImageHelper.determineIconSize(height, width,
					metrics.heightPixels, metrics.widthPixels,
					mPageLayoutPaddingLeft, mPageLayoutPaddingTop,
					mPageLayoutPaddingRight, mPageLayoutPaddingBottom,
					mTentativeIconSize, icon_name_height);

			mNumScreenCellRows = icon_layouts[0];
			mNumScreenCellCols = icon_layouts[1];

			mIconSize = icon_layouts[2];

			// A cell is as wide as the icon and as tall as the icon plus its label.
			mCellWidth = mIconSize;
			mCellHeight = mIconSize + icon_name_height;

			int numWidthGaps = mNumScreenCellCols - 1;
			int numHeightGaps = mNumScreenCellRows - 1;

			// Free space is clamped at 0, so an overfull layout gets zero gaps rather than
			// negative ones.
			int hFreeSpace = Math.max(0, width - mNumScreenCellCols
					* mCellWidth - getPaddingLeft() - getPaddingRight());
			int vFreeSpace = Math.max(0, height - mNumScreenCellRows
					* mCellHeight - getPaddingTop() - getPaddingBottom());

			// Example: width 480, 4 columns of width 100 and padding 10+10 leave 480-400-20 = 60
			// free, so the gap is 60/3 = 20. The gap counts are divisors here, so at least two
			// rows and two columns are needed.
			mWidthGap = hFreeSpace / numWidthGaps;

			mHeightGap = vFreeSpace / numHeightGaps;

			// A drag must pass 8/9 of one cell pitch to change page. With cell 100 and gap 20 the
			// pitch is 120, so the threshold is (int)(8*120/9) = 106.
			mPagingMoveThresholdHorizontal = (int) (8.0f * (mCellWidth + mWidthGap) / 9.0f);
			mPagingMoveThresholdVertical = (int) (8.0f * (mCellHeight + mHeightGap) / 9.0f);

			// Scales the cell size by the preview ring width to get the move distance used as the
			// full-alpha point.
			mMoveForMaxPercentAlphaHorizontal = mCellWidth * mPreviewRingWidth;
			mMoveForMaxPercentAlphaVertical = mCellHeight * mPreviewRingWidth;

			mCellLayoutDetermined = true;
		}
	}

	public int getIconSize() {
		return mIconSize;
	}

	public NetworkVariables.AppArray getAppArray() {
		return mAppArray;
	}

	public int getNumScreenCellRows() {
		return mNumScreenCellRows;
	}

	public int getNumScreenCellCols() {
		return mNumScreenCellCols;
	}

	// -------------------------------------------------------------------------
	// cell matrix setup runs on the gui thread
	// -------------------------------------------------------------------------
	public void initEmbeddingArrayAndPreloadRandomExplore() {
		// Posts the setup so it runs on the handler thread after the loader has produced its app
		// array.
		mHandler.post(internalLoadMainEmbeddingAndRandomExplore);
	}

	/**
	 * Takes the loader's app array, rebuilds the cell matrix and shows cell (0,0). It resets the
	 * load cell and the unbounded scroll to match.
	 */
	private Runnable internalLoadMainEmbeddingAndRandomExplore = new Runnable() {
		public void run() {

			mAppArray = mMapLoader.getAppArray();

			initCellMatrixByAppArray();

			setCurrentViewCell(0, 0);

			mIconLoadCellRow = 0;
			mIconLoadCellCol = 0;

			mUnboundedScrollX = 0;
			mUnboundedScrollY = 0;
		}
	};

	// called once the AppArray is obtained from the map loader
	private void initCellMatrixByAppArray() {
		
		// Old views are removed before a new matrix replaces the one that referenced them.
		clearEntireCellLayout();

		mCellViewMatrix = new CellViewMatrix();
		
		// Reads gaps, padding and cell sizes from calcLayoutParams, so a measure must have
		// happened first or they are still zero.
		mCellViewMatrix.setCellMatrix(mAppArray.mNumRows, mAppArray.mNumCols,
				mNumScreenCellRows, mNumScreenCellCols, mHeightGap, mWidthGap,
				getPaddingLeft(), getPaddingTop(), mCellWidth, mCellHeight);
	}

	/**
	 * Returns true only when the active network exists and is connected. getActiveNetworkInfo
	 * returns null when there is none, for example in airplane mode. On failure it shows the
	 * toast, resets touch state and snaps back to the current cell, so callers skip loading.
	 */
	public boolean checkNetworkReturnToCurrentPageIfNeeded() {

		boolean isConnected = false;

		// check if connected to network
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// should check null because in air plan mode it will be null
		if ((netInfo != null) && netInfo.isConnected()) {
			isConnected = true;
			mNetworkConnectionToast.cancel();
		} else {
			// if not connected, stay at current page
			mTouchState = TOUCH_STATE_REST;
			mNetworkConnectionToast.show();

			mScrollToCellRow = mCurrentViewCellRow;
			mScrollToCellCol = mCurrentViewCellCol;
			snapToPage(mCurrentViewCellRow, mCurrentViewCellCol);
		}
		return isConnected;
	}

	/**
	 * Points the load cell at the scroll target and queues a blocking load, only when connected.
	 * The posted update snaps only if the touch state is still TOUCH_STATE_WAITFORDATA at that
	 * moment.
	 */
	@Override
	protected void runBlockingLoadTargetCellsThenSnapToCell() {

		mNetworkFoundSlow = false;
		mIconLoadCellRow = mScrollToCellRow;
		mIconLoadCellCol = mScrollToCellCol;

		if (checkNetworkReturnToCurrentPageIfNeeded()) {
			mAsyncExecutor.submit(blockingLoadIconThenSnapToPage);
		}
	}

	/**
	 * Refreshes the URL lists and the to-load list on the calling thread, then snaps at once if
	 * connected. No icons are fetched here.
	 */
	@Override
	protected void runAsyncLoadNeighborCellsAndSnapToCell() {

		mNetworkFoundSlow = false;
		mIconLoadCellRow = mScrollToCellRow;
		mIconLoadCellCol = mScrollToCellCol;

		updateIconUrlListsAndBuffer();
		getIconsToLoadLists();

		if (checkNetworkReturnToCurrentPageIfNeeded()) {
			snapToPage(mScrollToCellRow, mScrollToCellCol);
		}

	}

	/**
	 * Unlike the snap path, this queues the load without a network check. The jump itself happens
	 * in updateViewAndJumpToPage on the handler thread.
	 */
	public void runBlockingLoadAndJumpToCells(int to_cell_row, int to_cell_col) {

		mNetworkFoundSlow = false;
		// TOUCH_STATE_WAITFORDATA marks a load in progress. The update runnables set it back to
		// TOUCH_STATE_REST.
		mTouchState = TOUCH_STATE_WAITFORDATA;

		// Stored separately from the load cell, because the update runnable may overwrite these
		// with the current cell when the load is slow.
		mJumpToCellRow = to_cell_row;
		mJumpToCellCol = to_cell_col;

		mIconLoadCellRow = to_cell_row;
		mIconLoadCellCol = to_cell_col;

		mAsyncExecutor.submit(blockingLoadIconThenJumpToPage);
	}

	/**
	 * Posts the dialog creation, so it can be called from any thread.
	 */
	public void forceShowProgressBar() {
		mHandler.post(showProgressBar);
	}

	/**
	 * Dismisses directly, without posting to the handler thread.
	 */
	public void forceDismissProgressBar() {
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}
	}

	/**
	 * Runs on the executor: it loads first, then posts the view update, so the UI never waits on
	 * the network.
	 */
	private Runnable blockingLoadIconThenSnapToPage = new Runnable() {
		public void run() {
			blockingLoadIcons(true, false);
			mHandler.post(updateViewAndSnapToPage);
		}
	};

	/**
	 * Same as the snap runnable, but the posted update jumps with scrollTo instead of snapping.
	 */
	private Runnable blockingLoadIconThenJumpToPage = new Runnable() {
		public void run() {
			blockingLoadIcons(true, false);
			mHandler.post(updateViewAndJumpToPage);
		}
	};

	/**
	 * Keeps the shown dialog in mWaitDialog so later dismiss calls can reach it.
	 */
	private Runnable showProgressBar = new Runnable() {
		public void run() {
			mWaitDialog = CustomProgressDialog.show(
					mContext, null, null, true);
		}
	};

	/**
	 * Runs on the executor thread and blocks until the view/preview icons are retrieved. Both
	 * callers pass false for also_run_async_loading, so the neighbor batch only starts when a
	 * caller asks for it on a large heap.
	 */
	private void blockingLoadIcons(boolean show_progress_bar,
			boolean also_run_async_loading) {

		// The lists must be refreshed before getIconsToLoadLists reads them.
		updateIconUrlListsAndBuffer();
		getIconsToLoadLists();

		// The dialog appears only when there is something to fetch.
		if (show_progress_bar && (mViewPreviewIconsToLoadForOneFlip.size() > 0)) {
			mHandler.post(showProgressBar);
		}

		// Collects the loader's results, which updateIconBuffer reads as icon URL to bitmap.
		HashMap<String, Bitmap> url_to_icon = new HashMap<String, Bitmap>();
		
		// Cancels earlier pending icon requests and page fetches before the new block is fetched,
		// so they do not compete with it.
		mMapLoader.cancelAllPendingIconRetrieval();
		mGooglePlayScraper.cancelAllPendingFetch();
		
		// Failures go to ViewPreviewIconRetrievalListener, which starts a page scrape for the
		// cell.
		mMapLoader.blockingLoadIcons(mViewPreviewIconsToLoadForOneFlip,
				url_to_icon, true, new ViewPreviewIconRetrievalListener());

		// Only non-null bitmaps whose URL is in the 9-block list and not yet buffered are added.
		updateIconBuffer(url_to_icon);

		if (also_run_async_loading && (!mIsSmallHeap)) {
			// The counters are reset under the same lock that countNumProcessed uses, so callbacks
			// from this batch count from zero.
			synchronized (mNeighborIconLoadSizeLock) {
				mNumNeighborIconProcessed = 0;
				mNeighborCellsIconRefreshIndex = 1;
				mMapLoader.asyncLoadIcons(mNeighborIconsToLoadForOneFlip,
							new NeighborIconRetrievalListener());
			}
		}
	}

	/**
	 * Shows the share button again when the finger lifts.
	 */
	@Override
	protected void additionalActionOnUp()
	{
		mTabHost.updateFacebookShareButtonVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows a direction hint and hides the share button once the drag passes the paging threshold;
	 * below it, the hint is hidden and the button restored. Example: with a threshold of 106,
	 * scrolling 110 pixels right of the page gives deltaX -110, so the hint is MOVE_RIGHT.
	 */
	@Override
	protected void showHintTextIfNeeded() {
		if (mTabHost != null) {
			
			CellViewMatrix.Offset2D current_page_offset = getChildOffset(
					mCurrentViewCellRow, mCurrentViewCellCol);

			int deltaX = current_page_offset.x - getScrollX();
			int deltaY = current_page_offset.y - getScrollY();

			// The hint shows, and the share button hides, once the drag passes the paging threshold.
			if (mMoveDirection == HORIZONTAL_MOVE) {

				if (Math.abs(deltaX) > mPagingMoveThresholdHorizontal) {

					// Horizontal case is opposite: left move is going left
					// direction
					if (deltaX < 0) {
						// A negative delta means the scroll is past the page offset, so the hint
						// names the opposite direction of deltaX.
						mTabHost.updateFacebookShareButtonVisibility(View.GONE);
						mTabHost.showScrollHint(CustomizeTabHost.HintScrollDirection.MOVE_RIGHT);
					} else {
						mTabHost.updateFacebookShareButtonVisibility(View.GONE);
						mTabHost.showScrollHint(CustomizeTabHost.HintScrollDirection.MOVE_LEFT);
					}
				}
				// hide the hint if the page is not far enough to change
				else {
					mTabHost.updateFacebookShareButtonVisibility(View.VISIBLE);
					mTabHost.hideScrollHint();
				}
			} else if (mMoveDirection == VERTICAL_MOVE) {

				if (Math.abs(deltaY) > mPagingMoveThresholdVertical) {

					if (deltaY < 0) {
						mTabHost.updateFacebookShareButtonVisibility(View.GONE);
						mTabHost.showScrollHint(CustomizeTabHost.HintScrollDirection.MOVE_DOWN);
					} else {
						mTabHost.updateFacebookShareButtonVisibility(View.GONE);
						mTabHost.showScrollHint(CustomizeTabHost.HintScrollDirection.MOVE_UP);
					}
				}
				// hide the hint if the page is not far enough to change
				else {
					mTabHost.updateFacebookShareButtonVisibility(View.VISIBLE);
					mTabHost.hideScrollHint();
				}
			}
		}
	}

	@Override
	protected void clearHintText() {
		if (mTabHost != null) {
			mTabHost.hideScrollHint();
		}
	}

	// corner cells of the preview ring are not checked
	@Override
	protected boolean viewAndPreviewCellsReady(int cell_row, int cell_col) {

		// Example: ring width 1 and 3 screen rows starting at row 5 check rows 4 through 8,
		// because end_row is 9 and exclusive.
		int start_row = cell_row - mPreviewRingWidth;
		int end_row = mNumScreenCellRows + cell_row + mPreviewRingWidth;
		int start_col = cell_col - mPreviewRingWidth;
		int end_col = mNumScreenCellCols + cell_col + mPreviewRingWidth;

		for (int i = start_row; i < end_row; i++) {
			for (int j = start_col; j < end_col; j++) {

				if (i >= 0 && i < mCellViewMatrix.getNumRows() && j >= 0
						&& j < mCellViewMatrix.getNumCols()
						&& mAppArray.getAppItem(i, j) != null) {

					boolean in_corner = false;
					// A cell is a corner when it is outside the screen block in both row and
					// column.
					if ((i < cell_row && j < cell_col)
							|| (i < cell_row && j >= mNumScreenCellCols
									+ cell_col)
							|| (i >= mNumScreenCellRows + cell_row && j < cell_col)
							|| (i >= mNumScreenCellRows + cell_row && j >= mNumScreenCellCols
									+ cell_col)) {
						in_corner = true;
					}

					if (!in_corner) {
						// Cells with an empty icon URL never get a view, so they are not waited
						// for.
						if (!"".equals(mAppArray.getAppItemIconUrl(i, j))) {

							// Returns false as soon as any needed in-range cell has no view yet.
							if (mCellViewMatrix.getView(i, j) == null) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// shutdownNow interrupts a running load; any later submit to this executor is rejected, so
		// the view cannot load again after it is detached.
		super.onDetachedFromWindow();
		// The view goes with its activity, and the load thread with it.
		mAsyncExecutor.shutdownNow();
	}

	// following functions needed for View measurement
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A zero size in either direction falls back to the base measure and leaves the cell
		// layout undetermined.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthSize > 0 && heightSize > 0) {
			calcLayoutParams(widthSize, heightSize);

			mDisplayWidth = widthSize;
			mDisplayHeight = heightSize;

			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				// add a special view, scroll hint, CellLayout should ignore
				if (child instanceof ScrollHintView) {
					// The scroll hint child carries no cell position, so it is left out of cell
					// sizing.
					continue;
				}
				// Each cell child is measured to the exact pixel size that lp.setup derives from
				// the cell metrics.
				CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child
						.getLayoutParams();
				lp.setup(mCellWidth, mCellHeight, mWidthGap, mHeightGap,
						getPaddingLeft(), getPaddingTop());
				int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
						lp.width, MeasureSpec.EXACTLY);
				int childheightMeasureSpec = MeasureSpec.makeMeasureSpec(
						lp.height, MeasureSpec.EXACTLY);

				child.measure(childWidthMeasureSpec, childheightMeasureSpec);
			}
			setMeasuredDimension(widthSize, heightSize);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Limits scrolling to one preview-ring width of cell pitch around the current page,
	 * intersected with the matrix's own limits. Example: a page at x 1200 with pitch 120 and ring
	 * 1 allows 1080 to 1320. If the offset is null, the old limits stay.
	 */
	@Override
	protected void setScrollLimit() {

		CellViewMatrix.Offset2D current_page_offset = getChildOffset(
				mCurrentViewCellRow, mCurrentViewCellCol);

		// get rough boundary first to avoid checking icon view existence for
		// large matrix
		if (current_page_offset != null) {

			mMinScrollX = Math.max(
					mCellViewMatrix.getScrollLimitMinX(),
					current_page_offset.x - (mCellWidth + mWidthGap)
							* mPreviewRingWidth);
			mMaxScrollX = Math.min(
					mCellViewMatrix.getScrollLimitMaxX(),
					current_page_offset.x + (mCellWidth + mWidthGap)
							* mPreviewRingWidth);
			mMinScrollY = Math.max(mCellViewMatrix.getScrollLimitMinY(),
					current_page_offset.y - (mCellHeight + mHeightGap)
							* mPreviewRingWidth);
			mMaxScrollY = Math.min(mCellViewMatrix.getScrollLimitMaxY(),
					current_page_offset.y + (mCellHeight + mHeightGap)
							* mPreviewRingWidth);

		}
	}

	/**
	 * Rebuilds the four URL lists for the load cell, then drops buffered bitmaps whose URL left
	 * the 9-block list.
	 */
	private void updateIconUrlListsAndBuffer() {

		ViewBlockHelper.populateIconUrlInView(mIconLoadCellRow,
				mIconLoadCellCol, mNumScreenCellRows, mNumScreenCellCols,
				mAppArray, mIconUrlsInView);
		ViewBlockHelper.populateIconUrlInPreView(mIconLoadCellRow,
				mIconLoadCellCol, mNumScreenCellRows, mNumScreenCellCols,
				mPreviewRingWidth, mAppArray, mIconUrlsInPreview);
		// On a small heap the neighbor and 9-block lists hold only view and preview URLs, so the
		// buffer never grows beyond those.
		// The 9-block list is rebuilt and the buffer pruned to it under one lock, because
		// retrieval callbacks read that list and write to the buffer from other threads.
		synchronized (mBufferLock) {
			// On a large heap the neighbor and 9-block lists cover the full surrounding blocks.
			if (!mIsSmallHeap) {
				ViewBlockHelper.populateIconUrlIn4Neighbors(mIconLoadCellRow,
						mIconLoadCellCol, mNumScreenCellRows, mNumScreenCellCols,
						mPreviewRingWidth, mAppArray, mIconUrlsIn4Neighbors);
				ViewBlockHelper.populateIconUrlInAll9Blocks(mIconLoadCellRow,
						mIconLoadCellCol, mNumScreenCellRows, mNumScreenCellCols,
						mPreviewRingWidth, mAppArray, mIconUrlsInAll9Blocks);
			} else {
				ViewBlockHelper.fill4NeighborIconUrlsOnlyWithViewPreview(
						mIconUrlsInView, mIconUrlsInPreview, mIconUrlsIn4Neighbors);
				ViewBlockHelper.fillAll9BlocksIconUrlsOnlyWithViewPreview(mIconUrlsInView,
						mIconUrlsInPreview, mIconUrlsInAll9Blocks);
			}
			// Pruning happens after the 9-block list is rebuilt, so the buffer ends with only URLs
			// still in range.
			ViewBlockHelper.removeIconIfNoLongerInList(mIconUrlsInAll9Blocks,
					mBufferIconsInAll9Blocks);
		}
	}

	/**
	 * Hands the helper the memory cache (null on a small heap) together with the buffer and its
	 * lock, and records how many icons remain to load.
	 */
	private void getIconsToLoadLists() {

		mViewPreviewIconsToLoadForOneFlip = ViewBlockHelper
				.getIconUrlsToLoadInViewAndPreview(mIconSize, mIconUrlsInView, 
						mIconUrlsInPreview, mMemoryCache, mBufferIconsInAll9Blocks,
						mBufferLock);
		
		mNumViewPreviewIconsToLoadForOneFlip = mViewPreviewIconsToLoadForOneFlip.size();
	}

	/**
	 * The batch form, used after a blocking load; it applies the same three checks per URL as the
	 * single-icon form.
	 */
	private void updateIconBuffer(HashMap<String, Bitmap> url_to_icon) {
		synchronized (mBufferLock) {
			for (String url : url_to_icon.keySet()) {
				if ((url_to_icon.get(url) != null)
						&& mIconUrlsInAll9Blocks.contains(url)
						&& !mBufferIconsInAll9Blocks.containsKey(url)) {
					mBufferIconsInAll9Blocks.put(url, url_to_icon.get(url));
				}
			}
		}
	}

	/**
	 * The single-icon form, used by the asynchronous callbacks; a URL already buffered keeps its
	 * first bitmap.
	 */
	private void updateIconBuffer(String icon_url, Bitmap icon) {
		synchronized (mBufferLock) {
			if ((icon != null) && mIconUrlsInAll9Blocks.contains(icon_url)
					&& !mBufferIconsInAll9Blocks.containsKey(icon_url)) {
				mBufferIconsInAll9Blocks.put(icon_url, icon);
			}
		}
	}

	/**
	 * Does nothing without a cache, and never replaces an entry already cached under the key.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if ((mMemoryCache != null) && (key != null) && (bitmap != null)) {
			if (getBitmapFromMemCache(key) == null) {
				mMemoryCache.put(key, bitmap);
			}
		}
	}

	/**
	 * Returns null whenever there is no cache.
	 */
	private Bitmap getBitmapFromMemCache(String key) {
		return ((mMemoryCache == null) ? null : mMemoryCache.get(key));
	}

	/**
	 * Returns null for out-of-range cells, empty cells, empty URLs, or icons not yet buffered.
	 */
	private Bitmap getIconBitmapFromBuffer(int cell_row, int cell_col) {

		Bitmap bitmap = null;

		if (cell_row >= 0 && cell_row < mCellViewMatrix.getNumRows()
				&& cell_col >= 0 && cell_col < mCellViewMatrix.getNumCols()
				&& mAppArray.getAppItem(cell_row, cell_col) != null) {

			String icon_url = mAppArray.getAppItemIconUrl(cell_row, cell_col);

			if (!"".equals(icon_url)) {

				// icon buffer is always used because views might be removed
				// while buffer hold data
				synchronized (mBufferLock) {
					// Both the check and the read happen under the lock, so pruning cannot remove
					// the entry in between.
					if (mBufferIconsInAll9Blocks.containsKey(icon_url)
							&& (mBufferIconsInAll9Blocks.get(icon_url) != null)) {
						bitmap = mBufferIconsInAll9Blocks.get(icon_url);
					}
				}
			}
		}
		return bitmap;
	}

	// -------------------------------------------------------------------------
	// construct a large bitmap out of icons in view blocks
	// -------------------------------------------------------------------------
	public Bitmap captureScreenAsBitmap() {

		// Returns null before any current cell is set.
		if ((mCurrentViewCellRow == -1) || (mCurrentViewCellCol == -1)) {
			return null;
		}

		// Example: 4 columns of 80-pixel icons with a 2-pixel gap give a width of 4*80+3*2 = 326.
		// The cell one row down and two columns right is drawn at x 164, y 82.
		int gap_size = 2;
		ArrayList<Bitmap> small_bms = new ArrayList<Bitmap>();
		ArrayList<int[]> positions = new ArrayList<int[]>();

		for (int i = mCurrentViewCellRow; i < mCurrentViewCellRow
				+ mNumScreenCellRows; i++) {
			for (int j = mCurrentViewCellCol; j < mCurrentViewCellCol
					+ mNumScreenCellCols; j++) {

				Bitmap icon = getIconBitmapFromBuffer(i, j);
				if (icon != null) {
					small_bms.add(icon);
					// The position is measured from the current cell, in whole icon-plus-gap
					// steps.
					int[] pos = { (j - mCurrentViewCellCol)
							* (mIconSize + gap_size),
							(i - mCurrentViewCellRow) * (mIconSize + gap_size) };
					positions.add(pos);
				}
			}
		}

		int large_bitmap_width = mNumScreenCellCols * mIconSize + (mNumScreenCellCols - 1) * gap_size;
		int large_bitmap_height = mNumScreenCellRows * mIconSize + (mNumScreenCellRows - 1) * gap_size;

		// A new ARGB_8888 bitmap starts fully transparent, so cells without a buffered icon stay
		// empty.
		Bitmap large_bitmap = Bitmap.createBitmap(large_bitmap_width,
				large_bitmap_height, Bitmap.Config.ARGB_8888);

		return ImageHelper.putImagesOntoBitmapByCanvas(large_bitmap, small_bms,
				positions);
	}

	/**
	 * Carries one cell position and bitmap to the handler thread for putOneIconToNonCenterCells.
	 */
	class runPutOneIconToNonCenterCells implements Runnable {

		private int cell_row;
		private int cell_col;
		private Bitmap icon_bitmap;

		runPutOneIconToNonCenterCells(int cell_row_, int cell_col_,
				Bitmap icon_bitmap_) {
			cell_row = cell_row_;
			cell_col = cell_col_;
			icon_bitmap = icon_bitmap_;
		}

		public void run() {
			putOneIconToNonCenterCells(cell_row, cell_col, icon_bitmap);
		}
	}

	/**
	 * Reuses the view already at the cell if there is one; otherwise it inflates a cell of the
	 * computed size, wires this as click and key listener, and adds it at the cell position.
	 */
	private void putOneIcon(int cell_row, int cell_col, Bitmap icon_bitmap,
			boolean with_animation) {

		CellViewIcon cell_view = (CellViewIcon) mCellViewMatrix.getView(
				cell_row, cell_col);

		// A new view is created only when the matrix has none at this cell.
		if (cell_view == null) {

			CellViewIcon icon = (CellViewIcon) mLayoutInflater.inflate(
					R.layout.apps_customize_application, null);
			icon.setHeight(mCellHeight);
			icon.setWidth(mCellWidth);
			icon.setApplicationInfo(cell_row, cell_col, icon_bitmap,
					mAppIconTextSize, mAppArray.getAppItem(cell_row, cell_col),
					false, this);
			icon.setOnClickListener(this);
			icon.setOnKeyListener(this);

			if (!with_animation) {
				addViewToCellLayout(
						icon,
						new CellLayout.LayoutParams(cell_col, cell_row, 1, 1));
			} else {
				addViewToCellLayout(
						icon,
						new CellLayout.LayoutParams(cell_col, cell_row, 1, 1));
			}
		} else {

			cell_view.setApplicationInfo(cell_row, cell_col, icon_bitmap,
					mAppIconTextSize, mAppArray.getAppItem(cell_row, cell_col),
					false, this);
		}
	}

	/**
	 * Receives the results of the neighbor batch. Successful bitmaps go into the buffer, and every
	 * result, success or error, is counted toward the next UI refresh.
	 */
	private final class NeighborIconRetrievalListener implements
			MapLoader.IconRetrievalListener {

		public void onSuccess(LoadIconTask icon_task) {

			if (icon_task.getIconImage() != null) {

				// ----------------------------------------------------------------------------
				// handle icon callback (bring icon from main memory to cache)
				// ----------------------------------------------------------------------------
				updateIconBuffer(icon_task.getOriginalIconUrl(),
						icon_task.getIconImage());
			}
			countNumProcessed();
		}

		/**
		 * A failed icon for a cell with an app id starts a store-page fetch; the scraped page then
		 * arrives at LivePageItemsScrapeListenerInViewer.
		 */
		public void onError(LoadIconTask icon_task) {

			int cell_row = icon_task.getIconCellRow();
			int cell_col = icon_task.getIconCellCol();

			if (cell_row >= 0 && cell_row < mAppArray.mNumRows && cell_col >= 0
					&& cell_col < mAppArray.mNumCols
					&& mAppArray.getAppItem(cell_row, cell_col) != null
					&& !"".equals(mAppArray.getAppId(cell_row, cell_col))) {

				String app_id = mAppArray.getAppId(cell_row, cell_col);

				// update on GUI thread is then triggered in the call back
				mGooglePlayScraper.fetchGooglePlayPage(cell_row, cell_col, app_id);
			}
			countNumProcessed();
		}

		/**
		 * Example: with step 20 and 45 icons to load, refreshes are posted at 20 and 40, then at
		 * every count from 45, because the total-size test matches from then on.
		 */
		private void countNumProcessed() {
			synchronized (mNeighborIconLoadSizeLock) {
				mNumNeighborIconProcessed++;
				if ((mNumNeighborIconProcessed >= mNeighborCellsIconRefreshIndex
						* mNeighborCellsIconRefreshStep)
						|| (mNumNeighborIconProcessed >= mNeighborIconsToLoadSize)) {
					mNeighborCellsIconRefreshIndex++;
					mHandler.post(runPutIconsToNonCenterCells);
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	// put icon onto non-center screen cells
	// -------------------------------------------------------------------------

	private Runnable runPutIconsToNonCenterCells = new Runnable() {
		public void run() {
			putIconsToNonCenterCells();
		}
	};

	/**
	 * Runs on the handler thread. It adds views for every buffered icon that has no view yet,
	 * across the screen block, one screen on each side and the ring.
	 */
	private void putIconsToNonCenterCells() {

		// Neighbor refreshes are ignored until the first jump has placed the view.
		synchronized (mIsDuringTheVeryFirstJumpToCellLock) {
			if (mIsDuringTheVeryFirstJumpToCell) {
				return;
			}
		}

		// Example: load row 10 with 4 screen rows and ring 1 gives rows 5 through 22.
		for (int i = mIconLoadCellRow - mNumScreenCellRows - mPreviewRingWidth; i < mIconLoadCellRow
				+ mNumScreenCellRows * 2 + mPreviewRingWidth; i++) {
			for (int j = mIconLoadCellCol - mNumScreenCellCols
					- mPreviewRingWidth; j <= mIconLoadCellCol
					+ mNumScreenCellCols * 2 + mPreviewRingWidth; j++) {

				if (mCellViewMatrix.getView(i, j) == null) {
					Bitmap icon_bitmap = getIconBitmapFromBuffer(i, j);
					if (icon_bitmap != null) {
						putOneIcon(i, j, icon_bitmap, false);
					}
				}
			}
		}
	}

	/**
	 * Adds the view only if the cell is still empty and the bitmap is non-null.
	 */
	private void putOneIconToNonCenterCells(int cell_row, int cell_col,
			Bitmap icon_bitmap) {
		if ((mCellViewMatrix.getView(cell_row, cell_col) == null)
				&& (icon_bitmap != null)) {
			putOneIcon(cell_row, cell_col, icon_bitmap, false);
		}
	}

	// -------------------------------------------------------------------------
	// put icon onto view preview cells
	// -------------------------------------------------------------------------

	private Runnable updateViewAndSnapToPage = new Runnable() {
		// Runs on the handler thread after a blocking load. It places the view/preview icons, and
		// on a slow load redirects the snap back to the current cell.
		public void run() {

			putIconsToViewPreviewCells();

			// mNetworkFoundSlow was just set by putIconsToViewPreviewCells.
			if (mNetworkFoundSlow) {
				mScrollToCellRow = mCurrentViewCellRow;
				mScrollToCellCol = mCurrentViewCellCol;
			}

			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
			}

			// Snaps only while still waiting for data, and clears that state first.
			if (mTouchState == TOUCH_STATE_WAITFORDATA) {
				mTouchState = TOUCH_STATE_REST;
				snapToPage(mScrollToCellRow, mScrollToCellCol);
			}

			synchronized (mViewState) {
				mViewState = ViewState.IDLE;
			}
		}
	};

	private Runnable updateViewAndJumpToPage = new Runnable() {
		// Same sequence as the snap update, but it jumps directly with scrollTo. If the offset is
		// null, the view stays put and the first-jump flag is not cleared.
		public void run() {

			putIconsToViewPreviewCells();

			// A slow load keeps the view on the current cell instead of jumping.
			if (mNetworkFoundSlow) {
				mJumpToCellRow = mCurrentViewCellRow;
				mJumpToCellCol = mCurrentViewCellCol;
			}

			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
			}

			if (mTouchState == TOUCH_STATE_WAITFORDATA) {
				mTouchState = TOUCH_STATE_REST;
			}

			// The current cell is set only after scrolling to the jump offset succeeds.
			CellViewMatrix.Offset2D offset = getChildOffset(mJumpToCellRow, mJumpToCellCol);
			if (offset != null) {
				scrollTo(offset.x, offset.y);
				setCurrentViewCell(mJumpToCellRow, mJumpToCellCol);

				synchronized (mIsDuringTheVeryFirstJumpToCellLock) {
					mIsDuringTheVeryFirstJumpToCell = false;
				}

				synchronized (mViewState) {
					mViewState = ViewState.IDLE;
				}
			}
		}
	};

	// check if icon buffer item is in view preview cells before putting it into
	// preview cells
	private void putIconsToViewPreviewCells() {

		// Counts how many icons from the to-load list now have a view, and collects their bitmaps
		// for the LRU cache.
		int icon_found_count = 0;
		HashMap<String, Bitmap> bitmap_add_to_lrucache = new HashMap<String, Bitmap>();

		// Covers the screen block plus the preview ring around the load cell.
		for (int i = mIconLoadCellRow - mPreviewRingWidth; i < mIconLoadCellRow
				+ mNumScreenCellRows + mPreviewRingWidth; i++) {
			for (int j = mIconLoadCellCol - mPreviewRingWidth; j < mIconLoadCellCol
					+ mNumScreenCellCols + mPreviewRingWidth; j++) {

				// Cells that already have a view are still counted, and their buffered bitmap is
				// cached.
				if (mCellViewMatrix.getView(i, j) != null) {
					if (mAppArray.getAppItem(i, j) != null) {

						// bitmaps of cells that already have a view are also
						// put onto the lrucache
						String icon_url = mAppArray.getAppItemIconUrl(i, j);
						// Only URLs that were on this load's to-load list count toward the
						// slow-network test.
						if (isIconUrlInViewPreviewToLoad(mAppArray
								.getAppItemIconUrl(i, j))) {
							icon_found_count++;
						}

						// The buffer is read under the lock while other threads may write to it.
						synchronized (mBufferLock) {
							if (!"".equals(icon_url)
									&& mBufferIconsInAll9Blocks
											.containsKey(icon_url)) {
								bitmap_add_to_lrucache.put(icon_url,
										mBufferIconsInAll9Blocks.get(icon_url));
							}
						}
					}
				} else {

					// An empty cell gets a view only when its bitmap is already buffered.
					Bitmap icon_bitmap = getIconBitmapFromBuffer(i, j);
					if (icon_bitmap != null) {

						if (mAppArray.getAppItem(i, j) != null) {
							if (isIconUrlInViewPreviewToLoad(mAppArray
									.getAppItemIconUrl(i, j))) {
								icon_found_count++;
							}
						}
						putOneIcon(i, j, icon_bitmap, false);
						bitmap_add_to_lrucache.put(
								mAppArray.getAppItemIconUrl(i, j), icon_bitmap);
					}
				}
			}
		}

		// The cache is filled after the loops, with one put per distinct URL.
		for (String icon_url : bitmap_add_to_lrucache.keySet()) {
			addBitmapToMemoryCache(icon_url,
					bitmap_add_to_lrucache.get(icon_url));
		}

		// The load counts as slow when 6 or more requested icons did not arrive. Example: with 20
		// requested, 14 found counts as slow and 15 does not; with 5 requested, it can never be
		// slow.
		if (icon_found_count <= mNumViewPreviewIconsToLoadForOneFlip - 6) {
			mNetworkSlowToast.show();
			mNetworkFoundSlow = true;
		} else {
			mNetworkFoundSlow = false;
		}

		// Requests a layout so the views just added are measured and placed.
		requestLayout();
	}

	/**
	 * A linear scan of the to-load list, matching by URL string.
	 */
	private boolean isIconUrlInViewPreviewToLoad(String icon_url) {
		for (MapLoader.IconToLoad item : mViewPreviewIconsToLoadForOneFlip) {
			if (item.url.equals(icon_url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles the blocking view/preview batch. Bitmaps come back through the result map, so only
	 * errors need handling here.
	 */
	private final class ViewPreviewIconRetrievalListener implements
			MapLoader.IconRetrievalListener {
		/**
		 * Empty, because blockingLoadIcons merges the whole result map into the buffer.
		 */
		public void onSuccess(LoadIconTask icon_task) {
			// no need to update icon buffer because it is updated by
			// blockingLoadIcon
		}

		/**
		 * The bounds and app-id checks keep the fetch to cells that exist and carry an app id.
		 */
		public void onError(LoadIconTask icon_task) {
			int cell_row = icon_task.getIconCellRow();
			int cell_col = icon_task.getIconCellCol();
			if (cell_row >= 0 && cell_row < mAppArray.mNumRows && cell_col >= 0
					&& cell_col < mAppArray.mNumCols
					&& mAppArray.getAppItem(cell_row, cell_col) != null
					&& !"".equals(mAppArray.getAppId(cell_row, cell_col))) {

				String app_id = mAppArray.getAppId(cell_row, cell_col);

				// update on GUI thread is then triggered in the call back
				mGooglePlayScraper.fetchGooglePlayPage(cell_row, cell_col, app_id);
				
			}
		}
	}

	/**
	 * Registered with the scraper in setMainActivity. A scraped page refreshes the cell's app
	 * item, and a non-empty icon URL from that page is loaded asynchronously at the current icon
	 * size.
	 */
	public class LivePageItemsScrapeListenerInViewer {

		// denote as public to other classes can access
		public void onSuccess(int cell_row, int cell_col,
				String app_id, String html_page_in) {

			// The cell's item is updated first, so the icon URL read next comes from the scraped
			// page.
			mAppArray.setAppItemFromGooglePlayHtml(cell_row, cell_col,
					mGooglePlayScraper, html_page_in);

			String icon_url = mAppArray.getAppItemIconUrl(cell_row, cell_col);

			// asynchronously load one icon, should trigger updating of icon on
			// the GUI thread
			if ((icon_url != null) && !icon_url.equals("")) {

				// A one-item batch, so its result goes straight to that cell rather than through
				// the neighbor counters.
				ArrayList<MapLoader.IconToLoad> icons_to_load = new ArrayList<MapLoader.IconToLoad>();
				icons_to_load.add(new MapLoader.IconToLoad(icon_url, cell_row, cell_col,
						mIconSize));
				mMapLoader.asyncLoadIcons(icons_to_load,
						new OneIconRetrievalDueToLiveScrapeListener());
			}
		}

		// denote as public to other classes can access
		public void onError() {
		}
	}

	/**
	 * Buffers the re-fetched icon and posts it to its cell; errors are ignored.
	 */
	private final class OneIconRetrievalDueToLiveScrapeListener implements
			MapLoader.IconRetrievalListener {
		/**
		 * The buffer update skips the icon unless its URL is still in the 9-block list, but the
		 * posted runnable places it whether or not it was buffered.
		 */
		public void onSuccess(LoadIconTask icon_task) {

			if (icon_task.getIconImage() != null) {

				// ----------------------------------------------------------------------------
				// handle icon callback (bring icon from main memory to cache)
				// ----------------------------------------------------------------------------
				updateIconBuffer(icon_task.getOriginalIconUrl(),
						icon_task.getIconImage());

				// post one icon to gui
				mHandler.post(new runPutOneIconToNonCenterCells(icon_task
						.getIconCellRow(), icon_task.getIconCellCol(),
						icon_task.getIconImage()));
			}
		}

		public void onError(LoadIconTask icon_task) {
		}
	}

	@Override
	protected void screenScrolled() {
		// Does nothing until a matrix and at least one child exist.
		if (mCellViewMatrix != null && getChildCount() > 0) {

			// A horizontal overscroll takes precedence; the vertical one is applied only when X is
			// zero.
			if (mOverScrollX != 0) {
				setOverScrollAmountX(mOverScrollX < 0);
			} else if (mOverScrollY != 0) {
				setOverScrollAmountY(mOverScrollY < 0);
			} else {
				mIsOverScroll = false;
			}
		}
	}

	/**
	 * No overscroll effect is drawn in either direction.
	 */
	@Override
	protected void navigationOverScrollX(float amount) {
	}

	@Override
	protected void navigationOverScrollY(float amount) {
	}

	/*
	 * Tab and Tap
	 */

	public void setTabHost(CustomizeTabHost tab_host, AppVariables.AppType app_type,
			MainActivity main_activity) {
		// Passes the app type and activity on to the tab host; other methods skip hint work while
		// mTabHost is null.
		mTabHost = tab_host;
		mTabHost.setAppType(app_type);
		mTabHost.setMainActivity(main_activity);
	}

	/**
	 * View.OnClickListener implementation
	 */
	public void onClick(View v) {

		// Only icon cells react. A click plays a shake animation and, when it ends, opens the
		// app's info tab.
		if (v instanceof CellViewIcon) {

			final CellViewIcon cellview_icon = (CellViewIcon) v;
			int cell_row = cellview_icon.getCellRow();
			int cell_col = cellview_icon.getCellCol();
			final NetworkVariables.AppItem app_item = mAppArray.getAppItem(
					cell_row, cell_col);

			// start animation
			if (mTabHost != null) {
				// The animation starts only when a tab host is set, since the info tab lives
				// there.
				Animation shake_anim = AnimationUtils.loadAnimation(
						mContext, R.anim.shake);
				shake_anim
						.setInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);

				shake_anim.setAnimationListener(new Animation.AnimationListener() {

					// The info tab opens only if the flag is still set when the shake ends; the
					// animated cell is cleared either way.
					public void onAnimationEnd(Animation animation) {
						if (mIsIconPlayingShakeAnimation) {

							mTabHost.setAppInfoView(app_item.app_id,
									cellview_icon.getIcon(),
									app_item.app_name, app_item.creator,
									app_item.rating, app_item.rating_count,
									app_item.install_count,
									mAppArray.getFullCategory(app_item.category),
									app_item.price);

							mTabHost.setAppInfoAsCurrentTab();
							mIsIconPlayingShakeAnimation = false;
						}
						mCellInAnimation = null;
					}

					public void onAnimationRepeat(Animation animation) {
						// do nothing
					}

					// Marks the shake as running and records the animated cell.
					public void onAnimationStart(Animation animation) {
						mIsIconPlayingShakeAnimation = true;
						mCellInAnimation = cellview_icon;
					}
				});
				cellview_icon.startAnimation(shake_anim);
			}
		}
	}

	/**
	 * Pairs an icon URL with its cell position for the ViewBlockHelper list builders.
	 */
	public static class IconUrlAndPos {
		public String url;
		public int cell_row;
		public int cell_col;

		public IconUrlAndPos(String url_, int cell_row_, int cell_col_) {
			url = url_;
			cell_row = cell_row_;
			cell_col = cell_col_;
		}
	}

	/**
	 * Returns false, so every key event continues to default handling.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Pressing an icon has no effect here; clicks go through onClick.
	 */
	@Override
	public void iconPressed(CellViewIcon icon) {
	}
}
