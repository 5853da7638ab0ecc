/*
 * Adds a button that shares a fixed promotional post to Facebook. A click first tries the native
 * share dialog, hands it to the main activity and at once sends a server notice tagged "fr=fbapp".
 * If that dialog can't be presented, it opens a Facebook session (login UI allowed) and shows a
 * web feed dialog with the same fields; a server notice tagged "fr=dialog" is sent only when the
 * result carries a post id. setMainActivity must be called before any click, because both paths
 * use that activity and the map loader it supplies.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.galnoto.net.MapLoader;
import com.galnoto.net.PinSharer;
import com.galnoto.util.AppVariables;

public class ShareFacebook extends RelativeLayout
{
   private static final String TAG = "ShareFacebook";

   /**
    * These six values fill both the share dialog builder and the feed dialog bundle, so a change
    * here alters the post on both paths.
    */
   private static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
   private static final String MARKET_APPLINK = "http://play.google.com/store/apps/details?id=com.galnoto.mappick";
   private static final String APP_NAME = "MapPicks: Game Apps Discovery";
   private static final String CAPTION = "Wow!";
   private static final String DESCRIPTION = "Exploring and discovering game apps.";
   private static final String PICTURE_LINK = "http://pictures.example/statics/fvr/dga_500.jpg";

   protected Context  mContext;
   private ImageButton mShareFacebookButton;
   private MainActivity mMainActivity;
   private MapLoader mMapLoader;
   /**
    * Every server notice includes this value, and it stays UNDIFINED until setAppType is called.
    */
   private AppVariables.AppType mAppType = AppVariables.AppType.UNDIFINED;
   /**
    * Every server notice includes this value, and it stays empty until setUserId is called.
    */
   private String mUserId = "";
   
   public ShareFacebook(Context context) 
   {
      this(context, null);
   }
   
   public ShareFacebook(Context context, AttributeSet attrs) 
   {
      this(context, attrs, 0);
   }
   
   public ShareFacebook(Context context, AttributeSet attrs, 
                           int defStyle)
   {
      super(context, attrs, defStyle);
      mContext = context;
   }
   
   /**
    * Visibility is read first so an already hidden view gets no redundant setVisibility call;
    * reshowSelf does the same for VISIBLE.
    */
   public void hideSelf()
   {
      if (this.getVisibility() != GONE)
      {
         this.setVisibility(GONE);
      }
   }
   
   public void reshowSelf()
   {
      if (this.getVisibility() != VISIBLE)
      {
         this.setVisibility(VISIBLE);
      }
   }
   
   @Override
   protected void onFinishInflate()
   {
      // The cast and the listener call assume the inflated layout holds an ImageButton with this
      // id; without one this throws during inflation.
      mShareFacebookButton = (ImageButton)this.findViewById(R.id.share_facebook_button);
      mShareFacebookButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            buildAndShareToFacebook();
         }
      });  
   }
   
   public void setMainActivity(MainActivity main_activity)
   {
      mMainActivity = main_activity;
      // The map loader is read from the activity here, and both server notices need it for the map
      // composite version, so this call must come before the first click.
      mMapLoader = mMainActivity.getMapLoader();
   }
   
   public void setAppType(AppVariables.AppType app_type)
   {
      mAppType = app_type;
   }
   
   public void setUserId(String user_id)
   {
      mUserId = user_id;
   }
   
   private void buildAndShareToFacebook()
   {
      try
      {
         // This checks whether the native Facebook share dialog can be shown on this device; when
         // it can't, the else branch falls back to the web feed dialog.
         if (FacebookDialog.canPresentShareDialog(mContext, 
                                       FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
         {
            // The flag is set on the activity before the dialog is handed over for display.
            mMainActivity.setIsClickAwayToSocialSharing(true);
            FacebookDialog.ShareDialogBuilder shareDialogBuilder =
               new FacebookDialog.ShareDialogBuilder(mMainActivity);
            shareDialogBuilder.setCaption(CAPTION);
            shareDialogBuilder.setDescription(DESCRIPTION);
            shareDialogBuilder.setLink(MARKET_APPLINK);
            shareDialogBuilder.setName(APP_NAME);
            shareDialogBuilder.setPicture(PICTURE_LINK);
            FacebookDialog shareDialog = shareDialogBuilder.build();
            mMainActivity.shareToFacebook(shareDialog);
            // The notice goes out right after shareToFacebook returns; this method waits for no
            // result from the dialog.
            PinSharer.sendFacebookPostNoticeToServer(
                           mAppType, mUserId, mMapLoader.getMapCompositeVersion(), 
                           "fr=fbapp", mMainActivity.getNetworkManager());
         }
         else // Fallback: publish the post using the Feed Dialog
         {   
            // Passing true lets the login UI appear. The callback runs on each session state
            // change, and only the change to OPENED builds the feed dialog, so a later change
            // while open, such as a token refresh, shows no second one.
            Session.openActiveSession(mMainActivity, true, new Session.StatusCallback()
            {
               @Override
               public void call(Session session, SessionState state, Exception exception) 
               {
                  // Other states, such as a failed or closed session, reach this callback too and
                  // are ignored.
                  if (state == SessionState.OPENED) 
                  {
                     Bundle params = new Bundle();
                     // The keys match those the feed dialog builder reads, and the values are the
                     // same constants the native path uses.
                     params.putString("app_id", FACEBOOK_APPID);
                     params.putString("link", MARKET_APPLINK);
                     params.putString("name", APP_NAME);
                     params.putString("caption", CAPTION);
                     params.putString("description", DESCRIPTION);
                     params.putString("picture", PICTURE_LINK);
                     WebDialog feedDialog =
                        (new WebDialog.FeedDialogBuilder(mMainActivity, session, params))
                                       .setOnCompleteListener(new WebDialog.OnCompleteListener()
                        {
                           @Override
                           public void onComplete(Bundle values, FacebookException error) 
                           {
                              if (error == null) 
                              {
                                 // A post id means the story was posted.
                                 final String post_id = values.getString("post_id");
                                 // No error and no post id is the case where the dialog closed
                                 // through its own Cancel button, so it counts as a failure.
                                 if (post_id != null) 
                                 {
                                    onFacebookPostSucceed();
                                 } 
                                 else // User clicked the Cancel button
                                 {
                                    onFacebookPostError();
                                 }
                              } 
                              else if (error instanceof FacebookOperationCanceledException) 
                              {
                                 // User clicked the "x" button
                                 onFacebookPostError();
                              } 
                              else 
                              {
                                 // Generic, ex: network error
                                 onFacebookPostError();
                              }
                           }
                        }).build();
                     // show runs inside the session callback, so the feed dialog appears only
                     // after the session has opened.
                     feedDialog.show();
                  }
               }
            });
         }
      }
      catch (Exception exception)
      {
         // Exceptions thrown while a dialog is built or handed over are only printed, so the click
         // then has no visible effect.
         exception.printStackTrace();
      }
   }
   
   /**
    * Called only from the feed dialog when a post id comes back; the "fr=dialog" tag lets the
    * server tell this notice from the native path's "fr=fbapp".
    */
   public void onFacebookPostSucceed()
   {
      PinSharer.sendFacebookPostNoticeToServer(
                 mAppType, mUserId, mMapLoader.getMapCompositeVersion(), 
                 "fr=dialog", mMainActivity.getNetworkManager());
   }
   
   /**
    * Cancel, the close button and generic errors from the feed dialog all end here, and the empty
    * body leaves no effect.
    */
   public void onFacebookPostError()
   {
      
   }
}
