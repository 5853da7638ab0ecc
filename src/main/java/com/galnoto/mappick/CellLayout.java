/*
 * Shows a grid of child views, one per cell of a CellViewMatrix, which the user drags along one
 * axis at a time before it snaps to a screen-sized block of cells. A gesture runs from
 * onInterceptTouchEvent or onTouchEvent to determineScrollingStart, which locks the axis once the
 * finger passes the touch slop. Each later move goes through scrollBy, which scales the step, and
 * then scrollTo, which clamps it to the map limits (drawing an edge glow) and to the navigation
 * limits set by the subclass. On release, getScrollToCellRowCol picks a target cell, and the snap
 * is then animated by the Scroller in computeScrollHelper. When the animation ends,
 * setCurrentViewCell makes the target current, drops views outside the kept region and asks for
 * new limits. dispatchDraw and onLayout only touch cells in a window around the current cell.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * mCellViewMatrix is never assigned in this class, so a subclass must set it before touch,
 * scrolling or addViewToCellLayout run, because those paths use it without a null check.
 */
public abstract class CellLayout extends ViewGroup {
	@SuppressWarnings("unused")
	private static final String TAG = "CellLayout";
	
	protected int mDisplayWidth = -1;
	protected int mDisplayHeight = -1;
	
	protected Context mContext = null;

	protected int mCellWidth = 0;
	protected int mCellHeight = 0;
	
	/**
	 * How many cell columns and rows fill one screen; they set the paging step in
	 * getScrollToCellRowCol and the size of the regions that are kept, laid out and drawn.
	 */
	protected int mNumScreenCellCols = 0;
	protected int mNumScreenCellRows = 0;
	
    protected int mPageLayoutPaddingTop = 2;
    protected int mPageLayoutPaddingBottom = 0;
    protected int mPageLayoutPaddingRight = 0;
    protected int mPageLayoutPaddingLeft = 0;
    
	protected float mDensity;

	/**
	 * Grid of child views indexed by row then column; it also supplies each cell's offset and
	 * rectangle and the outer scroll limits of the whole map.
	 */
	protected CellViewMatrix mCellViewMatrix;
	
	/**
	 * The axis is locked once per gesture, and the clamping, scrolling and snapping code acts only
	 * along the locked axis.
	 */
	protected static final int HORIZONTAL_MOVE = 1;
	protected static final int VERTICAL_MOVE = 2;
	protected static final int UNDETERMINED_MOVE_DIRECTION = 0;
	
	/**
	 * Reset to undetermined on ACTION_DOWN in onTouchEvent and set by determineScrollingStart;
	 * while it is undetermined, scrollBy, scrollTo and snapToPage skip their axis-specific
	 * branches.
	 */
	protected int mMoveDirection = UNDETERMINED_MOVE_DIRECTION;
	
	private float mDownMotionX;
    private float mDownMotionY;

    protected float mLastMotionX;
    protected float mLastMotionY;
    protected float mTotalMotionX;
    protected float mTotalMotionY;
    
    /**
     * The fractional part of the last step on each axis, carried into the next delta so sub-pixel
     * motion adds up; a step of 3.7 scrolls 3 and stores 0.7.
     */
    protected float mLastMotionXRemainder;
    protected float mLastMotionYRemainder;
	
	/**
	 * Divides System.nanoTime() to give seconds.
	 */
	protected static final float NANOTIME_DIV = 1000000000.0f;
	
	protected float mTouchX;
	protected float mTouchY;
	/**
	 * Multiplier applied in scrollBy, so a 10 px drag scrolls the content by 15 px.
	 */
	private float mScrollSpeedup = 1.5f;
	
    protected int mTouchState = TOUCH_STATE_REST;
    
    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;
    
    /**
     * Set when the release target's cells are not ready. While it holds, the intercept handler
     * takes every event and onTouchEvent consumes them without acting. No code in this class
     * leaves this state, so the subclass's blocking load has to reset mTouchState.
     */
    protected static final int TOUCH_STATE_WAITFORDATA = 2;
    
    /**
     * Drives the snap animations with ScrollInterpolator; computeScrollHelper reads it on every
     * frame.
     */
    protected Scroller mScroller;
	
	/**
	 * The scroll position as requested, before clamping; it differs from getScrollX()/getScrollY()
	 * while overscrolled, and scrollBy adds to it so a drag past the edge keeps accumulating.
	 */
	protected int mUnboundedScrollX;
	protected int mUnboundedScrollY;
    /**
     * Guards the begin and end hooks so each fires once per move.
     */
    protected boolean mIsPageMoving = false;
	
	/**
	 * Navigation limits expected to come from the subclass's setScrollLimit; scrollTo applies them
	 * only while mIsManualScrolling is true and reports any overshoot to navigationOverScrollX/Y.
	 */
	protected int mMinScrollX;
	protected int mMinScrollY;
	protected int mMaxScrollX;
	protected int mMaxScrollY; 
	protected boolean mScrollLimitInitialized;
	
	/**
	 * A drag starts only once the finger has moved strictly more than this many pixels from the
	 * last recorded position.
	 */
	protected int mTouchSlop;
    protected int mMinFlingVelocity;
    protected int mMinSnapVelocity;
    protected int mFlingThresholdVelocity;
    
    /**
     * Default duration in milliseconds used by snapToPage(row, col).
     */
    protected static final int PAGE_SNAP_ANIMATION_DURATION = 550;
    protected static final int SLOW_PAGE_SNAP_ANIMATION_DURATION = 950;
    protected static final int MAX_PAGE_SNAP_DURATION = 750;
    
	/**
	 * How far the requested scroll lies past the map limit, set by overScrollX/Y and zeroed when a
	 * scroll lands inside the map; setOverScrollAmountX/Y use its absolute value for the glow
	 * size.
	 */
	protected int mOverScrollX;
	protected int mOverScrollY;

	/**
	 * The glow chosen by setOverScrollAmountX/Y; drawOverScroll draws it whenever mIsOverScroll is
	 * true.
	 */
	private Drawable mOverScrollForegroundDrawable;
	private Drawable mOverScrollHorizontalLeft;
	private Drawable mOverScrollHorizontalRight;
	private Drawable mOverScrollVerticalTop;
	private Drawable mOverScrollVerticalBottom;
	
	/**
	 * One reused rectangle in scrolled content coordinates, so the glow sits at the visible edge
	 * whatever the scroll offset is.
	 */
	private Rect mOverScrollDrawableBounds = new Rect();
	
	protected boolean mIsOverScroll = false;
	
	/**
	 * Obtained lazily in onInterceptTouchEvent, fed every intercepted event, and recycled on up or
	 * cancel.
	 */
	private VelocityTracker mVelocityTracker;
	
	/**
	 * Extra cells kept, laid out and scanned for drawing beyond the blocks around the current
	 * cell; with 1, one more cell on each side.
	 */
	protected int mPreviewRingWidth = 1;
	
    /**
     * The cell the view is snapped to; the screen shows the block of mNumScreenCellRows by
     * mNumScreenCellCols cells starting there, and every keep or draw window is measured from it.
     */
    protected int mCurrentViewCellRow = -1;
    protected int mCurrentViewCellCol = -1;
    
    /**
     * The target chosen on release by getScrollToCellRowCol; it becomes current only when the snap
     * animation finishes in computeScrollHelper.
     */
    protected int mScrollToCellRow = -1;
    protected int mScrollToCellCol = -1;
    
    // For abstraction
    protected abstract void screenScrolled();
    /**
     * Called on every drag move while scrolling, before the delta is applied.
     */
    protected abstract void showHintTextIfNeeded();
    /**
     * Called at the end of setCurrentViewCell, after pruning, so the subclass can set
     * mMinScrollX..mMaxScrollY for the new current cell.
     */
    protected abstract void setScrollLimit();
    protected abstract void clearHintText();
    /**
     * Called on release when the target differs from the current cell and its cells are ready.
     */
    protected abstract void runAsyncLoadNeighborCellsAndSnapToCell();
    /**
     * Called right after mTouchState is set to TOUCH_STATE_WAITFORDATA, so further touches are
     * blocked while it runs.
     */
    protected abstract void runBlockingLoadTargetCellsThenSnapToCell();
    /**
     * Receives the signed distance by which a manual scroll went past the navigation limit on that
     * axis.
     */
    protected abstract void navigationOverScrollX(float amount);
    protected abstract void navigationOverScrollY(float amount);
    /**
     * Runs on every up or cancel in onTouchEvent, before the scrolling check.
     */
    protected abstract void additionalActionOnUp();
    protected abstract void setIsSmallHeap(boolean is_small_heap);
    /**
     * Returning false for a new target sends the release down the blocking-load path.
     */
    protected abstract boolean viewAndPreviewCellsReady(int cell_row, int cell_col);
    
    /**
     * Time in seconds of the last scroll change.
     */
    protected float mSmoothingTime;
    
    protected int mMoveForMaxPercentAlphaHorizontal;
    protected int mMoveForMaxPercentAlphaVertical;
    
    /**
     * Minimum distance from the current cell's offset at release needed to page; anything shorter
     * snaps back to the current cell.
     */
    protected int mPagingMoveThresholdHorizontal;
    protected int mPagingMoveThresholdVertical;
    
    /**
     * True from the start of a drag until snapToPage; while true, scrollTo clamps to the
     * navigation limits.
     */
    protected boolean mIsManualScrolling;
    /**
     * True from snapToPage until computeScrollHelper sees the Scroller finish; while true, the
     * intercept handler lets move events pass to the children.
     */
    protected boolean mIsSnapToPageScrolling;
    
    /**
     * A child playing an animation; while it is set, every touch is intercepted, and onTouchEvent
     * clears it on the first event.
     */
    protected View mCellInAnimation;
	
	protected boolean mIsIconPlayingShakeAnimation;
	
    /**
     * Chooses which pruning setCurrentViewCell uses; the small-heap version keeps far fewer cells.
     */
    protected boolean mIsSmallHeap = false;
    
	public CellLayout(Context context) {
		this(context, null);
	}

	public CellLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Every constructor ends here, so init runs once after the framework constructor.
	 */
	public CellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	/**
	 * Creates the Scroller with the quintic ease-out, reads the platform touch slop and loads the
	 * four edge glows; the top, bottom, left and right choice is made later in
	 * setOverScrollAmountX/Y.
	 */
	protected void init(Context context) {		
		mPageLayoutPaddingTop = 2;
		mPageLayoutPaddingBottom = 0;
		mPageLayoutPaddingRight = 0;
		mPageLayoutPaddingLeft = 0;	

        mScroller = new Scroller(getContext(), new ScrollInterpolator());

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
                
		Resources r = context.getResources();
        mOverScrollVerticalTop = r.getDrawable(R.drawable.overscroll_vertical_glow_top);
        mOverScrollVerticalBottom = r.getDrawable(R.drawable.overscroll_vertical_glow_bottom);
        mOverScrollHorizontalLeft = r.getDrawable(R.drawable.overscroll_horizontal_glow_left);
        mOverScrollHorizontalRight = r.getDrawable(R.drawable.overscroll_horizontal_glow_right);

        mIsManualScrolling = false;
        mIsSnapToPageScrolling = false;
        
        mScrollLimitInitialized = false;
        
        mCellInAnimation = null;
        mIsIconPlayingShakeAnimation = false;
	}
	
	/**
	 * Removes every child, nulls each matrix slot so no stale view is drawn or laid out, then
	 * requests a collection.
	 */
	protected void clearEntireCellLayout() {
		this.removeAllViews();
		
		clearAllCellFilledViews();
		
		System.gc();
	}
	
	/**
	 * Does nothing while no matrix is set.
	 */
	private void clearAllCellFilledViews() {
		if (mCellViewMatrix != null) {
			for (int row = 0; row < mCellViewMatrix.getNumRows(); row++) {
				for (int col = 0; col < mCellViewMatrix.getNumCols(); col++) {
					mCellViewMatrix.setView(row, col, null);
				}
			}
		}
	}
	
	/**
	 * Carries a child's cell position and span. setup turns them into the pixel x, y, width and
	 * height that onLayout reads.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        @ViewDebug.ExportedProperty
        public int cellX;
        @ViewDebug.ExportedProperty
        public int cellY;
       
        @ViewDebug.ExportedProperty
        public int cellVSpan;
        @ViewDebug.ExportedProperty
        public int cellHSpan;
        
        @ViewDebug.ExportedProperty
        int x;
        @ViewDebug.ExportedProperty
        int y;

        public boolean isDragging;
        
        private Object mTag;
        
        /**
         * The span defaults to 1 by 1 and the cell position to 0, 0.
         */
        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
            cellHSpan = 1;
            cellVSpan = 1;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            cellHSpan = 1;
            cellVSpan = 1;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            cellHSpan = 1;
            cellVSpan = 1;
        }
        
        /**
         * Copies the cell position and span only; x and y stay 0 until setup runs again.
         */
        public LayoutParams(CellLayout.LayoutParams source) {
            super(source);
            this.cellX = source.cellX;
            this.cellY = source.cellY;
            this.cellHSpan = source.cellHSpan;
            this.cellVSpan = source.cellVSpan;
        }

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }

        /**
         * Width spans the cells and the gaps between them, minus margins; for example, cellWidth
         * 100, widthGap 10, span 2 and margins of 5 each give 2*100 + 10 - 10 = 200.
         */
        public void setup(int cellWidth, int cellHeight, int widthGap, int heightGap, int hStartPadding, int vStartPadding) {
       	
        	final int myCellHSpan = cellHSpan;
        	final int myCellVSpan = cellVSpan;
        	final int myCellX = cellX;
        	final int myCellY = cellY;
        	width = myCellHSpan * cellWidth + ((myCellHSpan - 1) * widthGap) -
                    leftMargin - rightMargin;
        	height = myCellVSpan * cellHeight + ((myCellVSpan - 1) * heightGap) -
                    topMargin - bottomMargin;
        	
           	// x is where the cell starts plus the left margin; continuing the example, cellX 3
           	// gives 110*3 + 5 = 335.
           	x = (cellWidth + widthGap) * myCellX + leftMargin;
        	y = (cellHeight + heightGap) * myCellY + topMargin;
        }
        
        public Object getTag() {
			return mTag;
		}

		public void setTag(Object tag) {
			this.mTag = tag;
		}

        public String toString() {
            return "(" + this.cellX + ", " + this.cellY + ", " +
                this.cellHSpan + ", " + this.cellVSpan + ")";
        }
    }
	
    /**
     * Returns whatever the matrix holds for that slot.
     */
    public View getCellAsView(int cell_row, int cell_col) {
    	return mCellViewMatrix.getView(cell_row, cell_col);
    }
    
    /**
     * The current cell is stored first because pruning is measured from it, and setScrollLimit
     * runs last so the limits match the new position.
     */
    protected void setCurrentViewCell(int cur_cell_row, int cur_cell_col) {  	
    	mCurrentViewCellRow = cur_cell_row;
    	mCurrentViewCellCol = cur_cell_col;
    	
    	if (mIsSmallHeap == false) {
    		clearNonVisibleCells();
    	}
    	else {
    		clearNonVisibleCellsForSmallHeapDevice();
    	}
    	
    	setScrollLimit();
    }
    
    /**
     * Keeps a 3 by 3 block of screens centered on the current one, plus strips mPreviewRingWidth
     * wide beyond each side that run only alongside the current screen. With 2 by 3 cells per
     * screen, current cell (4, 6) and ring 1, rows 2..7 by columns 3..11 are kept, plus column 2
     * and column 12 in rows 4..5, and row 1 and row 8 in columns 6..8.
     */
    private void clearNonVisibleCells() {
    	for (int row = 0; row < mCellViewMatrix.getNumRows(); row++) {
    		for (int col = 0; col < mCellViewMatrix.getNumCols(); col++) {
    			
    			boolean keep_cell = (((row >= mCurrentViewCellRow - mNumScreenCellRows) && 
    	    							(row < mCurrentViewCellRow + (mNumScreenCellRows * 2)) &&
    	    							(col >= mCurrentViewCellCol - mNumScreenCellCols) &&
    	    							(col < mCurrentViewCellCol + (mNumScreenCellCols * 2)))
    	    	|| ((row >= mCurrentViewCellRow) &&
        				(row < mCurrentViewCellRow + mNumScreenCellRows) &&
        				(col >= mCurrentViewCellCol - mNumScreenCellCols - mPreviewRingWidth) &&
        				(col < mCurrentViewCellCol - mNumScreenCellCols))
        		|| ((row >= mCurrentViewCellRow) &&
    					(row < mCurrentViewCellRow + mNumScreenCellRows) &&
    					(col >= mCurrentViewCellCol + (mNumScreenCellCols * 2)) &&
    					(col < mCurrentViewCellCol + (mNumScreenCellCols * 2) + mPreviewRingWidth))
    	    	|| ((row >= mCurrentViewCellRow - mNumScreenCellRows - mPreviewRingWidth) &&
    					(row < mCurrentViewCellRow - mNumScreenCellRows) &&
    					(col >= mCurrentViewCellCol) &&
    					(col < mCurrentViewCellCol + mNumScreenCellCols))
    	    	|| ((row >= mCurrentViewCellRow + (mNumScreenCellRows * 2)) &&
    					(row < mCurrentViewCellRow + (mNumScreenCellRows * 2) + mPreviewRingWidth) &&
    					(col >= mCurrentViewCellCol) &&
    					(col < mCurrentViewCellCol + mNumScreenCellCols)));

    	       	boolean clear_cell = !keep_cell;
    	       	
    	       	// The view is removed and its slot nulled together, so the matrix and the child
    	       	// list stay in step.
    	       	if (clear_cell && (mCellViewMatrix.getView(row, col) != null)) {
    	       		removeView(mCellViewMatrix.getView(row, col));
    	       		mCellViewMatrix.setView(row, col, null);
    	       	}
    		}
    	}
    	
    	System.gc();
    }
        
    /**
     * Keeps only the current screen and a ring around it; with 2 by 3 cells per screen, current
     * cell (4, 6) and ring 1, that is rows 3..6 by columns 5..9.
     */
    private void clearNonVisibleCellsForSmallHeapDevice() {
    	for (int row = 0; row < mCellViewMatrix.getNumRows(); row++) {
    		for (int col = 0; col < mCellViewMatrix.getNumCols(); col++) {
    			
    			boolean keep_cell = ((row >= mCurrentViewCellRow - mPreviewRingWidth) && 
    		    		(row < mCurrentViewCellRow + mNumScreenCellRows + mPreviewRingWidth) &&
    		    		(col >= mCurrentViewCellCol - mPreviewRingWidth) &&
    		    		(col < mCurrentViewCellCol + mNumScreenCellCols + mPreviewRingWidth));
    	    		
    	       	boolean clear_cell = !keep_cell;
    	       	
    	       	if (clear_cell && (mCellViewMatrix.getView(row, col) != null)) {
    	       		removeView(mCellViewMatrix.getView(row, col));
    	       		mCellViewMatrix.setView(row, col, null);
    	       	}
    		}
    	}
    	
    	System.gc();
    }
    
    /**
     * Scans the 3 by 3 screen block plus a full ring, corners included, and appends [row, col] for
     * each filled cell whose rectangle meets the visible area.
     */
    protected void getCellsVisibleInScreen(ArrayList<int[]> ranges) {
    	if (mCellViewMatrix != null) {
    		Rect cell_rect;
    		// The visible area in content coordinates: the scroll offset plus the view's own size.
    		Rect screenRect = new Rect(getScrollX(), getScrollY(), getScrollX() + getRight() - getLeft(),
    				getScrollY() + getBottom() - getTop());
    		int[] rect_index;
    		
    		for (int cell_row = mCurrentViewCellRow - mNumScreenCellRows - mPreviewRingWidth; 
    				cell_row < mCurrentViewCellRow + (mNumScreenCellRows * 2) + mPreviewRingWidth;
    				cell_row++) {
    			for (int cell_col = mCurrentViewCellCol - mNumScreenCellCols - mPreviewRingWidth; 
    					cell_col < mCurrentViewCellCol + (mNumScreenCellCols * 2) + mPreviewRingWidth;
    					cell_col++) {
    				if (mCellViewMatrix.getView(cell_row, cell_col) != null) {
    					cell_rect = mCellViewMatrix.getCellRect(cell_row, cell_col);
    					if (cell_rect != null) {
    						boolean cell_on_screen = Rect.intersects(cell_rect, screenRect);
    						if(cell_on_screen) {
    							rect_index = new int[]{cell_row, cell_col};
    							ranges.add(rect_index);
    						}
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Returns false and adds nothing when the cell lies outside the matrix; the matrix is indexed
     * by cellY as row and cellX as column.
     */
    public boolean addViewToCellLayout(View child, LayoutParams lp) {
    	boolean ret = true;
		if ((lp.cellX < 0) || (lp.cellX > mCellViewMatrix.getNumCols() - 1) || 
				(lp.cellY < 0) || (lp.cellY > mCellViewMatrix.getNumRows() - 1)) {
			ret = false;
		}
    	else {
			addView(child, lp);
			mCellViewMatrix.setView(lp.cellY, lp.cellX, child);
    	}
	
		return ret;
    }
    
    /**
     * Reads mOverScrollX, so it must run after scrollTo has set it. The glow is as wide as the
     * overscroll but at most an eighth of the view width; on an 800 px view, 40 gives 40 and -150
     * gives 100.
     */
    public void setOverScrollAmountX(boolean left) {

        final int over_scroll_amount = Math.abs(mOverScrollX);
        final int over_scroll_width = Math.min(over_scroll_amount, getWidth()/ 8);
        if (left && mOverScrollForegroundDrawable != mOverScrollHorizontalLeft) {
            mOverScrollForegroundDrawable = mOverScrollHorizontalLeft;
        } else if (!left && mOverScrollForegroundDrawable != mOverScrollHorizontalRight) {
            mOverScrollForegroundDrawable = mOverScrollHorizontalRight;
        }
        mOverScrollDrawableBounds.top = getScrollY();
        mOverScrollDrawableBounds.bottom = mOverScrollDrawableBounds.top + getHeight();
        
        if (left) {
            // Bounds are offset by the scroll position because the canvas is in content
            // coordinates when the glow is drawn.
            mOverScrollDrawableBounds.left = getScrollX();
            mOverScrollDrawableBounds.right = mOverScrollDrawableBounds.left + over_scroll_width;
        } else {
            mOverScrollDrawableBounds.right = getScrollX() + getWidth();
            mOverScrollDrawableBounds.left = mOverScrollDrawableBounds.right - over_scroll_width;
        }
        
        mIsOverScroll = true;
    }
    
    /**
     * The vertical counterpart: the height is |mOverScrollY| capped at an eighth of the view
     * height, anchored at the top or bottom visible edge.
     */
    public void setOverScrollAmountY(boolean top) {

    	final int over_scroll_amount = Math.abs(mOverScrollY);
        final int over_scroll_height = Math.min(over_scroll_amount, getHeight()/ 8);
        if (top && mOverScrollForegroundDrawable != mOverScrollVerticalTop) {
            mOverScrollForegroundDrawable = mOverScrollVerticalTop;
        } else if (!top && mOverScrollForegroundDrawable != mOverScrollVerticalBottom) {
            mOverScrollForegroundDrawable = mOverScrollVerticalBottom;
        }
        mOverScrollDrawableBounds.left = getScrollX();
        mOverScrollDrawableBounds.right = mOverScrollDrawableBounds.left + getWidth();
        
        if (top) {
            mOverScrollDrawableBounds.top = getScrollY();
            mOverScrollDrawableBounds.bottom = mOverScrollDrawableBounds.top + over_scroll_height;
        } else {
            mOverScrollDrawableBounds.bottom = getScrollY() + getHeight();
            mOverScrollDrawableBounds.top = mOverScrollDrawableBounds.bottom - over_scroll_height;
        }
        
        mIsOverScroll = true;
    }
   
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	screenScrolled();
    	
        final ArrayList<int[]> ranges = new ArrayList<int[]>();
        getCellsVisibleInScreen(ranges);
        
        final long drawingTime = getDrawingTime();

        canvas.save();
        canvas.clipRect(getScrollX(), getScrollY(), getScrollX() + getRight() - getLeft(),
        		getScrollY() + getBottom() - getTop());
        
        for(int ridx = 0; ridx < ranges.size(); ridx++){
        	final int[] cell_index = ranges.get(ridx);
           	final int cell_row = cell_index[0];
           	final int cell_col = cell_index[1];
           	View cell_to_draw = mCellViewMatrix.getView(cell_row, cell_col);

            drawChild(canvas, cell_to_draw, drawingTime);
        }
               
        canvas.restore();
        
        // The glow is drawn after the clip is restored, so it lies over the cells.
        if (mIsOverScroll) {
            drawOverScroll(canvas);
        }
    }
    
    /**
     * The glow is clipped to its own bounds.
     */
    private void drawOverScroll(Canvas canvas) {
    	canvas.save();
    	canvas.clipRect(mOverScrollDrawableBounds);
    	mOverScrollForegroundDrawable.setBounds(mOverScrollDrawableBounds);
    	mOverScrollForegroundDrawable.draw(canvas);
    	canvas.restore();
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	boolean ret;
    	
    	acquireVelocityTrackerAndAddMovement(ev);
    
        if(getChildCount()<=0) {
        	ret = super.onInterceptTouchEvent(ev);		
        }
        else{
        	if(mCellInAnimation != null) {
        		ret = true;
        	}
        	else{
        		final int action = ev.getAction();
                if ((action == MotionEvent.ACTION_MOVE) && mIsSnapToPageScrolling) {
                	ret = false;
                }
                else if((action == MotionEvent.ACTION_MOVE) &&
                		(mTouchState == TOUCH_STATE_SCROLLING)) {
                	ret = true;
                }
                else if(mTouchState == TOUCH_STATE_WAITFORDATA) {
                	ret = true;
                }
                else{
                    switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        determineScrollingStart(ev);
                        break;
                    // A down resets the totals, the remainders and the state, so the slop is
                    // measured from this point.
                    case MotionEvent.ACTION_DOWN:
                    	mLastMotionX = ev.getX();
                    	mDownMotionX = mLastMotionX;
                        mLastMotionY = ev.getY();
                        mDownMotionY = mLastMotionY;
                        
                        mLastMotionXRemainder = 0f;
                        mLastMotionYRemainder = 0f;
                        
                        mTotalMotionX = 0f;
                        mTotalMotionY = 0f;
                        
                        mTouchState = TOUCH_STATE_REST;

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    	// Ends the gesture and frees the velocity tracker.
                    	mTouchState = TOUCH_STATE_REST;
                    	releaseVelocityTracker();
                        break;
                    }
                    // Intercept only while the touch state is not REST
                    ret = (mTouchState != TOUCH_STATE_REST);
                }
        	}
        }
        
        return ret;
    }
    
    protected void clearCellInAnimation() {
    	if(mCellInAnimation != null) {
    		mIsIconPlayingShakeAnimation = false;
    		
    		mCellInAnimation.clearAnimation();
    		mCellInAnimation = null;
    	}
    }
    
    /**
     * Any event first stops a cell animation. While a load is pending, events are consumed and
     * ignored; otherwise down, move, up and cancel drive the drag and the snap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {    
    	boolean ret;
    	
        if (getChildCount() <= 0){
        	ret = super.onTouchEvent(ev);
        }
        else{
        	clearCellInAnimation();
        	if(mTouchState != TOUCH_STATE_WAITFORDATA) {
        		final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        mLastMotionX = ev.getX();
                        mDownMotionX = mLastMotionX;
                        mLastMotionY = ev.getY();
                        mDownMotionY = mLastMotionY;
                        
                        mLastMotionXRemainder = 0f;
                        mLastMotionYRemainder = 0f;
                        
                        mTotalMotionX = 0f;
                        mTotalMotionY = 0f;

               		    mMoveDirection = UNDETERMINED_MOVE_DIRECTION;

                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        if (mTouchState == TOUCH_STATE_SCROLLING) {

                        	showHintTextIfNeeded();
                            
                            final float x = ev.getX();
                            final float y = ev.getY();
                            // Positive when the finger moves left or up, so the scroll grows and
                            // the content follows the finger; with a last x of 200, remainder 0
                            // and x 196.5, deltaX is 3.5, the view scrolls by 3 and 0.5 carries
                            // over.
                            final float deltaX = mLastMotionX + mLastMotionXRemainder - x;
                            final float deltaY = mLastMotionY + mLastMotionYRemainder - y;
                            
                            final float absDeltaX = Math.abs(deltaX);
                            final float absDeltaY = Math.abs(deltaY);
                            
                            // Absolute distances on both axes add up regardless of the locked
                            // axis.
                            mTotalMotionX += absDeltaX;
                            mTotalMotionY += absDeltaY;

                            if (mMoveDirection == HORIZONTAL_MOVE){
                            	// A step under one pixel is skipped without updating mLastMotionX,
                            	// so small moves add up until they reach a whole pixel.
                            	if (absDeltaX >= 1.0f) {
                                	mTouchX += deltaX;
                                    mTouchY += deltaY;
                                    mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                            		
                                    // Scroll to follow the motion event
                                    scrollBy((int) deltaX, 0);
                                    
                                    mLastMotionX = x;
                                    mLastMotionXRemainder = (deltaX - (int) deltaX);
                                }
                            }
                            else if(mMoveDirection == VERTICAL_MOVE) {                           	
                            	if (absDeltaY >= 1.0f) {
                                	mTouchX += deltaX;
                                    mTouchY += deltaY;
                                    mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                            		
                                    // Scroll to follow the motion event
                                    scrollBy(0, (int) deltaY);
                                    
                                    mLastMotionY = y;
                                    mLastMotionYRemainder = (deltaY - (int) deltaY);
                                }
                            }
                        }
                        else{
                            // Not yet dragging, so this move may still cross the slop and start
                            // one.
                            determineScrollingStart(ev);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:{
                    	additionalActionOnUp();
                    	
                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                        	clearHintText(); 
                            
                            final float x = ev.getX();
                            final float y = ev.getY();
                            
                            mTotalMotionX += Math.abs(mLastMotionX + mLastMotionXRemainder - x);
                            mTotalMotionY += Math.abs(mLastMotionY + mLastMotionYRemainder - y);

                            // Sets mScrollToCellRow/Col, and the branches below decide between
                            // snapping back, an async load, or blocking until the target's cells
                            // are ready.
                            getScrollToCellRowCol();
                          
                            // Check if scrolling to a cell that was not previewed
                            if((mScrollToCellRow != mCurrentViewCellRow || mScrollToCellCol != mCurrentViewCellCol) && 
                            		!viewAndPreviewCellsReady(mScrollToCellRow, mScrollToCellCol)) {
                            	// Do blocking load of the cells to scroll to first
                            	mTouchState = TOUCH_STATE_WAITFORDATA;
                            	runBlockingLoadTargetCellsThenSnapToCell();
                            }
                            else{
                            	if ((mScrollToCellRow == mCurrentViewCellRow) && (mScrollToCellCol == mCurrentViewCellCol)) {
                                	// The target equals the current cell, so the view animates
                                	// back over the default duration.
                                	snapToPage(mCurrentViewCellRow, mCurrentViewCellCol);
                            	}
                            	else{
                            		runAsyncLoadNeighborCellsAndSnapToCell();
                            	}                           	
                            }
                        }
                        
                        // A pending load keeps TOUCH_STATE_WAITFORDATA, so input stays blocked
                        // until the subclass clears it.
                        if (mTouchState != TOUCH_STATE_WAITFORDATA) {
                            mTouchState = TOUCH_STATE_REST;	
                        }
                        
                        releaseVelocityTracker();
                        break;
                    }
                    // Handled the same way as ACTION_UP, so a cancelled drag still settles on a
                    // cell.
                    case MotionEvent.ACTION_CANCEL:{
                    	additionalActionOnUp();
                    	
                        if (mTouchState == TOUCH_STATE_SCROLLING) {	
                        	clearHintText(); 
                          
                            final float x = ev.getX();
                            final float y = ev.getY();
                            
                            mTotalMotionX += Math.abs(mLastMotionX + mLastMotionXRemainder - x);
                            mTotalMotionY += Math.abs(mLastMotionY + mLastMotionYRemainder - y);

                            getScrollToCellRowCol();
                            
                            // Check if scrolling to a cell that was not previewed
                            if((mScrollToCellRow != mCurrentViewCellRow || mScrollToCellCol != mCurrentViewCellCol) && 
                            		!viewAndPreviewCellsReady(mScrollToCellRow, mScrollToCellCol)) {
                            	// Do blocking load of the cells to scroll to first
                            	mTouchState = TOUCH_STATE_WAITFORDATA;
                            	runBlockingLoadTargetCellsThenSnapToCell();
                            }
                            else{
                            	if ((mScrollToCellRow == mCurrentViewCellRow) && (mScrollToCellCol == mCurrentViewCellCol)) {
                                	snapToPage(mCurrentViewCellRow, mCurrentViewCellCol);
                            	}
                            	else{
                            		runAsyncLoadNeighborCellsAndSnapToCell();
                            	}
                                
                            }
                        }

                        if (mTouchState != TOUCH_STATE_WAITFORDATA) {
                            mTouchState = TOUCH_STATE_REST;	
                        }
                        
                        releaseVelocityTracker();
                        
                        break;
                    }
                }         
                ret = true;
        	}
        	else{
                // While waiting for data, the event is consumed with no other effect.
                ret = true; 
        	}
        }

        return ret;
    }
    
    /**
     * dx is the current cell's offset minus the scroll, so it is negative after dragging toward
     * higher columns. With 3 columns per screen, current column 6, threshold 200 and 10 columns in
     * all, dx -250 targets min(9, 7) = 7, and dx -150 keeps column 6.
     */
    private void getScrollToCellRowCol() {
    	CellViewMatrix.Offset2D offset = getChildOffset(mCurrentViewCellRow, mCurrentViewCellCol);
    	int dx = offset.x - getScrollX();
    	int dy = offset.y - getScrollY();
    	
    	if ((dx == 0) && (dy == 0)) {
    		mScrollToCellRow = mCurrentViewCellRow;
    		mScrollToCellCol = mCurrentViewCellCol;
    	}
    	else if (mMoveDirection == HORIZONTAL_MOVE) {
    		if (Math.abs(dx) < mPagingMoveThresholdHorizontal) {
    			mScrollToCellRow = mCurrentViewCellRow;
    			mScrollToCellCol = mCurrentViewCellCol;
    		}
    		else if (dx < 0) {
    			mScrollToCellRow = mCurrentViewCellRow;
    			// Clamped so the target block of mNumScreenCellCols columns stays inside the
    			// matrix.
    			mScrollToCellCol = Math.min(mCurrentViewCellCol + mNumScreenCellCols, 
    					mCellViewMatrix.getNumCols() - mNumScreenCellCols);
    		}
    		else{
    			mScrollToCellRow = mCurrentViewCellRow;
    			// Clamped at column 0 when paging back from the first screens.
    			mScrollToCellCol = Math.max(mCurrentViewCellCol - mNumScreenCellCols, 0);
    		}
    	}
    	else if (mMoveDirection == VERTICAL_MOVE) {
    		if (Math.abs(dy) < mPagingMoveThresholdVertical) {
    			mScrollToCellRow = mCurrentViewCellRow;
    			mScrollToCellCol = mCurrentViewCellCol;
    		}
    		else if (dy < 0) {
    			// Same clamp in rows, so the last block still fills a screen.
    			mScrollToCellRow = Math.min(mCurrentViewCellRow + mNumScreenCellRows, 
    					mCellViewMatrix.getNumRows() - mNumScreenCellRows);
    			mScrollToCellCol = mCurrentViewCellCol;
    		}
    		else{
    			mScrollToCellRow = Math.max(mCurrentViewCellRow - mNumScreenCellRows, 0);
    			mScrollToCellCol = mCurrentViewCellCol;
    		}
    	}
    }
    
    /**
     * The hook runs only on the change from not moving to moving.
     */
    protected void pageBeginMoving() {
        if (!mIsPageMoving) {
            mIsPageMoving = true;
            onPageBeginMoving();
        }
    }

    protected void pageEndMoving() {
        if (mIsPageMoving) {
            mIsPageMoving = false;
            onPageEndMoving();
        }
    }

    protected void onPageBeginMoving() {
    	// Do nothing
    }

    protected void onPageEndMoving() {
    	// Do nothing
    }
    
    /**
     * Uses the platform slop unscaled.
     */
    protected void determineScrollingStart(MotionEvent ev) {
        determineScrollingStart(ev, 1.0f);
    }

    /**
     * Diffs are taken from the last recorded position, which stays at the down point until a drag
     * starts. Each must be strictly above the slop; the larger diff picks the axis and ties go
     * vertical, so with slop 16, xDiff 20 and yDiff 5 lock to horizontal.
     */
    protected void determineScrollingStart(MotionEvent ev, float touchSlopScale) {
        final float x = ev.getX();
        final float y = ev.getY();
        final int xDiff = (int) Math.abs(x - mLastMotionX);
        final int yDiff = (int) Math.abs(y - mLastMotionY);

        final int touchSlop = Math.round(touchSlopScale * mTouchSlop);
        
        boolean xMoved = xDiff > touchSlop;
        boolean yMoved = yDiff > touchSlop;

        if (xMoved || yMoved) {       	
            mTouchState = TOUCH_STATE_SCROLLING;
            if(xDiff > yDiff) {
            	mIsManualScrolling = true;
            	mTotalMotionX += Math.abs(mLastMotionX - x);
            	
                // The last position is moved to the current point and the remainder cleared, so
                // the slop distance is never scrolled and the first delta starts here.
                mLastMotionX = x;
                mLastMotionXRemainder = 0f;
                
                mTouchX = getScrollX();
                mTouchY = getScrollY();
                mMoveDirection = HORIZONTAL_MOVE;
            }
            else{          
            	mIsManualScrolling = true;
            	mTotalMotionY += Math.abs(mLastMotionY - y);
            	
	            mLastMotionY = y;
	            mLastMotionYRemainder = 0f;
	            
	            mTouchX = getScrollX();
	            mTouchY = getScrollY();
	            mMoveDirection = VERTICAL_MOVE;
            }
  
            mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
        }
    }

    @Override
    public void scrollBy(int x, int y) {
    	int x_sped_up = Math.round(x*mScrollSpeedup);
    	int y_sped_up = Math.round(y*mScrollSpeedup);
    	
    	if (isScrollBeyondMap(mUnboundedScrollX + x_sped_up, mUnboundedScrollY + y_sped_up)) {
    		if (mMoveDirection == HORIZONTAL_MOVE) {
				scrollTo(mUnboundedScrollX + x_sped_up, getScrollY() + y_sped_up);
    		}
    		else if (mMoveDirection == VERTICAL_MOVE) {
    			scrollTo(getScrollX() + x_sped_up, mUnboundedScrollY + y_sped_up);
    		}
    	}
    	else{
    		scrollTo(getScrollX() + x_sped_up, getScrollY() + y_sped_up);
    	}
    }
    
    /**
     * True when either coordinate lies outside the matrix's outer limits.
     */
    protected boolean isScrollBeyondMap(int scroll_x, int scroll_y) {
    	return (scroll_x < mCellViewMatrix.getScrollLimitMinX() || scroll_x > mCellViewMatrix.getScrollLimitMaxX()
				|| scroll_y < mCellViewMatrix.getScrollLimitMinY() || scroll_y > mCellViewMatrix.getScrollLimitMaxY());
    }
    
    @Override
    public void scrollTo(int x, int y) {
    	mUnboundedScrollX = x;
    	mUnboundedScrollY = y;
    	
    	// Constraint-check for scrolling
    	if (isScrollBeyondMap(x, y)) {
    		if (mMoveDirection == HORIZONTAL_MOVE) {
        		if (x < mCellViewMatrix.getScrollLimitMinX()) {
        			// On the low side the raw unbounded position is passed on; on the high side it
        			// is the distance past the maximum.
        			super.scrollTo(mCellViewMatrix.getScrollLimitMinX(), y);

        			overScrollX(mUnboundedScrollX);
        		}
        		else if (x > mCellViewMatrix.getScrollLimitMaxX()) {
        			super.scrollTo(mCellViewMatrix.getScrollLimitMaxX(), y);
        			
        			overScrollX(mUnboundedScrollX - mCellViewMatrix.getScrollLimitMaxX());
        		}
    		}
    		else if (mMoveDirection == VERTICAL_MOVE) {
        		if (y < mCellViewMatrix.getScrollLimitMinY()) {
        			super.scrollTo(x, mCellViewMatrix.getScrollLimitMinY());

        			overScrollY(mUnboundedScrollY);
        		}
        		else if (y > mCellViewMatrix.getScrollLimitMaxY()) {
        			super.scrollTo(x, mCellViewMatrix.getScrollLimitMaxY());
        			
        			overScrollY(mUnboundedScrollY - mCellViewMatrix.getScrollLimitMaxY());
        		}
    		}
    	}
    	else{
    		mOverScrollX = 0;
    		mOverScrollY = 0;
    		
    		// Don't constraint-check if not manually scrolling
    		if(mIsManualScrolling == false) { 	
    			super.scrollTo(x, y);
    		}
    		else{	
       			if (mMoveDirection == HORIZONTAL_MOVE) {
            		if (x < mMinScrollX) {
            			super.scrollTo(mMinScrollX, y);

            			navigationOverScrollX(mUnboundedScrollX - mMinScrollX);
            		}
            		else if( x > mMaxScrollX) {
            			// With mMaxScrollX 1200 and x 1260, the view rests at 1200 and the
            			// subclass is told 60.
            			super.scrollTo(mMaxScrollX, y);

            			navigationOverScrollX(mUnboundedScrollX - mMaxScrollX);
            		}
            		else{
            			super.scrollTo(x, y);
            		}
       			}
       			else if(mMoveDirection == VERTICAL_MOVE) {
            		if (y < mMinScrollY) {
            			super.scrollTo(x, mMinScrollY);

            			navigationOverScrollY(mUnboundedScrollY - mMinScrollY);
            		}
            		else if( y > mMaxScrollY) {
            			super.scrollTo(x, mMaxScrollY);

            			navigationOverScrollY(mUnboundedScrollY - mMaxScrollY);
            		}
            		else{
            			super.scrollTo(x, y);
            		}
       			}
    		}
    	}
        
        // These take the requested value, not the clamped one.
        mTouchX = x;
        mTouchY = y;
        
        mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
    }
    
    protected void overScrollX(int overScrollAmount) {
        mOverScrollX = overScrollAmount;
        // Redraws so the glow can change.
        invalidate();
    }

    protected void overScrollY(int overScrollAmount) {
        mOverScrollY = overScrollAmount;
        invalidate();
    }
    
    /**
     * Creates the tracker on first use and adds every event passed in.
     */
    private void acquireVelocityTrackerAndAddMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
        	mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }
    
    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
        	mVelocityTracker.recycle();
        	mVelocityTracker = null;
        }
    }
    
    /**
     * snapToPage uses this to start the animation from the overscrolled position rather than the
     * pinned one.
     */
    protected boolean isUnboundedXYBeyondMap() {
    	return (mUnboundedScrollX < mCellViewMatrix.getScrollLimitMinX() 
                || mUnboundedScrollX > mCellViewMatrix.getScrollLimitMaxX() 
                || mUnboundedScrollY < mCellViewMatrix.getScrollLimitMinY() 
                || mUnboundedScrollY > mCellViewMatrix.getScrollLimitMaxY());
    }
    
    /**
     * Quintic ease-out, f(t) = (t-1)^5 + 1: f(0) = 0, f(1) = 1, and f(0.5) = 0.96875, so most of
     * the distance is covered early.
     */
    private static class ScrollInterpolator implements Interpolator {
        public ScrollInterpolator() {
        	// Do nothing
        }

        public float getInterpolation(float t) {
            t -= 1.0f;
            return t*t*t*t*t + 1;
        }
    }

    protected void snapToPage(int cell_row, int cell_col) {
    	// Uses the 550 ms default.
    	snapToPage(cell_row, cell_col, PAGE_SNAP_ANIMATION_DURATION);
    }
    
    /**
     * Starting from the unbounded position lets scrollTo unwind the overscroll as the Scroller
     * moves back inside the map.
     */
    protected void snapToPage(int cell_row, int cell_col, int duration) {
    	CellViewMatrix.Offset2D offset = getChildOffset(cell_row, cell_col);
    	int newX = offset.x;
    	int newY = offset.y;

    	int startX, startY;
    	if (isUnboundedXYBeyondMap()) {
    		startX = mUnboundedScrollX;
    		startY = mUnboundedScrollY;
    	}
    	else{
    		startX = getScrollX();
    		startY = getScrollY();
    	}
    	
    	snapToPage(startX, newX, startY, newY, duration);
    }
    
    /**
     * A duration of 0 becomes the pixel distance on the locked axis in milliseconds, so 480 px
     * takes 480 ms. Clearing mIsManualScrolling stops scrollTo from applying the navigation limits
     * during the animation, and only the locked axis moves.
     */
    protected void snapToPage(int startX, int newX, int startY, int newY, int duration) {
    	int delta_x = newX - startX;
    	int delta_y = newY - startY;
    	
        if (duration == 0) {
            if (mMoveDirection == HORIZONTAL_MOVE) {
            	duration = Math.abs(delta_x);
            } 
            else if (mMoveDirection == VERTICAL_MOVE) {
            	duration = Math.abs(delta_y);
            }
        } 

        
      	// Stops any running animation so the new one starts from the given point.
      	if (!mScroller.isFinished()) {
        	mScroller.abortAnimation();
      	}
      	
        mIsManualScrolling = false;
        mIsSnapToPageScrolling = true;
       
        if (mMoveDirection == HORIZONTAL_MOVE) {
            mScroller.startScroll(startX, startY, delta_x, 0, duration); 
        }
        else if (mMoveDirection == VERTICAL_MOVE) {
        	mScroller.startScroll(startX, startY, 0, delta_y, duration);         		
        }
        
        invalidate();
    }
    
    /**
     * Maps 0..1 onto sin((f - 0.5) * 0.15π): about -0.233 at 0, 0 at 0.5 and 0.233 at 1.
     */
    float distanceInfluenceForSnapDuration(float f) {
        f -= 0.5f; // center the values about 0.
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }
    
    /**
     * The framework calls this while drawing, which drives each frame of the animation.
     */
    @Override
    public void computeScroll() {
        computeScrollHelper();
    }
    
    /**
     * Returns true while animating or when finishing a snap. Each frame scrolls to the Scroller's
     * position if either the pinned or the unbounded position differs, so the overscroll unwinds
     * even while the view is pinned, and invalidates to get the next frame.
     */
    protected boolean computeScrollHelper() {
    	boolean ret;
    	
        if (mScroller.computeScrollOffset()) {
            ret = true;
            
            // Don't bother scrolling if the page does not move
            if (getScrollX() != mScroller.getCurrX() || getScrollY() != mScroller.getCurrY() || 
            		mUnboundedScrollX != mScroller.getCurrX() || mUnboundedScrollY != mScroller.getCurrY()) {    	 	
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            }

            invalidate();
        }
        else if(mIsSnapToPageScrolling) {
            mIsSnapToPageScrolling = false;
            ret = true;
            
        	// Commits the target as current, which also prunes cells and calls setScrollLimit.
        	setCurrentViewCell(mScrollToCellRow, mScrollToCellCol);
        	
        	// The page move ends only when no drag or load has started meanwhile.
        	if (mTouchState == TOUCH_STATE_REST) {
        		pageEndMoving();
        	}
        }
        else{
        	ret = false;
        }
        
        return ret;
    }
    
    /**
     * abortAnimation marks the Scroller finished, and mIsSnapToPageScrolling stays set, so the
     * next computeScrollHelper pass commits mScrollToCellRow/Col.
     */
    public void abortSnapToPageScrollingAnimation() {
    	if (!mScroller.isFinished()) {
        	mScroller.abortAnimation();
      	}
    }
    
    /**
     * The offset is the scroll position that puts this cell at the view's origin, as snapToPage
     * and getScrollToCellRowCol use it.
     */
    protected CellViewMatrix.Offset2D getChildOffset(int cell_row, int cell_col) {
    	return mCellViewMatrix.getCellOffset(cell_row, cell_col);
	}
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	
    	if ((mCellViewMatrix == null) || (getChildCount() == 0)) return;
    	
    	int cell_row_start = mCurrentViewCellRow - mNumScreenCellRows - mPreviewRingWidth;
    	int cell_row_limit = mCurrentViewCellRow + (mNumScreenCellRows * 2) + mPreviewRingWidth;
    	
    	int cell_col_start = mCurrentViewCellCol - mNumScreenCellCols - mPreviewRingWidth;
    	int cell_col_limit = mCurrentViewCellCol + (mNumScreenCellCols * 2) + mPreviewRingWidth;

    	
    	for (int cell_row = cell_row_start; cell_row < cell_row_limit; cell_row++) {
    		for (int cell_col = cell_col_start - 1; cell_col < cell_col_limit + 1; cell_col++) {
        		View child = mCellViewMatrix.getView(cell_row, cell_col);
        		
        		if (child != null) {
        			if(child.getVisibility() != View.GONE) {
        				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        				// Padding shifts every cell by the same amount, so lp.x and lp.y stay
        				// relative to the content origin.
        				final int childLeft = lp.x + getPaddingLeft();
        				final int childTop = lp.y + getPaddingTop();       				
        				child.layout(childLeft, childTop, childLeft + lp.width, childTop + lp.height);
        			}
        		}
        	}
    	}
    }
}
