/*
 * Holds a map navigation view and an opening message in a frame, finds both once inflated and
 * gives the message a bold condensed font from the app's assets. Progress and animation calls pass
 * through to the navigation view and do nothing until it is found. Both jump methods turn a target
 * cell or a click on a map of known size into the top-left cell of a screen centred there. Each
 * clamps that cell to the grid, hides the message and has the navigation view load and jump.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnoto.net.NetworkVariables;

public class ExploreView extends FrameLayout {

	// debugging
	private static final String TAG = ExploreView.class.getSimpleName();
	
	// pointers and misc
	private Context mContext;
	private MapNavigationView mMapNavigationView;
	private TextView mInitMessage;
	/**
	 * Set only by hideInitMessage, so once true it stays true.
	 */
	private boolean mIsInitMessageGone = false;
	
	public ExploreView(Context context) {
		super(context);
		mContext = context;
	}
	
	public ExploreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public ExploreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	@Override
    protected void onFinishInflate() {
		// These lookups search this frame's children and give null if the layout lacks the ids,
		// hence the null checks below.
		mMapNavigationView = (MapNavigationView) findViewById(R.id.map_navigation_pane_content);
		mInitMessage = (TextView) findViewById(R.id.explore_pane_init_message);
		Typeface roboto_bold_condensed = Typeface.createFromAsset(mContext.getAssets(),"fonts/Roboto-BoldCondensed.ttf");
		if (mInitMessage != null) {mInitMessage.setTypeface(roboto_bold_condensed);} // careful, can be null
	}
	
	public void clearCellInAnimation() {
		if ((mMapNavigationView == null)) {return;}
		mMapNavigationView.clearCellInAnimation();
	}
	
	public void forceShowProgressBar() {
		if ((mMapNavigationView == null)) {return;}
		mMapNavigationView.forceShowProgressBar();
	}
	
	public void forceDismissProgressBar() {
		if ((mMapNavigationView == null)) {return;}
		mMapNavigationView.forceDismissProgressBar();
	}
	
	public void abortSnapToPageScrollingAnimation() {
		if ((mMapNavigationView == null)) {return;}
		mMapNavigationView.abortSnapToPageScrollingAnimation();
	}
	
	public void hideInitMessage() {
		// The visibility test makes a repeated call do nothing.
		if ((mInitMessage != null) && (mInitMessage.getVisibility() != View.GONE)) {
			mInitMessage.setVisibility(View.GONE);
			mIsInitMessageGone = true;
		}
	}
	
	public boolean isInitMessageGone() {
		return mIsInitMessageGone;
	}
	
	public void jumpToExploreLocation(int cell_row, int cell_col) {
		hideInitMessage();
		
		// determine cell_row, cell_col, ensure valid cell_row, cell_col, run Load and Jump to cells
		
		int to_row = cell_row - mMapNavigationView.getNumScreenCellRows() / 2; 
		int to_col = cell_col - mMapNavigationView.getNumScreenCellCols() / 2;
		
		// Clamped between 0 and the last start row where a full screen fits: with 100 rows and 5
		// on screen the top is 95, and cell_row 1 gives -1, clamped to 0.
		int row = (Math.min(Math.max(0, to_row), mMapNavigationView.getAppArray().mNumRows - mMapNavigationView.getNumScreenCellRows()));
		int col = (Math.min(Math.max(0, to_col), mMapNavigationView.getAppArray().mNumCols - mMapNavigationView.getNumScreenCellCols()));
		
		mMapNavigationView.runBlockingLoadAndJumpToCells(row, col);
	}

	
	public void jumpToExploreLocation(int click_x, int click_y, int map_width, int map_height) {
		hideInitMessage();
		
    	// determine cell_row, cell_col, ensure valid cell_row, cell_col, run Load and Jump to cells
    	int jump_rowcol[];
    	jump_rowcol = determineClickJumpRowCol(click_x,click_y,map_width,map_height);
    	int cell_row = jump_rowcol[0];
    	int cell_col = jump_rowcol[1];
    	
    	mMapNavigationView.runBlockingLoadAndJumpToCells(cell_row, cell_col);
	}
	
    private int[] determineClickJumpRowCol(int click_x, int click_y, int map_width, int map_height) {
    	NetworkVariables.AppArray appArray = mMapNavigationView.getAppArray();
    	// The click's share of the height is scaled to grid rows, then half a screen is taken off;
    	// y 300 on a 600-high map with 100 rows and 6 on screen gives 50 - 3 = 47.
    	float to_row = (float)click_y / (float)map_height * (float)appArray.mNumRows - ((float)mMapNavigationView.getNumScreenCellRows()/2.0f);
    	float to_col = (float)click_x / (float)map_width * (float)appArray.mNumCols - ((float)mMapNavigationView.getNumScreenCellCols()/2.0f);
    
    	// The cast truncates toward zero before the same clamp, so -0.5 becomes 0.
    	int row = (Math.min(Math.max(0, (int)to_row), mMapNavigationView.getAppArray().mNumRows - mMapNavigationView.getNumScreenCellRows()));
		int col = (Math.min(Math.max(0, (int)to_col), mMapNavigationView.getAppArray().mNumCols - mMapNavigationView.getNumScreenCellCols()));
		int[] jump_rowcol = {row,col};
		
		return jump_rowcol;	

    }
	
}
