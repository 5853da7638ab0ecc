/*
 * Splash layout promoting a game discovery app. Once inflated, it sets Roboto fonts from assets on
 * its four texts and wires a button that opens the app's store listing. A click first tries a
 * market: URI and, if no activity handles that, the web address of the same listing. Any other
 * failure is printed and ignored.
 */
package com.galnoto.mappick;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SplashScreenYttroNow extends RelativeLayout
{
   private Context mContext;
   private TextView mSplashscreenYttroNowTitle;
   private TextView mSplashscreenYttroNowSubTitle;
   private TextView mSplashscreenYttroNowDownload;
   private TextView mSplashscreenYttroNowMission;
   

   public SplashScreenYttroNow(Context context) 
   {
      super(context);
      mContext = context;
   }
   
   public SplashScreenYttroNow(Context context, AttributeSet attrs) 
   {
      super(context, attrs);
      mContext = context;
   }
   
   public SplashScreenYttroNow(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      mContext = context;
   }
   
   @Override
   protected void onFinishInflate()
   {
      mSplashscreenYttroNowTitle = (TextView)this.findViewById(R.id.splashscreen_yttro_now_title);
      mSplashscreenYttroNowSubTitle = (TextView)this.findViewById(R.id.splashscreen_yttro_now_subtitle);
      mSplashscreenYttroNowDownload = (TextView)this.findViewById(R.id.splashscreen_yttro_now_download);
      mSplashscreenYttroNowMission = (TextView)this.findViewById(R.id.splashscreen_yttro_now_mission);
      
      // Get fonts
      Typeface bold_italic = 
         Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-BoldItalic.ttf");
      Typeface bold_condensed = 
         Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
      Typeface regular = 
         Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
      // The face loaded here is Roboto Thin, and it is used for the title, download and mission
      // texts; only the subtitle gets bold condensed.
      Typeface ultra_light = 
         Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Thin.ttf");
      
      if (mSplashscreenYttroNowTitle != null)
      {
         mSplashscreenYttroNowTitle.setTypeface(ultra_light);
      }
      if (mSplashscreenYttroNowSubTitle != null)
      {
         mSplashscreenYttroNowSubTitle.setTypeface(bold_condensed);
      }
      if (mSplashscreenYttroNowDownload != null)
      {
         mSplashscreenYttroNowDownload.setTypeface(ultra_light);
      }
      if (mSplashscreenYttroNowMission != null)
      {
         mSplashscreenYttroNowMission.setTypeface(ultra_light);
      }
      
      // Unlike the texts, this button isn't null-checked, so the layout must contain it or
      // inflation throws.
      ImageButton googleplayButton = (ImageButton)this.findViewById(R.id.googleplaybutton);
      googleplayButton.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            onGooglePlayClick();
         }
      });
   }

   private void onGooglePlayClick()
   {
      // Both the market: URI and the web fallback append this same package id.
      String yttro_app_id = "com.yttromobile.gamediscovery";
      try
      {
         // When no installed activity handles the market: scheme, startActivity throws
         // ActivityNotFoundException and control moves to the web fallback.
         mContext.startActivity(new Intent(
                                       Intent.ACTION_VIEW, 
                                       Uri.parse("market://details?id=" + yttro_app_id)));
      }
      catch (android.content.ActivityNotFoundException exception)
      {
         try 
         {
            // The same listing is opened as an http page, which a browser can handle.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, 
                     Uri.parse("http://play.google.com/store/apps/details?id=" + yttro_app_id)));
         }
         catch (Exception e1)
         {
            e1.printStackTrace();
            // Nothing we can do
         }
      }
      catch (Exception e2)
      {
         // Any other exception from the first attempt skips the web fallback entirely.
         e2.printStackTrace();
         // Nothing we can do
      }
         
   }
}
