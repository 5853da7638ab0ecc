/*
 * Two-page tutorial overlay whose changePage advances a page counter each time it is called. The
 * first call shows explore instructions with a four-direction arrow above the text. The second
 * removes the arrow, shows a follow message, changes the prompt to "Tap to dismiss" and returns
 * true. Later calls hide the view and return true. Fonts for the three texts are set once
 * inflation finishes.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Tutorial extends RelativeLayout {

   private Context mContext;
   private TextView mTutorialScreenTitle;
   private TextView mTutorialScreenMessage;
   private TextView mTutorialScreenTapContinue;
   /**
    * Runs 0, 1, 2 and stops at 2, so every call after the second takes the dismiss branch.
    */
   private int mPageNumber = 0;
   private Drawable mFourDirectionArrow;
   
   public Tutorial(Context context) 
   {
      super(context);
      mContext = context;
   }
   
   public Tutorial(Context context, AttributeSet attrs) 
   {
      super(context, attrs);
      mContext = context;
   }
   
   public Tutorial(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      mContext = context;
   }
   
   @Override
   protected void onFinishInflate()
   {
      // The arrow drawable is loaded once here and reused when the first page change places it
      // above the message.
      mFourDirectionArrow = mContext.getResources().getDrawable(R.drawable.four_direction_arrow);
      mTutorialScreenTitle = (TextView)this.findViewById(R.id.tutorial_page_title);
      mTutorialScreenMessage = (TextView)this.findViewById(R.id.tutorial_page_message);
      mTutorialScreenTapContinue = (TextView)this.findViewById(R.id.tutorial_page_click_continue);
      
      Typeface roboto_black = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Black.ttf");
      Typeface roboto_condensed = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Condensed.ttf");
      Typeface roboto_condensed_italic = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-CondensedItalic.ttf");
      if (mTutorialScreenTitle != null)
      {
         mTutorialScreenTitle.setTypeface(roboto_black);
      }
      if (mTutorialScreenMessage != null)
      {
         mTutorialScreenMessage.setTypeface(roboto_condensed);
      }
      if (mTutorialScreenTapContinue != null)
      {
         mTutorialScreenTapContinue.setTypeface(roboto_condensed_italic);
      }
   }
   
   public boolean changePage()
   {
      boolean tutorial_done = false;
      if (mPageNumber == 0)
      {
         // The arrow goes on top at its intrinsic size, and the nulls leave the other three sides
         // empty.
         mTutorialScreenMessage.setCompoundDrawablesWithIntrinsicBounds(null, mFourDirectionArrow, null, null);
         mTutorialScreenMessage.setText("In EXPLORE:\nSlide to see trend in each direction\nRelease to scroll\nClick app icon for details");
         mPageNumber++;
      }
      else if (mPageNumber == 1)
      {
         // Passing null on all four sides removes the arrow set on the first page.
         mTutorialScreenMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
         mTutorialScreenMessage.setText(
                  "Please follow us at\ntwitter.com/ExampleApp\nfacebook.com/ExampleApp\n\n\nHappy app hunting!");
         mTutorialScreenTapContinue.setText("Tap to dismiss");
         mPageNumber++;
         // True is returned here already, while the last page is still showing, so a caller gets
         // true on both the second and the third call.
         tutorial_done = true;
      }
      else if (mPageNumber == 2) // Dismiss
      {
         tutorial_done = true;
         // mPageNumber isn't reset, so any later call repeats this branch and the view stays
         // hidden.
         this.setVisibility(GONE);
      }
      return tutorial_done;
   }
}
