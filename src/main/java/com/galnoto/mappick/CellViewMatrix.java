package com.galnoto.mappick;

import android.graphics.Rect;
import android.view.View;

// class for matrix holding screen cells
public class CellViewMatrix {
	/**
	 * Both counts stay zero until setCellMatrix runs, so every bounds-checked getter returns null
	 * before then.
	 */
	private int mCellMatrixNumRows = 0;
	private int mCellMatrixNumCols = 0;
	
	private int mScrollLimitMinX;
	private int mScrollLimitMaxX;
	private int mScrollLimitMinY;
	private int mScrollLimitMaxY;
	
	public int getNumRows() {
		return mCellMatrixNumRows;
	}
	
	public int getNumCols() {
		return mCellMatrixNumCols;
	}
	
	public int getScrollLimitMinX() {
		return mScrollLimitMinX;
	}
	
	public int getScrollLimitMaxX() {
		return mScrollLimitMaxX;
	}
	
	public int getScrollLimitMinY() {
		return mScrollLimitMinY;
	}
	
	public int getScrollLimitMaxY() {
		return mScrollLimitMaxY;
	}
	
	// layouts and views of cells in the matrix
	private CellLayoutParams[][] mCellLayoutParams = null;
	private View[][] mCellFilledViews = null;
	
	// lock for synchronizing access to the matrix of cell views
	private Object mCellFilledViewLock = new Object();
	
	// set up the cell matrix
	public void setCellMatrix(int num_rows, int num_cols,
			int num_cellrows_per_screen, int num_cellcols_per_screen,				
			int height_gap, int width_gap,
			int horizontal_start_padding, int vertical_start_padding,
			int cell_width, int cell_height) {
		mCellMatrixNumRows = num_rows;
		mCellMatrixNumCols = num_cols;
		
		// Reallocating discards every view set earlier, so setView calls only count once this has
		// run.
		mCellLayoutParams = new CellLayoutParams[num_rows][num_cols];
		mCellFilledViews = new View[num_rows][num_cols];

		for (int i = 0; i < num_rows; i++) {
			for (int j = 0; j < num_cols; j++) {
				// The column index is passed before the row index here, and each cell spans one
				// column and one row.
				CellLayout.LayoutParams lp = new CellLayout.LayoutParams(j, i, 1, 1);
				lp.setup(cell_width, cell_height, width_gap, height_gap, horizontal_start_padding, vertical_start_padding);
				
				int left = lp.x;
				int right = lp.x + lp.width;

				final int top = lp.y;
				final int bottom = lp.y + lp.height;
				
				mCellLayoutParams[i][j] = new CellLayoutParams();
				mCellLayoutParams[i][j].setRect(new Rect(left, top, right, bottom));
				mCellLayoutParams[i][j].setOffset(new Offset2D(left, top));
				
				mCellFilledViews[i][j] = null;
			}			
		}		
		
		// initialize the minimum and maximum scrolling limit
		mScrollLimitMinX = getCellOffset(0, 0).x;
		mScrollLimitMinY = getCellOffset(0, 0).y;
		// Scrolling stops at the cell that begins the last full screen. A 10 x 10 matrix with 3 x
		// 3 cells per screen gives cell (7, 7). If the per-screen counts exceed the matrix, or the
		// matrix is empty, getCellOffset returns null and this line throws.
		mScrollLimitMaxX = getCellOffset(mCellMatrixNumRows - num_cellrows_per_screen, mCellMatrixNumCols - num_cellcols_per_screen).x;
		mScrollLimitMaxY = getCellOffset(mCellMatrixNumRows - num_cellrows_per_screen, mCellMatrixNumCols - num_cellcols_per_screen).y;		
	}
	
	// set view at specific cell
	public void setView(int row, int col, View v) {
		// Unlike getView, this has no bounds check, so row and col must lie inside the matrix.
		synchronized (mCellFilledViewLock) {
			mCellFilledViews[row][col] = v;
		}
	}
	
	// get view at specific cell
	public View getView(int row, int col) {
		// get view at specific cell. if index is out of bounds, then return null
		View retval = null;
		if (row >= 0 && row < mCellMatrixNumRows &&
				col >= 0 && col < mCellMatrixNumCols) {
			synchronized (mCellFilledViewLock) {
				retval = mCellFilledViews[row][col];
			}
		}
		
		return retval;
	}
	
	// set the visibility of view at specific cell
	public void setViewVisibility(int row, int col, int visibility) {
		synchronized (mCellFilledViewLock) {
			// The cell must already hold a view.
			mCellFilledViews[row][col].setVisibility(visibility);			
		}		
	}
	
	// get the layout rectangle of specific cell
	public Rect getCellRect(int row, int col) {
		// get the rectangle of specific cell
		// if index is out of bounds, then return null instead
		Rect retval = null;
		if (row >= 0 && row < mCellMatrixNumRows &&
				col >= 0 && col < mCellMatrixNumCols) {
			// The stored Rect itself is returned, so changing it changes the cell's layout.
			retval = mCellLayoutParams[row][col].getRect();
		}
		
		return retval;
	}
	
	// 2D offset holder class
	public class Offset2D {
		public int x;
		public int y;
		public Offset2D(int offset_x, int offset_y) {
			x = offset_x;
			y = offset_y;
		}
	}
	
	// get the 2D offset of specific cell
	public Offset2D getCellOffset(int row, int col) {
		// get the offset of specific cell
		// if index is out of bounds, then return null instead
		Offset2D retval = null;
		if (row >= 0 && row < mCellMatrixNumRows &&
				col >= 0 && col < mCellMatrixNumCols) {
			retval = mCellLayoutParams[row][col].getOffset();
		}
		
		return retval;
	}
	
	// layout parameter for element in the matrix, with its own rectangle and offset
	private class CellLayoutParams {
		private Rect mRect = null;
		private Offset2D mOffset = null;
		
		CellLayoutParams() {
		}
		
		public void setRect(Rect rect) {
			mRect = rect;
		}
		
		public void setOffset(Offset2D offset) {
			mOffset = offset;			
		}
				
		public Rect getRect() {
			return mRect;
		}
		
		public Offset2D getOffset() {
			return mOffset;
		}
	}
}
