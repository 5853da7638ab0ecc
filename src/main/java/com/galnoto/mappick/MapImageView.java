/*
 * Shows a map bitmap, scaled to cover the view, inside a two-way scroll view, and places pick-flag
 * views on it at positions worked out from each app's grid row and column. setMapImage must run
 * first, and only after layout, because it stores the grid size and the scaled map size that
 * showPickFlagsOnMap and getPickFlagResourceId read. Each shown flag is added both to the map
 * layout and to one of four per-picker lists, and the clear methods use those lists to remove only
 * that picker's flags. A tap on the map either shakes the flag it hits and then navigates to that
 * app's cell, or navigates to the tapped point; both go through the tab host given to setTabHost.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galnoto.net.NetworkVariables;
import com.galnoto.util.AppVariables;
import com.galnoto.util.MapPickTwoDScrollView;

import java.util.ArrayList;

/** View showing the map image and the pick flags on it */

public class MapImageView extends MapPickTwoDScrollView
{
	private static final String TAG = "MapImageView";
	
	private LayoutInflater mLayoutInflater;
	
	private ImageView mMapImageView;
	private RelativeLayout mMapImageLayout;
	
	private int mMapHeight;
	private int mMapWidth;

	private Context mContext;

	private int mArrayNumCols;
	private int mArrayNumRows;
	
	private CustomizeTabHost mTabHost;
	
	/**
	 * Holds either the caller's bitmap itself or a scaled copy of it; isMapScaledToFitView tells
	 * which.
	 */
	private Bitmap mMapScaledToView = null;
	
	private boolean mMapIsScaledToFitView = false;
	
	/**
	 * There is one list per picker; each flag view sits in one of these lists and in
	 * mMapImageLayout until a clear method removes it from both.
	 */
	private ArrayList<PickFlagView> mPickFlagViewSelf = new ArrayList<PickFlagView>();
	private ArrayList<PickFlagView> mPickFlagViewPicker1 = new ArrayList<PickFlagView>();
	private ArrayList<PickFlagView> mPickFlagViewPicker2 = new ArrayList<PickFlagView>();
	private ArrayList<PickFlagView> mPickFlagViewFromMessage = new ArrayList<PickFlagView>();
	
	// To turn on and off animation by clicking on pick-flag view
	protected View mPickFlagInAnimation;
	/**
	 * Set true when a flag's shake starts; setting it false before the shake ends cancels the
	 * navigation that the end handler would otherwise run.
	 */
	protected boolean mIsPickFlagPlayingShakeAnimation;
		
	public MapImageView(Context context) 
	{
		this(context, null);
	}
	
	public MapImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}
	
	public MapImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
	} 
	
	@Override
    protected void onFinishInflate() 
    {
		// Both children come from the inflated layout and may be absent; setMapImage does nothing
		// while either one is null.
		mMapImageView = (ImageView) findViewById(R.id.mapimage_view);
		if (mMapImageView != null)
			mMapImageView.setDrawingCacheEnabled(false);
        mMapImageLayout = (RelativeLayout) findViewById(R.id.mapimage_layout);
    }

	public Bitmap getMapScaledToView()
	{
		return mMapScaledToView;
	}
	
	public boolean isMapScaledToFitView()
	{
		return mMapIsScaledToFitView;
	}
	
	public void setMapImage(Bitmap map_image, int array_num_rows, int array_num_cols)
	{
		// The grid size is stored even when the image is not shown, because calcAppLocationInMap
		// later divides by it.
		mArrayNumRows = array_num_rows;
		mArrayNumCols = array_num_cols;
		
		if (mMapImageLayout != null && mMapImageView != null && map_image != null)
		{
			// These are zero before layout, which would give a zero scale, so this method must run
			// after the view has been measured.
			int view_height = this.getHeight();
			int view_width = this.getWidth();
			
			float height_ratio = (float)  view_height / map_image.getHeight();
			float width_ratio = (float) view_width / map_image.getWidth();
			// Taking the larger ratio makes the map cover the view in both directions and leaves
			// the excess to scrolling. For example, a view 1000 wide and 500 high with a 500x500
			// image gives width ratio 2.0 and height ratio 1.0, so the scale is 2.0 and the
			// 1000x1000 map scrolls vertically.
			float scale_ratio = Math.max(height_ratio, width_ratio);
			int new_height = (int) (map_image.getHeight() * scale_ratio);
			int new_width = (int) (map_image.getWidth() * scale_ratio);	
			
			// Do not scale if no scaling needed
			if (map_image.getWidth() == new_width && map_image.getHeight() == new_height)
			{
				mMapScaledToView = map_image;
				mMapIsScaledToFitView = false;
			}
			else
			{
				mMapScaledToView = Bitmap.createScaledBitmap(map_image, new_width, new_height, true);
				mMapIsScaledToFitView = true;
			}

			mMapImageView.setImageBitmap(mMapScaledToView);
			// Sizing the layout to the scaled map puts the scroll range and the flag margins in
			// the same pixel space as the map.
			mMapImageLayout.setLayoutParams(new FrameLayout.LayoutParams(new_width, new_height));	
			
			// Flag placement and icon choice use these scaled sizes, not the size of the original
			// bitmap.
			mMapHeight = new_height;
			mMapWidth = new_width;
		}
	}
	
	public void setTabHost(CustomizeTabHost tab_host)
	{
		mTabHost = tab_host;
	}
	
	private TranslateAnimation getAppearAnimation(Animation.AnimationListener listener)
	{	
		TranslateAnimation in_animation = new TranslateAnimation(
												Animation.RELATIVE_TO_PARENT, 0.0f,
												Animation.RELATIVE_TO_PARENT, 0.0f,
												Animation.RELATIVE_TO_PARENT, 1.0f,
												Animation.RELATIVE_TO_PARENT, 0.0f);
		in_animation.setDuration(mContext.getResources().getInteger(R.integer.config_tabTransitionDuration));
		in_animation.setInterpolator(new OvershootInterpolator(0.8f));
		if (listener != null)
			in_animation.setAnimationListener(listener);
		return in_animation;
	}
	
	/**
	 * Writes pixel positions into each AppLocation in place and skips null entries and those with
	 * row or col of -1. With 10 rows, map height 1000 and pin height 56, row 5 gives
	 * floor(0.5*1000)-56 = 444, and row 0 gives -56, which is clamped to 0. Column 10 of 10 on a
	 * 1000-wide map gives x 1000, which is capped at 1000-56 = 944.
	 */
	private void calcAppLocationInMap(ArrayList<NetworkVariables.AppLocation> app_loc,
										int array_num_rows,
										int array_num_cols,
										int pin_view_height,
										int pin_view_width)
	{
      for (int i = 0; i < app_loc.size(); i++)
      {
    	  NetworkVariables.AppLocation one_app_loc = app_loc.get(i);
          
    	  if (one_app_loc != null && one_app_loc.row != -1 && one_app_loc.col != -1)
    	  {
    		  // Won't allow the bottom or right edge of corner for icons, thus minus the width, height of icons
    		  // Set minus value to 0
    		  one_app_loc.y_in_map = (int) Math.floor((double) one_app_loc.row / array_num_rows * mMapHeight) - pin_view_height;
    		  one_app_loc.y_in_map = Math.max(one_app_loc.y_in_map, 0);
    		  
    		  one_app_loc.x_in_map = (int) Math.floor((double) one_app_loc.col / array_num_cols * mMapWidth);
    		  one_app_loc.x_in_map = Math.min(one_app_loc.x_in_map, mMapWidth - pin_view_width);
    	  }
      }
	}
	
	/**
	 * Message flags replace the earlier message flags, unlike a plain showPickFlagsOnMap call,
	 * which only adds.
	 */
	public void showPickFlagsOnMapFromMessage(ArrayList<NetworkVariables.AppLocation> app_loc)
	{
		clearPickFlagViewFromMessage();
		showPickFlagsOnMap(app_loc, AppVariables.MappickerId.PICKER_FROM_MESSAGE);
	}
	
	/**
	 * Adds flags without removing earlier ones, so callers clear that picker's flags first to
	 * avoid duplicates. All flags from one call share the same decoded icon bitmap.
	 */
	public void showPickFlagsOnMap(ArrayList<NetworkVariables.AppLocation> app_loc, AppVariables.MappickerId mappicker_id)
	{
      BitmapFactory.Options opts = new BitmapFactory.Options();
      // RGB_565 uses half the memory of ARGB_8888 and has no alpha; dithering softens the lower
      // colour depth.
      opts.inPreferredConfig = Bitmap.Config.RGB_565; 
      opts.inDither = true;
      
      Bitmap icon_image = BitmapFactory.decodeResource(mContext.getResources(), getPickFlagResourceId(), opts);
      int icon_width = icon_image.getWidth();
      int icon_height = icon_image.getHeight();
	  int pin_view_width=icon_width;
	  int pin_view_height=icon_height;
	  // 0x00FFFFFF has zero alpha; SELF keeps this value, and the code below never applies a
	  // background for SELF.
	  int border_color = 0x00FFFFFF;
	  
      switch(mappicker_id)
	      {
	      case SELF:
			  pin_view_width=icon_width;
			  pin_view_height=icon_height;
			  break;
	
	      case PICKER_1:
			  // The 8 extra pixels make the flag layout larger than the icon, so the picker's
			  // background colour shows beyond the icon.
			  pin_view_width=icon_width+8;
			  pin_view_height=icon_height+8;
			  border_color = Color.argb(0xFF, 0xa2, 0x76, 0xeb);
			  break;
	
	      case PICKER_2:
			  pin_view_width=icon_width+8;
			  pin_view_height=icon_height+8;
			  border_color = Color.argb(0xFF, 0x70, 0xc6, 0x56);
			  break;
	      case PICKER_FROM_MESSAGE:
			  pin_view_width=icon_width+8;
			  pin_view_height=icon_height+8;
			  border_color = Color.argb(0xFF, 0xf3, 0xae, 0x56);
			  break;
	      }

      // Placement uses the enlarged pin size, so framed pins are also kept inside the bottom-right
      // limits.
      calcAppLocationInMap(app_loc, mArrayNumRows, mArrayNumCols, pin_view_height, pin_view_width);
      
      for (NetworkVariables.AppLocation one_app_loc : app_loc)
      {
    	  if (one_app_loc != null && one_app_loc.row != -1 && one_app_loc.col != -1)
    	  {
    		  int y = one_app_loc.y_in_map;
    		  int x = one_app_loc.x_in_map;
    		  	  
    		  // The view is inflated without a parent; the RelativeLayout params below give it its
    		  // position.
    		  PickFlagView pick_flag_view = (PickFlagView) mLayoutInflater.inflate(R.layout.pick_flag_view, null);
    		  
    		  LinearLayout pick_flag_layout = (LinearLayout) pick_flag_view.findViewById(R.id.pick_flag_layout);  		  
    		  pick_flag_layout.setLayoutParams(new LinearLayout.LayoutParams(pin_view_width, pin_view_height));	
    		  if (mappicker_id != AppVariables.MappickerId.SELF)
    		  {
        		  pick_flag_layout.setBackgroundColor(border_color);
    		  }

    		  pick_flag_view.setPinImage(icon_image);
    		  pick_flag_view.setAppRowCol(one_app_loc.row, one_app_loc.col);
    		  pick_flag_view.setMapImageView(this);
    		 
    		  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		  // The position is set only through the top and left margins; performOnClick reads
    		  // these same margins back for hit testing.
    		  params.setMargins(x, y, 0, 0);
    		  mMapImageLayout.addView(pick_flag_view, params);	
    		  
    		  switch(mappicker_id)
    		  {
    		  case SELF:
    			  mPickFlagViewSelf.add(pick_flag_view);
    			  break;
    		  case PICKER_1:
        		  mPickFlagViewPicker1.add(pick_flag_view);
    			  break;
    		  case PICKER_2:
    			  mPickFlagViewPicker2.add(pick_flag_view);
    			  break;
    		  case PICKER_FROM_MESSAGE:
    			  mPickFlagViewFromMessage.add(pick_flag_view);
    			  break;
    		  }
    		  
    		  // Each flag loads and starts its own appear animation.
    		  Animation appear_anim = AnimationUtils.loadAnimation(mContext, R.anim.appear);
    		  pick_flag_view.startAnimation(appear_anim);
    	  }
      }
	}
	
	/**
	 * Picks the larger pin drawable as soon as either scaled map side is over 1000; for example, a
	 * 1080x1920 map gets pin72x72.
	 */
	private int getPickFlagResourceId()
	{
		return (mMapHeight <= 1000 && mMapWidth <= 1000) ?  
				R.drawable.pin48x48 : R.drawable.pin72x72;
	}
	
	/**
	 * Removes the views from the layout before emptying the list, so the list and the layout stay
	 * in step.
	 */
	public void clearPickFlagViewSelf()
	{
		for (PickFlagView v : mPickFlagViewSelf)
		   mMapImageLayout.removeView(v);
		mPickFlagViewSelf.clear();
	}
	
	/**
	 * Clears both numbered pickers' flags together and leaves self and message flags in place.
	 */
	public void clearPickFlagViewNonSelf()
	{
		for (PickFlagView v : mPickFlagViewPicker1)
		   mMapImageLayout.removeView(v);
		for (PickFlagView v : mPickFlagViewPicker2)
		   mMapImageLayout.removeView(v);

		mPickFlagViewPicker1.clear();
		mPickFlagViewPicker2.clear();
	}
	
	public void clearPickFlagViewFromMessage()
	{
		for (PickFlagView v : mPickFlagViewFromMessage)
		   mMapImageLayout.removeView(v);
		mPickFlagViewFromMessage.clear();
	}
	
	@Override
	protected void clearViewsInAnimation()
	{
		if (mPickFlagInAnimation != null)
		{
			// The flag is cleared before clearAnimation so that any end callback it triggers skips
			// navigation.
			mIsPickFlagPlayingShakeAnimation = false;
			mPickFlagInAnimation.clearAnimation();
			mPickFlagInAnimation = null;
		}
	}
	
	/**
	 * Hit-tests flag children in layout order against the margins set when they were added, so the
	 * click coordinates must be in the map layout's pixel space. Edges count as hits, and the
	 * first hit ends the search. A miss navigates to the tapped point instead, which needs
	 * mTabHost to be set.
	 */
	@Override
	protected void performOnClick(int click_x, int click_y, int map_width, int map_height)
	{
		for (int i = 0; i < mMapImageLayout.getChildCount(); i++)
		{
	       View v = mMapImageLayout.getChildAt(i);
	       if (v instanceof PickFlagView)
	       {
	    	   final PickFlagView pick_flag_view = (PickFlagView) v;
	    	   final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pick_flag_view.getLayoutParams();
	    	   int x = params.leftMargin;
	    	   int y = params.topMargin;

	           if (click_x >= x && click_x <= x + pick_flag_view.getWidth() &&
	        	   click_y >= y && click_y <= y + pick_flag_view.getHeight())
	           {
	        	   runPickFlagClicked(pick_flag_view);		
	        	   return;
	           }
	       }
		}
		
		mTabHost.setNavigationAsCurrentTabFromMap(click_x, click_y, map_width, map_height);
	}
	
	/**
	 * Navigation waits until the shake ends and runs only if mIsPickFlagPlayingShakeAnimation is
	 * still true then, so clearViewsInAnimation during the shake cancels it.
	 */
	private void runPickFlagClicked(final PickFlagView pick_flag_view)
	{
		Animation shake_anim = AnimationUtils.loadAnimation(mContext, R.anim.shake_big);
		shake_anim.setInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);
    	shake_anim.setAnimationListener(new Animation.AnimationListener()
		{
		 		@Override
		 		public void onAnimationEnd(Animation animation)
		 		{
		 			if (mIsPickFlagPlayingShakeAnimation == true)
		 			{
		 				mTabHost.setNavigationAsCurrentTabFromMap(pick_flag_view.getPickedAppRow(), pick_flag_view.getPickedAppCol());
			 			mIsPickFlagPlayingShakeAnimation = false;
		 			}
		 			// Reset even when navigation was skipped, so a later clearViewsInAnimation
		 			// does not touch a view whose shake has finished.
		 			mPickFlagInAnimation = null;
		 		}
		 		@Override
		 		public void onAnimationRepeat(Animation animation) {}
		 		@Override
		 		public void onAnimationStart(Animation animation)
		 		{
		 			mIsPickFlagPlayingShakeAnimation = true;
		 			mPickFlagInAnimation = pick_flag_view;
		 		}
		});
		pick_flag_view.startAnimation(shake_anim);
	}
	
	public void shakePickFlagView(AppVariables.MappickerId mappicker_id)
	{
		// One Animation instance is shared by every matched flag. SELF and PICKER_FROM_MESSAGE
		// match no branch below, so no flag shakes for them.
		Animation shake_anim = AnimationUtils.loadAnimation(mContext, R.anim.shake_big);

		for (int i = 0; i < mMapImageLayout.getChildCount(); i++)
		{
	       View v = mMapImageLayout.getChildAt(i);
	       if (v instanceof PickFlagView)
	       {
	    	   if (mappicker_id == AppVariables.MappickerId.PICKER_1 && mPickFlagViewPicker1.contains(v))
	    	   {
				   v.startAnimation(shake_anim);
	    	   }
	    	   else if (mappicker_id == AppVariables.MappickerId.PICKER_2 && mPickFlagViewPicker2.contains(v))
	    	   {
				   v.startAnimation(shake_anim);
	    	   }
	       }
		}
	}
}
