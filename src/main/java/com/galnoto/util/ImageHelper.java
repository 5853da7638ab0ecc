/*
 * Bitmap helpers for the icon grid and the map. One masks an image to rounded corners; three stamp
 * small bitmaps onto a larger one at given top-left positions, by raw pixel copy or by canvas
 * drawing, and change and return the bitmap passed in. determineIconSize fits a grid of labelled
 * icons into a view, taking row and column limits from AppVariables and alternating between the
 * count helpers and an icon size derived from the counts.
 */
package com.galnoto.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;

/* helpers for composing and adjusting Bitmaps */
public class ImageHelper 
{
	private static final String TAG = "ImageHelper";
	
	/**
	 * pixels is the corner radius. The output keeps the source's size; ARGB_4444 uses half the
	 * memory of ARGB_8888 at lower colour depth.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, boolean is_small_heap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				is_small_heap ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		//this bit makes and uses the alpha channel
		paint.setAntiAlias(true);
		// Starting fully transparent leaves everything outside the rounded rect transparent; only
		// the paint's alpha matters for the mask, not its grey colour.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		//keep only the source pixels inside the rounded rect
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// SRC_IN keeps each source pixel only where the mask already has alpha, which cuts off the
		// corners.
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	
	/**
	 * positions.get(i) holds {left, top} for small_bms.get(i). setPixels replaces destination
	 * pixels, alpha included, with no blending, so large_bm must be mutable and each small bitmap
	 * must lie fully inside it, or setPixels throws.
	 */
	public static Bitmap putImagesOntoBitmap (Bitmap large_bm, ArrayList<Bitmap> small_bms, ArrayList<int[]> positions) {
		int num_pixels;
		int height, width;
		int[] pixels_2;
		int start_left, start_top;
		
		for (int i=0; i<small_bms.size(); i++) {
			height = small_bms.get(i).getHeight();
			width = small_bms.get(i).getWidth();
			// Example: a 40x30 bitmap needs a 1200-int buffer, copied row by row with stride 40.
			num_pixels = height * width;	
			pixels_2 = new int[num_pixels];
			
			small_bms.get(i).getPixels(pixels_2, 0, width, 0, 0, width, height);
			start_left = positions.get(i)[0];
			start_top = positions.get(i)[1];
			
			large_bm.setPixels(pixels_2, 0, width, start_left, start_top, width, height);			
		}
				
		return large_bm;
	}
	
	public static Bitmap putImagesOntoBitmapByCanvas (Bitmap large_bm, ArrayList<Bitmap> small_bms, ArrayList<int[]> positions) {
		Canvas wideBmpCanvas = new Canvas(large_bm);

		int height, width;
		int start_left, start_top;
		
		//clear canvas by drawing transparent rect of same size as original canvas.
	   	Paint transPainter = new Paint();
	   	// CLEAR wipes the whole large bitmap first, so its earlier content is lost, unlike
	   	// putImagesOntoBitmap.
	   	transPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	   	wideBmpCanvas.drawRect(0f, 0f, large_bm.getWidth(), large_bm.getHeight(), transPainter);

		for (int i=0; i<small_bms.size(); i++) {
			height = small_bms.get(i).getHeight();
			width = small_bms.get(i).getWidth();
	
			Rect src = new Rect(0, 0, width, height);
			Rect dest = new Rect(src);
			
			start_left = positions.get(i)[0];
			start_top = positions.get(i)[1];
			
			// Example: a 40x30 bitmap at {100, 50} maps src (0,0,40,30) to dest (100,50,140,80).
			// With a null paint the drawing blends over what is there and clips at the edges
			// instead of throwing.
			dest.offset(start_left, start_top);
			wideBmpCanvas.drawBitmap(small_bms.get(i), src, dest, null);
		}
		
		return large_bm;
	}

	/* overload that draws the same small bitmap at every position */
	public static Bitmap putImagesOntoBitmap (Bitmap large_bm, Bitmap small_bm, ArrayList<int[]> positions) {
		int num_pixels;
		int height, width;
		int[] pixels_2;
		int start_left, start_top;
		
			height = small_bm.getHeight();
			width = small_bm.getWidth();
			num_pixels = height * width;	
			pixels_2 = new int[num_pixels];

        // The pixels are read once and reused for every position.
        small_bm.getPixels(pixels_2, 0, width, 0, 0, width, height);

		// render for each pin
		for (int i=0; i < positions.size(); i++) {
			start_left = positions.get(i)[0];
			start_top = positions.get(i)[1];
			Log.i(TAG, "start_left = " + start_left + ", start_top =" + start_top);
			large_bm.setPixels(pixels_2, 0, width, start_left, start_top, width, height);
		}

		return large_bm;
	}


	/* returns an array of three elements: number of rows, number of cols and icon size. */
	public static int[] determineIconSize (int view_height, int view_width, int screen_height, int screen_width,
			int pageLayoutPaddingLeft, int pageLayoutPaddingTop, int pageLayoutPaddingRight, int pageLayoutPaddingBottom,
			int tentative_icon_size, int icon_name_height) {

		int small_dim = Math.min(screen_height, screen_width);
		
		int tentative_padding;
		int max_num_rows;
		int min_num_rows;
		int max_num_cols;
		int min_num_cols;
		
		if (small_dim >= AppVariables.LARGE_SCREEN_DIM_THRESHOLD) {
			tentative_padding = 2;
		} else {
			tentative_padding = 2;
		}
			
		// Rows and columns use separate tiers: height from 2360 up allows 7 rows, from 800 up 6,
		// else 5; width does the same with 1600 and 800.
		if (view_height >= AppVariables.HUGE_SCREEN_HEIGHT_THRESHOLD) {
			max_num_rows = AppVariables.MAX_NUM_ROWS_IN_ONE_PAGE_HUGE_SCREEN;
		} else if (view_height >= AppVariables.LARGE_SCREEN_DIM_THRESHOLD) {
			max_num_rows = AppVariables.MAX_NUM_ROWS_IN_ONE_PAGE_LARGE_SCREEN;
		} else {
			max_num_rows = AppVariables.MAX_NUM_ROWS_IN_ONE_PAGE;
		}
		
		if (view_width >= AppVariables.HUGE_SCREEN_WIDTH_THRESHOLD) {
			max_num_cols = AppVariables.MAX_NUM_COLS_IN_ONE_PAGE_HUGE_SCREEN;
		} else if (view_width >= AppVariables.LARGE_SCREEN_DIM_THRESHOLD) {
			max_num_cols = AppVariables.MAX_NUM_COLS_IN_ONE_PAGE_LARGE_SCREEN;
		} else {
			max_num_cols = AppVariables.MAX_NUM_COLS_IN_ONE_PAGE;
		}
		
		min_num_rows = AppVariables.MIN_NUM_ROWS_IN_ONE_PAGE;
		min_num_cols = AppVariables.MIN_NUM_COLS_IN_ONE_PAGE;
		
		// A 720-wide screen with height in (1060, 1280] is held to 5 by 5 whatever its view size.
		if (screen_height > 1060 && screen_height <= 1280 && screen_width == 720) {
			max_num_rows = AppVariables.MAX_NUM_ROWS_IN_ONE_PAGE;
			max_num_cols = AppVariables.MAX_NUM_COLS_IN_ONE_PAGE;
		}
		
		// The layout padding is removed once here, so the helpers see only the usable area.
		view_height = view_height - pageLayoutPaddingTop - pageLayoutPaddingBottom;
		view_width = view_width - pageLayoutPaddingLeft - pageLayoutPaddingRight;
		
		// Example with zero layout padding, icon 100, label 20: a 1000x700 view allows 6 rows and
		// 5 columns; rows = clamp((1000-7*2)/120 = 8) = 6, cols = clamp((700-6*2)/100 = 6) = 5;
		// size = min(990/6-20 = 145, 692/5 = 138) = 138. The second pass with 138 keeps 6 and 5,
		// so the result is {6, 5, 138}.
		int num_rows = calculateNumRows(view_height, tentative_icon_size, icon_name_height, tentative_padding, max_num_rows, min_num_rows);
		int num_cols = calculateNumCols(view_width, tentative_icon_size, tentative_padding, max_num_cols, min_num_cols);

		/* subtract icon_name_height to leave room for the name label below each icon. */
		tentative_icon_size = Math.min(
				(view_height - (num_rows-1)*tentative_padding)/num_rows - icon_name_height,
				(view_width - (num_cols-1)*tentative_padding)/num_cols
		);
		
		// The counts are refitted to the size just derived, since a different icon size can change
		// how many fit, and the size is recomputed for the final counts. The minimum of 5 keeps
		// these divisors above zero, though a small view can still give a zero or negative size.
		num_rows = calculateNumRows(view_height, tentative_icon_size, icon_name_height, tentative_padding, max_num_rows, min_num_rows);
		num_cols = calculateNumCols(view_width, tentative_icon_size, tentative_padding, max_num_cols, min_num_cols);

		tentative_icon_size = Math.min(
				(view_height - (num_rows-1)*tentative_padding)/num_rows - icon_name_height,
				(view_width - (num_cols-1)*tentative_padding)/num_cols
		);

		int[] icon_layouts = {num_rows, num_cols, tentative_icon_size};
		return icon_layouts;
	}

	/**
	 * Estimates a count ignoring gaps, then subtracts the gaps for that many rows, divides again
	 * and clamps to [min_num_rows, max_num_rows]. A zero icon-plus-label height throws
	 * ArithmeticException.
	 */
	private static int calculateNumRows(int available_height,
										int tentative_icon_size,
										int icon_name_height,
										int tentative_padding,
										int max_num_rows,
										int min_num_rows) {
		int tentative_num_rows = available_height/(tentative_icon_size + icon_name_height);
		return Math.max(Math.min((available_height - (tentative_num_rows - 1) * tentative_padding)/(tentative_icon_size + icon_name_height), max_num_rows), min_num_rows);
	}

	/**
	 * Same scheme as calculateNumRows without a label height; a zero icon size throws
	 * ArithmeticException.
	 */
	private static int calculateNumCols(int available_width,
										int tentative_icon_size,
										int tentative_padding,
										int max_num_cols,
										int min_num_cols)
	{
		int tentative_num_cols = available_width/tentative_icon_size;
		return Math.max(Math.min((available_width - (tentative_num_cols - 1) * tentative_padding)/tentative_icon_size, max_num_cols), min_num_cols);
	}

}
