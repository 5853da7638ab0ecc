/*
 * Splash layout that, once inflated, finds its title, type and two error texts, moves the title
 * down by a fifth of the screen height and sets Roboto fonts loaded from assets. Callers then show
 * or hide the memory and network error messages; the network message fades in, and its animation
 * is cleared when it is hidden. getWaitDialogTop returns half the screen height as a top position
 * for a wait dialog.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SplashScreen extends RelativeLayout{

   private Context mContext;
   private TextView mSplashscreenTitle;
   private TextView mSplashscreenType;
   private TextView mNetworkErrorMessage;
   private TextView mMemoryErrorMessage;
   
   public SplashScreen(Context context) 
   {
      super(context);
      mContext = context;
   }
   
   public SplashScreen(Context context, AttributeSet attrs) 
   {
      super(context, attrs);
      mContext = context;
   }
   
   public SplashScreen(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      mContext = context;
   }
   
   @Override
   protected void onFinishInflate()
   {
      mSplashscreenTitle = (TextView)this.findViewById(R.id.splashscreen_title);
      mSplashscreenType = (TextView)this.findViewById(R.id.splashscreen_type);
      mNetworkErrorMessage = (TextView)this.findViewById(R.id.splashscreen_error);
      mMemoryErrorMessage = (TextView)this.findViewById(R.id.splashscreen_memory_error);
      
      // The display height comes from the window manager instead of this view's own size, which is
      // still unmeasured during inflation.
      WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
      int height = wm.getDefaultDisplay().getHeight();
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSplashscreenTitle.getLayoutParams();
      // For example, a display 1920 px high gives a top margin of 1920 / 5 = 384 px; integer
      // division drops any remainder.
      lp.setMargins(0, height / 5, 0, 0);
      mSplashscreenTitle.setLayoutParams(lp);
      
      // The three typefaces are created from the app's assets each time this view is inflated, and
      // the two error messages share the regular face.
      Typeface roboto_bold_italic = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-BoldItalic.ttf");
      Typeface roboto_bold_condensed = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
      Typeface roboto_regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
      if (mSplashscreenTitle != null)
      {
         mSplashscreenTitle.setTypeface(roboto_bold_condensed);
      }
      if (mSplashscreenType != null)
      {
         mSplashscreenType.setTypeface(roboto_bold_italic);
      }
      if (mNetworkErrorMessage != null)
      {
         mNetworkErrorMessage.setTypeface(roboto_regular);
      }
      if (mMemoryErrorMessage != null)
      {
         mMemoryErrorMessage.setTypeface(roboto_regular);
      }      
   }
   
   public void hideMemoryErrorMessage()
   {
      // The null check lets a layout without this text call the method harmlessly, and the
      // visibility check skips a redundant update.
      if (mMemoryErrorMessage != null && 
          mMemoryErrorMessage.getVisibility() != GONE)
      {
         mMemoryErrorMessage.setVisibility(GONE);
      }
   }
   
   public void showMemoryErrorMessage()
   {
      if (mMemoryErrorMessage != null)
      {
         mMemoryErrorMessage.setVisibility(VISIBLE);
      }
   }
   
   public void hideNetworkErrorMessage()
   {
      if (mNetworkErrorMessage != null)
      {
         // A fade-in still running from showNetworkErrorMessage is stopped before the text is
         // hidden, so it can't keep drawing.
         mNetworkErrorMessage.clearAnimation();
         if (mNetworkErrorMessage.getVisibility() != GONE)
         {
            mNetworkErrorMessage.setVisibility(GONE);
         }
      }
   }
   
   public void showNetworkErrorMessage()
   {
      if (mNetworkErrorMessage != null)
      {
         mNetworkErrorMessage.setVisibility(VISIBLE);
         // The fade runs from transparent to opaque over 500 ms and starts again on every call, so
         // repeated calls replay it.
         AlphaAnimation inAnim = new AlphaAnimation(0.0f, 1.0f);
         inAnim.setDuration(500);
         mNetworkErrorMessage.startAnimation(inAnim);
      }
   }
   
   public int getWaitDialogTop()
   {
      WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
      int height = wm.getDefaultDisplay().getHeight();
      // For example, a display 1280 px high gives 640, and 1281 px also gives 640 because of
      // integer division.
      return height / 2;
   }
}
