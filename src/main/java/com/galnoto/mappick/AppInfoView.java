/*
 * Shows the details of one app in a panel: icon, name, developer, a five-star rating, rating and
 * install counts, category, price, a scraped HTML description, and a link that opens the app's
 * store page. onFinishInflate looks up the child views and fonts. setMainActivity must run before
 * any description loading, because it gets the scraper and registers the listener that delivers
 * descriptions. setupInfoView fills the fixed fields and records the shown app id, and
 * runResumeDescriptionLoadingIfAny later requests that id's description and starts a dot animation
 * on mHandler. mDescriptionReadyLock guards the ready, stop and running flags and the animation
 * counters used by both the listener callback and the handler ticks, while mAppIdBeingShownLock
 * guards the shown id.
 */
package com.galnoto.mappick;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnoto.net.GooglePlayScraper;
import com.galnoto.util.AppVariables;

import java.util.Formatter;
import java.util.Locale;

public class AppInfoView extends RelativeLayout {
    private static final String TAG = "AppInfoView";

    protected Context mContext;
    private MainActivity mMainActivity;
    private GooglePlayScraper mGooglePlayScraper;

    /**
     * Id of the app now displayed, read and written under mAppIdBeingShownLock; each arriving
     * description's id is compared with it. The empty start value keeps the resume runnable from
     * loading before any app is shown.
     */
    private String mAppIdBeingShown = new String();

    private Object mAppIdBeingShownLock = new Object();
    /**
     * Created with no looper argument, so posted runnables run on the thread that constructed this
     * view.
     */
    private Handler mHandler = new Handler();
    /**
     * Set false when a fetch starts and true when the matching description arrives; a true value
     * ends the animation chain at its next tick.
     */
    private boolean mDescriptionReady;
    private Object mDescriptionReadyLock = new Object();

    private int mLoadingAnimationIntervalInMs = 100;
    /**
     * Ticks per animation step: 500 / 100 = 5, so each dot count stays up for about 500 ms.
     */
    private int mLoadingAnimationCountInterval = 500/mLoadingAnimationIntervalInMs;
    private int mLoadingAnimationCount;
    private long mDescriptionLoadingStartTimeInMs;
    /**
     * After 30000 ms without a description, the animation shows a failure message and stops
     * ticking.
     */
    private long mDescriptionLoadingTimeoutInMs = 30000;
    /**
     * Set by stopDescriptionLoading and cleared by setupInfoView and the resume runnable; while it
     * is true, the next tick ends the chain.
     */
    private boolean mShouldStopLoading = false;
    /**
     * True while a tick chain is posted, so startDescriptionLoading does not post a second chain
     * beside it.
     */
    private boolean mDescriptionLoadingIsRunning = false;

    private AppVariables.AppType mAppType = AppVariables.AppType.UNDIFINED;

    private ImageView mInfoPaneAppIcon;
    private TextView mInfoPaneAppName;
    private TextView mInfoPaneBy;
    private TextView mInfoPaneDeveloper;
    private ImageView mInfoPaneHeart1;
    private ImageView mInfoPaneHeart2;
    private ImageView mInfoPaneHeart3;
    private ImageView mInfoPaneHeart4;
    private ImageView mInfoPaneHeart5;
    private TextView mInfoPaneRating;
    private TextView mInfoPaneRatingCount;
    private TextView mInfoPaneInstallCountHint;
    private TextView mInfoPaneInstallCount;
    private TextView mInfoPaneCategory;
    private TextView mInfoPanePrice;
    private TextView mInfoPaneDescriptionHint;
    private TextView mInfoPaneDescription;
    private ScrollView mInfoPaneDescriptionScrollWrapper;
    private TextView mInfoPaneMarketHint;
    private ImageView mInfoPaneMarketIcon;
    private TableRow mInfoPaneMarketTableRow;
    private TextView mInitMessage;

    private Drawable mStar;
    private Drawable mStarHalf;
    private Drawable mStarNo;

    public AppInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public AppInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AppInfoView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Must run before runResumeDescriptionLoadingIfAny, since startDescriptionLoading uses
     * mGooglePlayScraper; store-link clicks also do nothing while mMainActivity is null.
     */
    public void setMainActivity(MainActivity main_activity) {
        mMainActivity = main_activity;
        mGooglePlayScraper = mMainActivity.getGooglePlayScraper();
        mGooglePlayScraper.setDescriptionScrapeListener(new DescriptionScrapeListenerInViewer());
    }

    public void setAppType(AppVariables.AppType app_type) {
        mAppType = app_type;
    }

    /**
     * Runs once the layout's children are inflated. A lookup gives null when the layout lacks that
     * id, which is why later code checks most fields before use.
     */
    protected void onFinishInflate() {
        Resources resources = mContext.getResources();
        mStar = resources.getDrawable(R.drawable.rate_star_med_on);
        mStarHalf = resources.getDrawable(R.drawable.rate_star_med_half);
        mStarNo = resources.getDrawable(R.drawable.rate_star_med_off);

        mInfoPaneAppIcon = (ImageView)findViewById(R.id.info_pane_app_icon);
        mInfoPaneAppName = (TextView)findViewById(R.id.info_pane_app_name);
        mInfoPaneBy = (TextView)findViewById(R.id.info_pane_by);
        mInfoPaneDeveloper = (TextView)findViewById(R.id.info_pane_developer);
        mInfoPaneHeart1 = (ImageView)findViewById(R.id.info_pane_heart1);
        mInfoPaneHeart2 = (ImageView)findViewById(R.id.info_pane_heart2);
        mInfoPaneHeart3 = (ImageView)findViewById(R.id.info_pane_heart3);
        mInfoPaneHeart4 = (ImageView)findViewById(R.id.info_pane_heart4);
        mInfoPaneHeart5 = (ImageView)findViewById(R.id.info_pane_heart5);
        mInfoPaneRating = (TextView)findViewById(R.id.info_pane_rating);
        mInfoPaneRatingCount = (TextView)findViewById(R.id.info_pane_rating_count);
        mInfoPaneInstallCountHint = (TextView)findViewById(R.id.info_pane_install_count_hint);
        mInfoPaneInstallCount = (TextView)findViewById(R.id.info_pane_install_count);
        mInfoPaneCategory = (TextView)findViewById(R.id.info_pane_category);
        mInfoPanePrice = (TextView)findViewById(R.id.info_pane_price);
        mInfoPaneDescriptionHint = (TextView)findViewById(R.id.info_pane_description_hint);
        mInfoPaneDescription = (TextView)findViewById(R.id.info_pane_description);
        mInfoPaneDescriptionScrollWrapper = (ScrollView)findViewById(R.id.info_pane_description_scroll_wrapper);
        mInfoPaneMarketHint = (TextView)findViewById(R.id.info_pane_market_hint);
        mInfoPaneMarketIcon = (ImageView)findViewById(R.id.info_pane_market_icon);
        mInfoPaneMarketTableRow = (TableRow)findViewById(R.id.MarketTableTow);
        mInitMessage = (TextView)findViewById(R.id.appinfo_pane_init_message);

        Typeface roboto_regular = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Regular.ttf");
        Typeface roboto_bold_condensed = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-BoldCondensed.ttf");
        Typeface roboto_thin = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Thin.ttf");
        Typeface roboto_light = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Light.ttf");
        Typeface roboto_medium = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Medium.ttf");

        if (mInfoPaneAppName != null)
            mInfoPaneAppName.setTypeface(roboto_bold_condensed);

        if (mInfoPaneBy != null)
            mInfoPaneBy.setTypeface(roboto_light);

        if (mInfoPaneDeveloper != null)
            mInfoPaneDeveloper.setTypeface(roboto_regular);

        if (mInfoPaneRating != null)
            mInfoPaneRating.setTypeface(roboto_light);

        if (mInfoPaneRatingCount != null)
            mInfoPaneRatingCount.setTypeface(roboto_thin);

        if (mInfoPaneInstallCountHint != null)
            mInfoPaneInstallCountHint.setTypeface(roboto_medium);

        if (mInfoPaneInstallCount != null)
            mInfoPaneInstallCount.setTypeface(roboto_light);

        if (mInfoPaneDescriptionHint != null)
            mInfoPaneDescriptionHint.setTypeface(roboto_bold_condensed);

        if (mInfoPaneCategory != null)
            mInfoPaneCategory.setTypeface(roboto_regular);

        if (mInfoPanePrice != null)
            mInfoPanePrice.setTypeface(roboto_regular);

        if (mInfoPaneMarketHint != null)
            mInfoPaneMarketHint.setTypeface(roboto_bold_condensed);

        if (mInitMessage != null)
            mInitMessage.setTypeface(roboto_bold_condensed);
    }

    /**
     * Fills the panel for one app on the calling thread and records app_id as the shown app. It
     * does not fetch the description itself; it clears the old text and the stop flag so a later
     * resume can load it.
     */
    public void setupInfoView(String app_id, Bitmap icon, String app_name,
            String developer_name, float rating, int rating_count,
            int install_count, String category, String price) {
        if (mInitMessage != null && mInitMessage.getVisibility() != View.GONE)
            mInitMessage.setVisibility(View.GONE);

        synchronized (mAppIdBeingShownLock) {
            mAppIdBeingShown = app_id;
        }

        // A new listener per call binds the store link to this app_id and replaces the previous
        // one on all three clickable views.
        mMarketClickListener = new MarketClickListener(app_id);

        if (mInfoPaneMarketIcon != null)
            mInfoPaneMarketIcon.setOnClickListener(mMarketClickListener);

        if (mInfoPaneMarketHint != null)
            mInfoPaneMarketHint.setOnClickListener(mMarketClickListener);

        if (mInfoPaneMarketTableRow != null)
            mInfoPaneMarketTableRow.setOnClickListener(mMarketClickListener);

        if (mInfoPaneAppIcon != null)
            mInfoPaneAppIcon.setImageBitmap(icon);

        if (mInfoPaneAppName != null)
            mInfoPaneAppName.setText(app_name);

        if (mInfoPaneDeveloper != null)
            mInfoPaneDeveloper.setText(developer_name);

        // Stars are drawn only when all five views exist. All start empty; star 1 fills for any
        // rating above 0, star n fills for rating >= n, and the next star is half when the rating
        // reaches its .5 mark. Example: 3.7 gives three full stars, a half fourth and an empty
        // fifth; 1.6 gives one full and one half; 0.4 still gives one full star.
        if (mInfoPaneHeart1 != null && mInfoPaneHeart2 != null &&
                mInfoPaneHeart3 != null && mInfoPaneHeart4 != null &&
                mInfoPaneHeart5 != null) {
            mInfoPaneHeart1.setImageDrawable(mStarNo);
            mInfoPaneHeart2.setImageDrawable(mStarNo);
            mInfoPaneHeart3.setImageDrawable(mStarNo);
            mInfoPaneHeart4.setImageDrawable(mStarNo);
            mInfoPaneHeart5.setImageDrawable(mStarNo);
            if (rating > 0)
                mInfoPaneHeart1.setImageDrawable(mStar);

            if (rating >= 2) {
                mInfoPaneHeart2.setImageDrawable(mStar);
                if (rating >= 3) {
                    mInfoPaneHeart3.setImageDrawable(mStar);
                    if (rating >= 4) {
                        mInfoPaneHeart4.setImageDrawable(mStar);
                        if (rating >= 5) {
                            mInfoPaneHeart5.setImageDrawable(mStar);
                        } else if (rating >= 4.5) {
                            mInfoPaneHeart5.setImageDrawable(mStarHalf);
                        }
                    } else if (rating >= 3.5) {
                        mInfoPaneHeart4.setImageDrawable(mStarHalf);
                    }
                } else if (rating >= 2.5) {
                    mInfoPaneHeart3.setImageDrawable(mStarHalf);
                }
            } else if (rating >= 1.5) {
                mInfoPaneHeart2.setImageDrawable(mStarHalf);
            }
        }

        if (mInfoPaneRating != null)
            mInfoPaneRating.setText(Float.toString(rating));

        if (mInfoPaneRatingCount != null) {
            Formatter formatter = new Formatter();
            // %,d groups digits by the default locale, so 12345 shows as "(12,345)" under an
            // English locale.
            formatter.format("%,d", rating_count);
            mInfoPaneRatingCount.setText("(" + formatter.toString() + ")");
        }

        if(mInfoPaneInstallCount != null) {
            Formatter formatter = new Formatter();
            formatter.format("%,d", install_count);
            // For example, 5000 becomes "5,000+".
            mInfoPaneInstallCount.setText(formatter.toString() + "+");
        }

        if(mInfoPaneCategory != null) {
            // The category is shown only for games with a non-empty category, upper-cased with the
            // English locale so the result does not depend on device language; otherwise it is
            // removed from the layout.
            if (mAppType == AppVariables.AppType.GAME && category != null &&
                    !category.equals("")) {
                mInfoPaneCategory.setVisibility(View.VISIBLE);
                mInfoPaneCategory.setText(category.toUpperCase(Locale.ENGLISH));
            } else {
                mInfoPaneCategory.setVisibility(View.GONE);
            }
        }

        if(mInfoPanePrice != null) {
            String price_string = price.trim();
            // Exactly "0" after trimming displays as "Free"; any other text is shown as given.
            if (price_string.equals("0"))
                price_string = "Free";
            mInfoPanePrice.setText(price_string);
        }

        synchronized (mDescriptionReadyLock) {
            mShouldStopLoading = false;
        }
        mInfoPaneDescription.setText("");
    }

    /**
     * Registered with the scraper in setMainActivity. onSuccess changes only flags under the locks
     * and posts the text update to mHandler.
     */
    public class DescriptionScrapeListenerInViewer {
        public void onSuccess(String app_id, String description) {
            // Ignore descriptions for apps that are no longer shown
            synchronized (mAppIdBeingShownLock) {
                // A description for an app that is no longer shown is dropped, so a slow fetch
                // cannot overwrite the current app.
                if (!app_id.equals(mAppIdBeingShown)) {
                    return;
                }
            }

            synchronized (mDescriptionReadyLock) {
                // Setting the flag makes the animation chain stop at its next tick instead of
                // overwriting the description.
                mDescriptionReady = true;
            }
            mHandler.post(new ShowDescription(description));
        }

        /**
         * Nothing is done here, so after a failed fetch the animation keeps running until the
         * timeout message.
         */
        public void onError() {
        }
    }

    private class ShowDescription implements Runnable{
        private String mDescription;
        public ShowDescription(String description) {
            mDescription = description;
        }

        /**
         * Renders the description as HTML and scrolls back to the top, so the new text is not
         * shown partway down.
         */
        public void run() {
            if (mInfoPaneDescription != null) {
                mInfoPaneDescription.setText(
                    Html.fromHtml(mDescription));
                if (mInfoPaneDescriptionScrollWrapper != null)
                    mInfoPaneDescriptionScrollWrapper.scrollTo(0, 0);
            }
        }
    }

    private void startDescriptionLoading(String app_id) {
        // The ready flag is cleared before fetching, so a result delivered during fetchDescription
        // itself still counts and no animation starts.
        synchronized (mDescriptionReadyLock) {
            mDescriptionReady = false;
        }
        mGooglePlayScraper.fetchDescription(app_id);

        synchronized (mDescriptionReadyLock) {
            if (!mDescriptionReady && mInfoPaneDescription != null) {
                if (mInfoPaneDescriptionScrollWrapper != null)
                    mInfoPaneDescriptionScrollWrapper.scrollTo(0, 0);
                // The count and start time are reset so the dot cycle and the 30 s timeout begin
                // from this request.
                mLoadingAnimationCount = 0;
                mDescriptionLoadingStartTimeInMs = System.currentTimeMillis();
                // A chain still ticking takes the reset count and time; a second one is not started.
                if (!mDescriptionLoadingIsRunning) {
                    mDescriptionLoadingIsRunning = true;
                    runAnimateDescriptionLoading();
                }
            }
        }
    }

    /**
     * Only sets a flag: the animation ends on its next tick, and this method does not cancel the
     * fetch.
     */
    public void stopDescriptionLoading() {
        synchronized (mDescriptionReadyLock) {
            mShouldStopLoading = true;
        }
    }

    public void runResumeDescriptionLoadingIfAny() {
        // Posted rather than run directly, so the reload runs on mHandler's thread after any
        // messages already queued.
        mHandler.post(resumeDescriptionLoadingIfAny);
    }

    private Runnable resumeDescriptionLoadingIfAny = new Runnable() {
        public void run() {
            synchronized (mDescriptionReadyLock) {
                mShouldStopLoading = false;
            }

            synchronized (mAppIdBeingShownLock) {
                // Skips loading when no app has been shown yet.
                if (mAppIdBeingShown != null && !mAppIdBeingShown.equals("")) {
                    startDescriptionLoading(mAppIdBeingShown);
                }
            }
        }
    };

    // Animates "Loading." / "Loading.." / "Loading..." until the description arrives or times out
    private void runAnimateDescriptionLoading() {
        // Each tick schedules the next one 100 ms later and does its work under
        // mDescriptionReadyLock. The first tick only counts, and the second sets "Loading.". With
        // 5-tick steps, count 5 shows "Loading..", 10 shows "Loading...", and 15 shows "Loading."
        // and resets to 1. That makes a dot cycle of 14 ticks, about 1.4 s.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                synchronized (mDescriptionReadyLock) {
                    if (!mDescriptionReady && !mShouldStopLoading) {
                        if (mLoadingAnimationCount < 1) {
                            mLoadingAnimationCount++;
                        } else {
                            if (mLoadingAnimationCount == 1) {
                                mInfoPaneDescription.setText("Loading.");
                            }
                            // Measured from the start time set in startDescriptionLoading and
                            // checked on every tick after the first; on expiry the chain ends with
                            // a failure message.
                            if((System.currentTimeMillis() -
                                    mDescriptionLoadingStartTimeInMs) >
                                    mDescriptionLoadingTimeoutInMs) {
                                mInfoPaneDescription.setText("(>_<)  Can't find description");
                                mDescriptionLoadingIsRunning = false;
                                return ;
                            }
                            mLoadingAnimationCount++;
                            if (mLoadingAnimationCount ==
                                    3 * mLoadingAnimationCountInterval) {
                                mInfoPaneDescription.setText("Loading.");
                                mLoadingAnimationCount = 1;
                            } else if (mLoadingAnimationCount == 2 *
                                    mLoadingAnimationCountInterval) {
                                mInfoPaneDescription.setText("Loading...");
                            } else if (mLoadingAnimationCount ==
                                    mLoadingAnimationCountInterval) {
                                mInfoPaneDescription.setText("Loading..");
                            }
                        }
                        runAnimateDescriptionLoading();
                    } else {
                        // Ready or stopped: clears the running flag so the next
                        // startDescriptionLoading can post a new chain.
                        mDescriptionLoadingIsRunning = false;
                    }
                }
            }
        }, mLoadingAnimationIntervalInMs);
    }

    private MarketClickListener mMarketClickListener;
    /**
     * Opens the app's store page through a market: URI. If no activity handles that URI, it falls
     * back to the web store URL, and the activity is flagged before each start attempt.
     */
    private class MarketClickListener implements OnClickListener{

        private String mAppId;

        public MarketClickListener(String app_id) {
            mAppId = app_id;
        }

        public void onClick(View v) {
            if (mMainActivity != null) {
                try {
                    mMainActivity.setIsClickAwayToGooglePlay(true);
                    mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + mAppId)));
                } catch (ActivityNotFoundException anfe) {
                    mMainActivity.setIsClickAwayToGooglePlay(true);
                    mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" +
                        mAppId)));
                }
            }
        }
    }

    /**
     * INVISIBLE keeps each child's layout space; only direct children are changed.
     */
    public void hideAllInfo() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View wrapee = getChildAt(i);
            wrapee.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes every direct child visible, including any that were set GONE earlier.
     */
    public void showAllInfo() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View wrapee = getChildAt(i);
            wrapee.setVisibility(View.VISIBLE);
        }
    }
}
