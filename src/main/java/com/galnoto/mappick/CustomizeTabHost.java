package com.galnoto.mappick;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.galnoto.util.AppVariables;

// sets up each tab corresponding to different app content
public class CustomizeTabHost extends TabHost implements TabHost.OnTabChangeListener {	
	static final String TAG = "CustomizeTabHost";

	// tag for the corresponding tab
	private static final String MAPIMAGE_TAB_TAG = "MAPI";
	private static final String NAVIGATION_TAB_TAG = "NAVI";
	private static final String APPINFO_TAB_TAG = "INFO";

	private ViewGroup mTabsContainer;
	private ViewGroup mTabs;
	private Context mContext;

	// layout inflater
	private final LayoutInflater mLayoutInflater;

	// app info in Play store tab view
	private TextView mTabApp;

	// layout containing the tab text and views
	private LinearLayout mContent;
	
	// main activity reference	
	private MainActivity mMainActivity;
	
	// tab pane views by class
	private MapImagePane mMapImagePane;
	private ExploreView mExplorePane;
	private AppInfoView mAppInfoPane;
	private ShareFacebook mShareFacebookView;
	private PinsAndShare mPinsAndShareView;
	private ScrollHintView mScrollHint;
	
	/**
	 * When true, page transition animations are skipped, but tabs still change.
	 */
	private boolean mIsSmallHeap = false;

	// task that requests a re-layout of the tab widget
	private Runnable mRelayoutAndMakeVisible;

	public CustomizeTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		
		// re-layout the tabs
		mRelayoutAndMakeVisible = new Runnable() {
			public void run() {
				mTabs.requestLayout();
			}
		};
	}

	@Override
	protected void onFinishInflate() {
		// When TabHost is inflated from XML, it needs setup() before getTabWidget and addTab.
		setup();

		// find new views
		ViewGroup tabsContainer = (ViewGroup) findViewById(R.id.tabs_container);
		final TabWidget tabs = getTabWidget();
		final ExploreView navigation_pane = (ExploreView) findViewById(R.id.explore_pane_content);
		final AppInfoView app_info_pane = (AppInfoView) findViewById(R.id.app_info_pane_content);
		final MapImagePane map_image_pane = (MapImagePane) findViewById(R.id.map_image_pane_content);
		mTabs = tabs;
		mTabsContainer = tabsContainer;
		mMapImagePane = map_image_pane;
		mExplorePane = navigation_pane;
		mAppInfoPane = app_info_pane;
		mScrollHint = (ScrollHintView) findViewById(R.id.scroll_hint_view);
		mPinsAndShareView = (PinsAndShare) findViewById(R.id.pins_and_share_view);
		mShareFacebookView = (ShareFacebook) findViewById(R.id.share_facebook_view);
		
		mContent = (LinearLayout) findViewById(R.id.apps_customize_content);
		// Only these four views are required, and a missing one fails inflation.
		if (tabs == null || map_image_pane == null || navigation_pane == null || app_info_pane == null) {
			throw new Resources.NotFoundException();
		}

		// manage the active tab
		TabContentFactory contentFactory = new TabContentFactory() {
			// factory for tab content based on tab tag. if tag not found,
			// display navigation pane as default
			public View createTabContent(String tag) {
				View retval;
				// Tags are compared by reference, so only this class's tag constants match. Any
				// other string, even one with equal text, gets the navigation pane.
				if (tag == NAVIGATION_TAB_TAG) { retval = navigation_pane; }
				else if (tag == APPINFO_TAB_TAG) { retval = app_info_pane; }
				else if (tag == MAPIMAGE_TAB_TAG) { retval = map_image_pane; }
				else { retval = navigation_pane; }

				return retval;
			}
		};
		
		// add tabs for content	
		TextView tab_view;
		String tab_text;
		
		// map image
		tab_text = getContext().getString(R.string.map_image_tab_label);
		tab_view = (TextView) mLayoutInflater.inflate(R.layout.tab_widget_indicator, tabs, false);	
		tab_view.setText(tab_text);
		tab_view.setContentDescription(tab_text);
		// The map tab is added first, so it is the tab shown after inflation.
		addTab(newTabSpec(MAPIMAGE_TAB_TAG).setIndicator(tab_view).setContent(contentFactory));

		// navigation button
		tab_text = getContext().getString(R.string.navigation_button_label);
		tab_view = (TextView) mLayoutInflater.inflate(R.layout.tab_widget_indicator, tabs, false);	
		tab_view.setText(tab_text);
		tab_view.setContentDescription(tab_text);
		addTab(newTabSpec(NAVIGATION_TAB_TAG).setIndicator(tab_view).setContent(contentFactory));				

		// app info in Play store
		tab_text = getContext().getString(R.string.app_info_tab_label);
		tab_view = (TextView) mLayoutInflater.inflate(R.layout.tab_widget_indicator, tabs, false);		
		tab_view.setText(tab_text);
		tab_view.setContentDescription(tab_text);
		addTab(newTabSpec(APPINFO_TAB_TAG).setIndicator(tab_view).setContent(contentFactory));		
		
		// tab_view now holds the app info indicator, so hideAppTabText and showAppTabText act on
		// that tab's label.
		mTabApp = tab_view;
		
		setOnTabChangedListener(this);	
	}
	
	public void hideAppTabText() {
		if (mTabApp.getVisibility() != View.INVISIBLE) {
			mTabApp.setVisibility(View.INVISIBLE);
		}
	}
	public void showAppTabText() {
		if (mTabApp.getVisibility() != View.VISIBLE) {
			mTabApp.setVisibility(View.VISIBLE);
		}
	}
	
	public void updateFacebookShareButtonVisibility(int vis) {
		if (mShareFacebookView == null) {
			// The share view may be missing at inflation. It is looked up again here and skipped
			// if still absent.
			mShareFacebookView = (ShareFacebook) findViewById(R.id.share_facebook_view);
		}
		
		if (mShareFacebookView != null) {
			mShareFacebookView.setVisibility(vis);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				
		final int width = MeasureSpec.getSize(widthMeasureSpec);

		final int height = MeasureSpec.getSize(heightMeasureSpec);

		// calculate the size of the tab content based on the width of the entire widget
		// of the tab
		boolean remeasureTabWidth = (mTabs.getLayoutParams().width <= 0);
		
		// This first pass measures with the old tab widget width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int contentWidth = width;		
		if (remeasureTabWidth && contentWidth > 0 &&
				mTabs.getLayoutParams().width != contentWidth) {
			// requires re-layout to change the tab width even when the
			// measured width of content remains the same
			mTabs.getLayoutParams().width = contentWidth;
			mRelayoutAndMakeVisible.run();
		}

		// measure the content again as tab width changes
		if (remeasureTabWidth) {
			// The second pass lets the children see the new tab widget width.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	public void setIsSmallHeap(boolean is_small_heap) {
		mIsSmallHeap = is_small_heap;
	}

	// sets up tab animation for page transition
	private TranslateAnimation getInAnimation(Animation.AnimationListener listener) {
		// Slides the pane up from one parent height below into place while x stays put.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f);

		animation.setDuration(mContext.getResources().getInteger(
				R.integer.config_tabTransitionDuration));
		animation.setInterpolator(new OvershootInterpolator(.8f));
		if (listener != null) {
			animation.setAnimationListener(listener);
		}

		return animation;
	}

	public void setMapImage(Bitmap map_image, int array_num_rows, int array_num_cols) {
		mMapImagePane.setMapImage(map_image, array_num_rows, array_num_cols);				
	}
	
	public Bitmap getMapImageScaledToView() {
		return mMapImagePane.getMapScaledToView();
	}
	
	public boolean isMapImageScaledToFitView() {
		return mMapImagePane.isMapScaledToFitView();
	}
	
	public void setMapImageAsCurrentTab() {		
		// If the map is already the current tab, there is no animation and no tab change.
		if (getCurrentTabTag() != MAPIMAGE_TAB_TAG) {
			if (!mIsSmallHeap) {
				mMapImagePane.startAnimation(getInAnimation(null));
			}
			setCurrentTabByTag(MAPIMAGE_TAB_TAG);
		}		
	}
	
	public boolean isMapImageTheCurrentTab() {
		return getCurrentTabTag() == MAPIMAGE_TAB_TAG;
	}

	public void setNavigationAsCurrentTab() {
		// changes navigation tab as the current active tab
		if (getCurrentTabTag() != NAVIGATION_TAB_TAG) {
			if (!mIsSmallHeap) {
				mExplorePane.startAnimation(getInAnimation(null));
			}
			setCurrentTabByTag(NAVIGATION_TAB_TAG);
		}
	}
	
	public void setNavigationAsCurrentTabFromMap(final int click_x, final int click_y,
			int map_width, int map_height) {		
		
		// This overload jumps at once, with no animation and without hiding the init message.
		mExplorePane.jumpToExploreLocation(click_x, click_y, map_width, map_height);
		setCurrentTabByTag(NAVIGATION_TAB_TAG);
		
		// hide all the buttons in seeking pins and sharing
		mPinsAndShareView.hideAllButtonsDueToTabChange();
	}
	
	public void setNavigationAsCurrentTabFromMap(final int jump_to_row, final int jump_to_col) {
		
		mExplorePane.hideInitMessage();
		if (!mIsSmallHeap) {
			// A zero-distance 200 ms translation serves as a delay. The tab switches below first,
			// and the jump runs when the animation ends.
			TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, 0f);
			translateAnimation.setDuration(200);
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					mExplorePane.jumpToExploreLocation(jump_to_row, jump_to_col);
				}
				
			});
			mExplorePane.startAnimation(translateAnimation);
		} else {
			mExplorePane.jumpToExploreLocation(jump_to_row, jump_to_col);
		}
		
		setCurrentTabByTag(NAVIGATION_TAB_TAG);
				
		// hide all the buttons in seeking pins and sharing
		mPinsAndShareView.hideAllButtonsDueToTabChange();
	}

	public void setAppInfoAsCurrentTab() {
		// changes app info tab as the current active tab
		if (!mIsSmallHeap) {
			// Description loading waits for the slide to end. onTabChanged stops it only when a
			// different tab is selected.
			mAppInfoPane.startAnimation(getInAnimation(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation animation) {
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					// start long description loading once the page animation has completed
					mAppInfoPane.runResumeDescriptionLoadingIfAny();
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
			}));
		} else {
			// no page animation, start long description loading right away
			mAppInfoPane.runResumeDescriptionLoadingIfAny();
		}
		setCurrentTabByTag(APPINFO_TAB_TAG);
	}
	
	public void hideAppInfo() {
		mAppInfoPane.hideAllInfo();
	}

	public void showAppInfo() {
		mAppInfoPane.showAllInfo();
	}
	
	public void setAppType(AppVariables.AppType app_type) {
		mAppInfoPane.setAppType(app_type);
	}
	
	/**
	 * This must be called before back is pressed on the map tab with no messages showing.
	 */
	public void setMainActivity(MainActivity main_activity) {
		mMainActivity = main_activity;
		mAppInfoPane.setMainActivity(main_activity);
	}
	
	public enum HintScrollDirection {
		MOVE_LEFT, MOVE_RIGHT, MOVE_UP, MOVE_DOWN
	}
	
	public void showScrollHint(HintScrollDirection direction) {
		if (mScrollHint != null) {
			switch (direction) {
			case MOVE_LEFT:
				mScrollHint.showReleaseToMoveLeft();
				break;
			case MOVE_RIGHT:
				mScrollHint.showReleaseToMoveRight();
				break;
			case MOVE_UP:
				mScrollHint.showReleaseToMoveUp();
				break;
			case MOVE_DOWN:
				mScrollHint.showReleaseToMoveDown(); 
				break;
			}
			
			mScrollHint.setVisibility(View.VISIBLE);
			requestLayout();
		}
	}

	public void hideScrollHint() {
		// hides the hint message to let user know to move in a particular direction
		if (mScrollHint != null) {
			mScrollHint.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setAppInfoView(String app_id, Bitmap icon_image, String app_name,
			String developer_name, float rating,
			int rating_count, int install_count,
			String category, String price) {
		// set up the app info pane with the given app details
		mAppInfoPane.setupInfoView(app_id, icon_image, app_name, developer_name,
				rating, rating_count, install_count, category, price);
	}
	
	public void showFacebookShareButtonIfSuitable() {
		// show the facebook share button if explore mode has actually started
		if (mExplorePane.isInitMessageGone()) {		
			// The share view must exist here. Unlike updateFacebookShareButtonVisibility, this
			// does not look it up again.
			mShareFacebookView.reshowSelf();
		}
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// runs the preparation code when a new tab view is selected
		
		// stop explore pane animations when leaving the navigation tab
		if (tabId != NAVIGATION_TAB_TAG) {			
			mExplorePane.abortSnapToPageScrollingAnimation();
			mExplorePane.clearCellInAnimation();
		}
		
		// stop long description loading when leaving the app info tab
		if (tabId != APPINFO_TAB_TAG) {
			mAppInfoPane.stopDescriptionLoading();
		}
		// show app info if we are in the app info tab
		if (tabId == APPINFO_TAB_TAG) {
			// show the info and hide the buttons in seeking pins and sharing
			mAppInfoPane.showAllInfo();
			mPinsAndShareView.hideAllButtonsDueToTabChange();
			showFacebookShareButtonIfSuitable();
			
			if (mTabApp.getVisibility() != View.VISIBLE) {
				showAppTabText();
			}
		} else if (tabId == NAVIGATION_TAB_TAG) {
			showFacebookShareButtonIfSuitable();
			mPinsAndShareView.hideAllButtonsDueToTabChange();
			if (mTabApp.getVisibility() != View.VISIBLE) {
				showAppTabText();
			}	
		} else if (tabId == MAPIMAGE_TAB_TAG) {
			// Only the map tab hides the share button and brings back the pin buttons.
			mShareFacebookView.hideSelf();
			mPinsAndShareView.reShowButtonsWhenTabChangeBackToMap();
		}
	}
	
	/**
	 * Back steps from app info to navigation to map. On the map it first dismisses any messages,
	 * and only then moves the app to the back.
	 */
	public void performBackPressed() {
		if (getCurrentTabTag() == APPINFO_TAB_TAG) {
			setNavigationAsCurrentTab();
		} else if (getCurrentTabTag() == NAVIGATION_TAB_TAG) {
			setMapImageAsCurrentTab();
		} else if (getCurrentTabTag() == MAPIMAGE_TAB_TAG) {
			// if the map pane is showing messages, then just hide them
			if (mMapImagePane.isShowingMessages()) {
				mMapImagePane.hideMessage();
			} else {
				mMainActivity.stopAndMoveToBack();
			}
		}
	}
}
