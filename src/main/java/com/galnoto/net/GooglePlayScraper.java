/*
 * Schedules page and description fetches through a NetworkManager and pulls app details out of the
 * returned HTML with regular expressions. fetchGooglePlayPage wraps the grid cell and app id in an
 * AppItemAndPos, so GooglePlayPageItemsFetchListener can hand the raw page back to the viewer
 * listener along with its cell. fetchDescription either answers from an LRU cache or starts a task
 * whose DescriptionFetchListener extracts the description, which also caches it. Both viewer
 * listeners are set through setters and may be null, in which case the fetch listeners drop their
 * results. setShutdown, guarded by mShutdownLock, makes later fetch calls return without
 * scheduling anything.
 */
package com.galnoto.net;

import android.support.v4.util.LruCache;
import android.text.Html;

import com.galnoto.mappick.AppInfoView;
import com.galnoto.mappick.MapNavigationView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePlayScraper {
    private static final String TAG = "GooglePlayScraper";

    /**
     * onSuccess receives the whole page text; onError carries no detail.
     */
    public interface GooglePlayFetchListener {
        void onSuccess(String response);

        void onError();
    }

    /**
     * This is a non-static inner class, so it reads whichever page-items listener the scraper
     * holds when the callback runs, not the one set when the fetch started.
     */
    public class GooglePlayPageItemsFetchListener implements GooglePlayFetchListener {
        private AppItemAndPos mAppItemAndPos;

        public GooglePlayPageItemsFetchListener(AppItemAndPos app_item_and_pos) {
            super();
            mAppItemAndPos = app_item_and_pos;
        }

        @Override
        public void onSuccess(String response) {
            // A null page is reported as an error; otherwise the page goes on unparsed with its
            // row, column and app id.
            if (response == null) {
                if (mLivePageItemScrapeListenerInViewer != null) {
                    mLivePageItemScrapeListenerInViewer.onError();
                }
            } else {
                if (mLivePageItemScrapeListenerInViewer != null) {
                    mLivePageItemScrapeListenerInViewer
                            .onSuccess(mAppItemAndPos.cell_row, mAppItemAndPos.cell_col, mAppItemAndPos.app_id, response);
                }
            }
        }

        @Override
        public void onError() {
            if (mLivePageItemScrapeListenerInViewer != null) {
                mLivePageItemScrapeListenerInViewer.onError();
            }
        }
    }

    /**
     * Like the page listener, this reads the scraper's description listener at callback time.
     */
    public class DescriptionFetchListener implements GooglePlayFetchListener {
        private String mAppId;

        public DescriptionFetchListener(String app_id) {
            super();
            mAppId = app_id;
        }

        @Override
        public void onSuccess(String response) {
            if (response == null) {
                if (mDescriptionScrapeListenerInViewer != null) {
                    mDescriptionScrapeListenerInViewer.onError();
                }
            } else {
                if (mDescriptionScrapeListenerInViewer != null) {
                    // extractDescription also puts any match into mDescriptionCache, so a later
                    // fetchDescription for the same id skips the network.
                    String description = extractDescription(response, mAppId);
                    // An empty result means no description pattern matched, or the matched text
                    // was empty; both are reported as errors.
                    if (!description.isEmpty()) {
                        mDescriptionScrapeListenerInViewer.onSuccess(mAppId, description);
                    } else {
                        mDescriptionScrapeListenerInViewer.onError();
                    }
                }
            }
        }

        @Override
        public void onError() {
            if (mDescriptionScrapeListenerInViewer != null) {
                mDescriptionScrapeListenerInViewer.onError();
            }
        }
    }

    /**
     * Carries the grid cell along with the app id through the asynchronous fetch, so the reply can
     * be matched to its cell.
     */
    private class AppItemAndPos {
        public String app_id;
        public int cell_col;

        public int cell_row;

        public AppItemAndPos(int cell_row_, int cell_col_, String app_id_) {
            cell_row = cell_row_;
            cell_col = cell_col_;
            app_id = app_id_;
        }
    }

    private NetworkManager mNetworkManager;
    private MapNavigationView.LivePageItemsScrapeListenerInViewer mLivePageItemScrapeListenerInViewer;
    private AppInfoView.DescriptionScrapeListenerInViewer mDescriptionScrapeListenerInViewer;

    private LruCache<String, String> mDescriptionCache;

    /**
     * mIsShutdown is read and written only inside mShutdownLock.
     */
    private boolean mIsShutdown = false;
    private Object mShutdownLock = new Object();

    public GooglePlayScraper(NetworkManager networkManager) {
        super();
        mNetworkManager = networkManager;
        // cache size is counted in bytes of the description strings (256kb)
        mDescriptionCache = new LruCache<String, String>(1024 * 256)
        {
            @Override
            protected int sizeOf(String key, String value) {
                // The size is the encoded length in the platform default charset, so non-ASCII
                // text counts for more than its character count. Least recently used entries are
                // evicted once the total would exceed 262144.
                return value.getBytes().length;
            }
        };
    }

    public void setLivePageItemsScrapeListener(
            MapNavigationView.LivePageItemsScrapeListenerInViewer listener) {
        mLivePageItemScrapeListenerInViewer = listener;
    }

    public void setDescriptionScrapeListener(
            AppInfoView.DescriptionScrapeListenerInViewer listener) {
        mDescriptionScrapeListenerInViewer = listener;
    }

    public void cancelAllPendingFetch() {
        mNetworkManager.clearTasksInGooglePlayFetch();
    }

    /**
     * Only later fetch calls are affected; tasks already handed to the NetworkManager still run
     * and report.
     */
    public void setShutdown() {
        synchronized (mShutdownLock) {
            mIsShutdown = true;
        }
    }

    /**
     * Fetches the Google Play page of a given app id for the given cell.
     * 
     * @param cell_row
     * @param cell_col
     * @param app_id
     */
    public void fetchGooglePlayPage(int cell_row, int cell_col, String app_id) {
        // The lock covers only the flag check, not the scheduling that follows.
        synchronized (mShutdownLock) {
            if (mIsShutdown) {
                return;
            }
        }
        mNetworkManager.executeGooglePlayFetchTask(new GooglePlayFetchTask(app_id,
                new GooglePlayPageItemsFetchListener(new AppItemAndPos(cell_row, cell_col,
                        app_id))));
    }

    public void clearDescriptionFetches() {
        mNetworkManager.clearTasksInDescriptionFetch();
    }

    public void fetchDescription(String app_id) {
        synchronized (mShutdownLock) {
            if (mIsShutdown) {
                return;
            }
        }
        // A cached "" counts as a miss and is fetched again. A hit is reported synchronously on
        // the caller's thread, before this method returns.
        if (mDescriptionCache.get(app_id) != null && !"".equals(mDescriptionCache.get(app_id))) {
            mDescriptionScrapeListenerInViewer.onSuccess(app_id, mDescriptionCache.get(app_id));
        } else {
            // Pending description tasks are cleared first, so a new request replaces earlier ones
            // still queued.
            mNetworkManager.clearTasksInDescriptionFetch();
            mNetworkManager.executeDescriptionTask(new GooglePlayFetchTask(app_id,
                    new DescriptionFetchListener(app_id)));
        }
    }

    /**
     * Extracts useful information from Google Play pages.
     * <p>
     * Note: Problematic when Google Play's html format changes.
     * 
     * @param html_page
     * @param app_item
     */
    public void extractAppInfoItems(String html_page, NetworkVariables.AppItem app_item) {
        // Each extractor writes only its own field and leaves it unchanged when its pattern is
        // absent. The description is not stored on app_item; it only goes into the cache.
        extractThumbnailUrl(html_page, app_item);
        extractAppName(html_page, app_item);
        extractPrice(html_page, app_item);
        extractRating(html_page, app_item);
        extractRatingCount(html_page, app_item);
        extractDownloadsCountText(html_page, app_item);
        extractCategory(html_page, app_item);
        extractCreator(html_page, app_item);
        extractDescription(html_page, app_item.app_id);
    }

    /**
     * Like the other field extractors, this loops over the matches and keeps the first one whose
     * group converts without throwing. A throwing match is skipped by continue, and the break
     * after the try ends the loop. Html.fromHtml decodes entities, so "A &amp; B" becomes "A & B".
     */
    private void extractAppName(String html_page, NetworkVariables.AppItem app_item) {
        // extraction app name
        Pattern p = Pattern
                .compile("<div class=\"document-title\" itemprop=\"name\"> <div[^>]*>(.*?)</div> </div>");

        Matcher m = p.matcher(html_page);
        while (m.find()) {
            try {
                app_item.app_name = Html.fromHtml(new String(m.group(1))).toString();
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }

    private void extractPrice(String html_page, NetworkVariables.AppItem app_item) {
        // extraction price
        Pattern p = Pattern.compile("<meta content=\"([^\"]*)\" itemprop=\"price\">");
        Matcher m = p.matcher(html_page);

        while (m.find()) {
            try {
                app_item.price = new String(m.group(1));
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }

    private void extractRating(String html_page, NetworkVariables.AppItem app_item) {
        // extraction rating
        Pattern p = Pattern.compile("<div class=\"score\">([^<]*)</div>");
        Matcher m = p.matcher(html_page);

        while (m.find()) {
            try {
                // A score such as "4.3" parses. Text that parseFloat rejects, such as "4,3",
                // throws, and the next score div is tried.
                app_item.rating = Float.parseFloat(new String(m.group(1)));
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }

    private void extractRatingCount(String html_page, NetworkVariables.AppItem app_item) {
        // extraction rating count
        Pattern p = Pattern.compile("<meta content=\"([^\"]*)\" itemprop=\"ratingCount\">");
        Matcher m = p.matcher(html_page);

        while (m.find()) {
            try {
                // Commas are stripped first, so "1,234,567" becomes 1234567. A value beyond the
                // int range throws, and the next match is tried.
                app_item.rating_count = Integer.parseInt(new String(m.group(1)).replaceAll(",", ""));
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }

    private void extractDownloadsCountText(String html_page, NetworkVariables.AppItem app_item) {
        // extraction downloads count text
        Pattern p = Pattern.compile("<div class=\"content\" itemprop=\"numDownloads\">([^<]*)</div>");
        Matcher m = p.matcher(html_page);
        while (m.find()) {
            try {
                String download_text = new String(m.group(1));
                download_text = download_text.trim();
                // Takes the lower bound of a range: on "1,000 - 5,000", group 1 is "1,000", which
                // becomes 1000. Text with no space or dash gives no inner match, which leaves
                // install_count unchanged, but the outer loop still stops.
                Pattern p_inner = Pattern.compile("([\\d,]*)[\\s-]+([\\d,]*)");
                Matcher m_inner = p_inner.matcher(download_text);
                if (m_inner.find()) {
                    app_item.install_count = Integer.parseInt(new String(m_inner.group(1))
                            .replaceAll(",", ""));
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }

    }

    private void extractCategory(String html_page, NetworkVariables.AppItem app_item) {
        // extraction category
        Pattern p = Pattern.compile("<span itemprop=\"genre\">([^<]*)</span>");
        Matcher m = p.matcher(html_page);

        while (m.find()) {
            try {
                // Html.fromHtml turns entities in the genre, such as "&amp;", back into
                // characters.
                app_item.category = Html.fromHtml(new String(m.group(1))).toString();
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }

    private void extractCreator(String html_page, NetworkVariables.AppItem app_item) {
        // extraction creator
        Pattern p = Pattern
                .compile("<a class=\"document-subtitle primary\" href=\"[^\"]*\"> <span itemprop=\"name\"[^>]*>(.*?)</span> </a> <div class=\"document-subtitle\">");

        Matcher m = p.matcher(html_page);
        while (m.find()) {
            try {
                // The lazy group stops at the first "</span>" that the rest of the pattern allows,
                // and tags inside it are dropped by Html.fromHtml.
                app_item.creator = Html.fromHtml(new String(m.group(1))).toString();
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }

    /**
     * Tries five patterns in a fixed order, pairing the "id-app-orig-desc" or "app-orig-desc" div
     * with one of several following markers; the first pattern that finds a match wins. DOTALL
     * lets the lazy group span newlines, and \s+ requires whitespace between the closing div and
     * the next marker. Any match, even an empty one, is cached under app_id; with no match, the
     * method returns "" and caches nothing.
     */
    private String extractDescription(String html_page, String app_id) {
        // extraction app description
        String description = "";
        Pattern p = Pattern
                .compile("<div class=\"id-app-orig-desc\">(.*?)</div>\\s+<div class=\"id-app-translated-desc\"",
                        Pattern.DOTALL);
        Matcher m = p.matcher(html_page);
        if (m.find()) {
            description = new String(m.group(1));
            mDescriptionCache.put(app_id, description);
        } else {
            p = Pattern
                    .compile("<div class=\"id-app-orig-desc\">(.*?)</div>\\s+<div class=\"app-translated-desc\"",
                            Pattern.DOTALL);
            m = p.matcher(html_page);
            if (m.find()) {
                description = new String(m.group(1));
                mDescriptionCache.put(app_id, description);
            } else {
                p = Pattern
                        .compile("<div class=\"id-app-orig-desc\">(.*?)</div>\\s+<div class=\"show-more-end\">",
                                Pattern.DOTALL);
                m = p.matcher(html_page);
                if (m.find()) {
                    description = new String(m.group(1));
                    mDescriptionCache.put(app_id, description);
                } else {
                    p = Pattern.compile(
                            "<div class=\"app-orig-desc\">(.*?)</div>\\s+<div class=\"show-more-end\"",
                            Pattern.DOTALL);
                    m = p.matcher(html_page);
                    if (m.find()) {
                        description = new String(m.group(1));
                        mDescriptionCache.put(app_id, description);
                    } else {
                        p = Pattern
                                .compile("<div class=\"app-orig-desc\">(.*?)</div>\\s+<div class=\"app-translated-desc\"",
                                        Pattern.DOTALL);
                        m = p.matcher(html_page);
                        if (m.find()) {
                            description = new String(m.group(1));
                            mDescriptionCache.put(app_id, description);
                        }
                    }
                }
            }
        }
        return description;
    }

    private void extractContentRating(String html_page, NetworkVariables.AppItem app_item) {
        // extraction content rating
        Pattern p = Pattern
                .compile("<div class=\"content\" itemprop=\"contentRating\">([^<]+)</div>");
        Matcher m = p.matcher(html_page);
        if (m.find()) {
        }
    }

    private void extractThumbnailUrl(String html_page, NetworkVariables.AppItem app_item) {
        // extraction thumb-nail url
        Pattern p = Pattern
                .compile("<img class=\"cover-image\" src=\"([^\"]*)\" alt=\"[^\"]*\" aria-hidden=\"[^\"]*\" itemprop=\"image\">");
        Matcher m = p.matcher(html_page);
        while (m.find()) {
            try {
                app_item.icon_url = new String(m.group(1));
                if (app_item.icon_url.startsWith("https")) {
                    app_item.icon_url = app_item.icon_url.replaceFirst("https", "http");
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }
}
