/*
 * Exercises the explore, app-info and share screens of a loaded MainActivity against the local
 * server. Each test starts after setUp has configured the device, started the server, launched the
 * activity and waited for the load. Most tests then tap the map, which switches to the NAVI tab
 * and fills MapNavigationView with CellViewIcon children. The helpers find those cells by grid row
 * and column and read views by id. Every wait goes through AppHarness, so the main looper and
 * scroll animations keep moving.
 */
package com.galnoto.mappick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.widget.WebDialog;

import android.view.MotionEvent;
import android.view.View;

import com.galnoto.net.NetworkVariables;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExploreAndAppInfoTest {
    private final AppHarness harness = new AppHarness();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.setUpDevice(AppHarness.DEVICE_MEMORY_CLASS);
        harness.startStandIn();
        // This assertion only catches a timeout; a load that ends on an error screen also passes
        // here.
        activity = harness.launch().get();
        assertTrue(AppHarness.waitForLoad(activity));
    }

    @After
    public void tearDown() {
        harness.stopStandIn();
    }

    /**
     * Collects only the CellViewIcon children, in child order, and skips any other view the
     * navigation pane holds.
     */
    static List<CellViewIcon> cells(MainActivity activity) {
        MapNavigationView nav = (MapNavigationView) activity.findViewById(R.id.map_navigation_pane_content);
        List<CellViewIcon> list = new ArrayList<CellViewIcon>();
        for (int i = 0; i < nav.getChildCount(); i++)
            if (nav.getChildAt(i) instanceof CellViewIcon)
                list.add((CellViewIcon) nav.getChildAt(i));
        return list;
    }

    private CustomizeTabHost tabHost() {
        return (CustomizeTabHost) activity.findViewById(R.id.tabhost_customize_view);
    }

    private MapNavigationView navigation() {
        return (MapNavigationView) activity.findViewById(R.id.map_navigation_pane_content);
    }

    /**
     * A linear search by grid position; null means no view was made for that cell.
     */
    private CellViewIcon cell(int row, int col) {
        for (CellViewIcon c : cells(activity))
            if (c.getCellRow() == row && c.getCellCol() == col)
                return c;
        return null;
    }

    /** Taps the map at a point of the view and waits for the explore tab's cells. */
    private void tapMap(float x, float y) {
        View map = activity.findViewById(R.id.mapimage_view_wrapper);
        AppHarness.touch(map, MotionEvent.ACTION_DOWN, x, y);
        AppHarness.touch(map, MotionEvent.ACTION_UP, x, y);
        // A down and an up at the same point with no move between them make a tap. The wait for
        // more than ten cells shows the explore pane has been filled.
        assertTrue(AppHarness.waitFor(() -> cells(activity).size() > 10));
    }

    @Test
    public void mapTapOpensExploreOnTheTappedCellsWithIconsAndNames() {
        // a cell above the screen whose icon url came empty needs no view
        activity.getMapLoader().getAppArray().getAppItem(3, 5).icon_url = new String();
        tapMap(200, 200);
        assertEquals("NAVI", tabHost().getCurrentTabTag());
        MapNavigationView nav = navigation();
        NetworkVariables.AppArray apps = activity.getMapLoader().getAppArray();
        // 200 of a 422 px map of 15 rows is row 7.1, less half a screen of 5: the screen starts at 4
        int top = (int) (200f / 422 * 15 - nav.getNumScreenCellRows() / 2f);
        // Every non-empty cell in the screen's rows and columns must have a view whose text is the
        // app's name and which has an icon.
        for (int r = top; r < top + nav.getNumScreenCellRows(); r++)
            for (int c = top; c < top + nav.getNumScreenCellCols(); c++) {
                if (apps.getAppItem(r, c) == null)
                    continue;
                CellViewIcon icon = cell(r, c);
                assertNotNull(r + "," + c, icon);
                assertEquals(apps.getAppItem(r, c).app_name, icon.getText().toString());
                assertNotNull(icon.getIcon());
            }
        // Icons came over HTTP from the server, and no toast means nothing reported a slow
        // network.
        assertTrue(harness.countRequests("/icons/") > 0);
        assertTrue(ShadowToast.shownToastCount() == 0);
        assertNull(cell(3, 5));
        // Waits until the pane reports its view and preview cells ready for row and column top.
        assertTrue(AppHarness.waitFor(() -> nav.viewAndPreviewCellsReady(top, top)));
    }

    @Test
    public void iconsThatDoNotComeMakeTheJumpSlowAndStay() {
        // Stopping the server after the load makes the tap's icon fetches fail.
        harness.stopStandIn();
        View map = activity.findViewById(R.id.mapimage_view_wrapper);
        AppHarness.touch(map, MotionEvent.ACTION_DOWN, 200, 200);
        AppHarness.touch(map, MotionEvent.ACTION_UP, 200, 200);
        assertTrue(AppHarness.waitFor(() -> ShadowToast.shownToastCount() > 0));
        // The failed fetch shows a toast, and the pane neither scrolls nor builds cells.
        assertEquals("Network seems slow. Please try better connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, navigation().getScrollY());
        assertTrue(cells(activity).isEmpty());
    }

    @Test
    public void dragPastTheThresholdHintsPagesAndSnapsShortDragSnapsBackNoNetworkStays() {
        tapMap(10, 10);
        MapNavigationView nav = navigation();
        // Lets any scroll animation from the tap finish before the starting scroll is recorded.
        AppHarness.settle(300);
        int scroll0 = nav.getScrollX();
        // a short drag snaps back
        AppHarness.touch(nav, MotionEvent.ACTION_DOWN, 200, 200);
        AppHarness.touch(nav, MotionEvent.ACTION_MOVE, 180, 200);
        AppHarness.touch(nav, MotionEvent.ACTION_MOVE, 170, 200);
        AppHarness.touch(nav, MotionEvent.ACTION_UP, 170, 200);
        AppHarness.settle(1000);
        assertEquals(scroll0, nav.getScrollX());
        // a long drag to the left shows the hint and pages right
        AppHarness.touch(nav, MotionEvent.ACTION_DOWN, 300, 200);
        // Ten moves of 20 px, 200 px in all; the hint must show during the drag and vanish on up.
        for (int x = 280; x >= 100; x -= 20)
            AppHarness.touch(nav, MotionEvent.ACTION_MOVE, x, 200);
        assertTrue(AppHarness.isShown(activity, R.id.scroll_hint_view));
        AppHarness.touch(nav, MotionEvent.ACTION_UP, 100, 200);
        assertFalse(AppHarness.isShown(activity, R.id.scroll_hint_view));
        // Paging right brings column 5 into the pane and increases scrollX.
        assertTrue(AppHarness.waitFor(() -> cell(0, 5) != null && nav.getScrollX() > scroll0));
        // The page animation ends with column 5's left edge at the scroll plus padding, the pane's
        // visible left side.
        assertTrue(AppHarness.waitFor(() -> cell(0, 5).getLeft() == nav.getScrollX() + nav.getPaddingLeft()));
        AppHarness.settle(300);
        int scroll1 = nav.getScrollX();

        // with no network a page move toasts and stays
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHarness.touch(nav, MotionEvent.ACTION_DOWN, 300, 200);
        for (int x = 280; x >= 100; x -= 20)
            AppHarness.touch(nav, MotionEvent.ACTION_MOVE, x, 200);
        AppHarness.touch(nav, MotionEvent.ACTION_UP, 100, 200);
        // The toast is checked right after up with no wait, so it must come during touch handling.
        assertEquals("Please check network connection.", ShadowToast.getTextOfLatestToast());
        AppHarness.settle(1000);
        assertEquals(scroll1, nav.getScrollX());
    }

    @Test
    public void iconTapOpensAppInfoWithDetailsAndTheScrapedDescription() {
        // A tap near the map's top-left corner starts the explore screen at the grid's first
        // columns, so cells such as 0,1 exist.
        tapMap(10, 10);
        NetworkVariables.AppItem app = activity.getMapLoader().getAppArray().getAppItem(0, 1);
        cell(0, 1).performClick();
        assertTrue(AppHarness.waitFor(() -> "INFO".equals(tabHost().getCurrentTabTag())));
        assertEquals(app.app_name, text(R.id.info_pane_app_name));
        assertEquals(app.creator, text(R.id.info_pane_developer));
        // The rating shows as Float.toString prints it; for example, 4.5f becomes "4.5".
        assertEquals(Float.toString(app.rating), text(R.id.info_pane_rating));
        // The description comes later than the other fields, from the store page, hence the wait.
        assertTrue(AppHarness.waitFor(() -> text(R.id.info_pane_description).contains("fun to your pocket")));
        assertFalse(activity.findViewById(R.id.appinfo_pane_init_message).isShown());
        assertEquals("Free", text(R.id.info_pane_price));
        assertEquals("PUZZLE", text(R.id.info_pane_category));
        assertEquals("10,000+", text(R.id.info_pane_install_count));
        assertEquals("(137)", text(R.id.info_pane_rating_count));
        // Drawables are compared by constant state because each getDrawable call returns a new
        // instance of the same resource.
        assertEquals(((android.widget.ImageView) activity.findViewById(R.id.info_pane_heart3)).getDrawable().getConstantState(),
                activity.getResources().getDrawable(R.drawable.rate_star_med_on).getConstantState());
        assertEquals(((android.widget.ImageView) activity.findViewById(R.id.info_pane_heart4)).getDrawable().getConstantState(),
                activity.getResources().getDrawable(R.drawable.rate_star_med_off).getConstantState());
    }

    private String text(int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void iconThatFailsIsFetchedFromTheStorePageAndShown() {
        // The url the server served is read before the tap, since the fetch rewrites icon_url in
        // place.
        NetworkVariables.AppItem app = activity.getMapLoader().getAppArray().getAppItem(1, 1);
        String served_url = activity.getMapLoader().getAppArray().getAppItemIconUrl(1, 1);
        tapMap(10, 10);
        assertTrue(AppHarness.waitFor(() -> cell(1, 1) != null && cell(1, 1).getIcon() != null));
        // There is exactly one store-page request for the app, after which icon_url points at the
        // server's /icons/ path for that app.
        assertEquals(1, harness.countRequests("/store/apps/details?id=" + app.app_id));
        assertEquals(harness.standIn.baseUrl() + "/icons/" + app.app_id + ".png", app.icon_url);
        assertFalse(served_url.equals(app.icon_url));
        // The loader records that an app item changed after loading.
        assertTrue(activity.getMapLoader().isAnyAppItemUpdatedOnTheFly());
    }

    @Test
    public void descriptionMissingFromTheStorePageEndsInCantFind() {
        tapMap(10, 10);
        cell(1, 2).performClick();
        // "Loading." shows first; the final text gets a 40 s wait, longer than the default 20 s.
        assertTrue(AppHarness.waitFor(() -> text(R.id.info_pane_description).startsWith("Loading.")));
        assertTrue(AppHarness.waitFor(() -> text(R.id.info_pane_description).equals("(>_<)  Can't find description"), 40000));
    }

    @Test
    public void marketRowOpensTheMarketOrElseTheWebStorePage() {
        tapMap(10, 10);
        String app_id = activity.getMapLoader().getAppArray().getAppId(0, 1);
        cell(0, 1).performClick();
        assertTrue(AppHarness.waitFor(() -> "INFO".equals(tabHost().getCurrentTabTag())));
        View market_row = activity.findViewById(R.id.MarketTableTow);
        market_row.performClick();
        // The first click launches the market: URI; Robolectric records the intent without
        // checking whether it resolves.
        assertEquals("market://details?id=" + app_id, shadowOf(activity).getNextStartedActivity().getDataString());

        // From here on, starting an intent that nothing resolves fails, so the market intent
        // fails. Only the web intent has a matching browser, and the second click is expected to
        // fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app_id));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        market_row.performClick();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pinFlagTapShakesItThenOpensExploreAtItsApp() {
        MapImageView map = (MapImageView) activity.findViewById(R.id.mapimage_view_wrapper);
        NetworkVariables.AppLocation location = new NetworkVariables.AppLocation();
        location.row = 9;
        location.col = 10;
        ArrayList<NetworkVariables.AppLocation> pins = new ArrayList<NetworkVariables.AppLocation>();
        pins.add(location);
        // Showing the pins fills the location's x_in_map and y_in_map, which the touches below
        // read.
        map.showPickFlagsOnMapFromMessage(pins);
        AppHarness.settle(200);
        // Map coordinates minus the map's scroll give view coordinates; the 5 px offset moves the
        // touch off the exact anchor point.
        AppHarness.touch(map, MotionEvent.ACTION_DOWN, location.x_in_map + 5 - map.getScrollX(), location.y_in_map + 5 - map.getScrollY());
        AppHarness.touch(map, MotionEvent.ACTION_UP, location.x_in_map + 5 - map.getScrollX(), location.y_in_map + 5 - map.getScrollY());
        // Right after the tap the map tab is still current while the flag shakes; the switch to
        // NAVI comes later.
        assertTrue(tabHost().isMapImageTheCurrentTab());
        assertTrue(AppHarness.waitFor(() -> "NAVI".equals(tabHost().getCurrentTabTag())));
        assertTrue(AppHarness.waitFor(() -> cell(9, 10) != null));
        AppHarness.settle(300);
        // The pinned app's cell must end up inside the visible area of the pane.
        assertOnScreen(cell(9, 10));
    }

    private void assertOnScreen(View cell) {
        MapNavigationView nav = navigation();
        // A cell's position in the pane's visible area is its layout position minus the pane's
        // scroll.
        int x = cell.getLeft() - nav.getScrollX(), y = cell.getTop() - nav.getScrollY();
        assertTrue(x + "," + y, x >= 0 && x < nav.getWidth() && y >= 0 && y < nav.getHeight());
    }

    /**
     * A depth-first search for a button whose text equals the label; the first match wins, and
     * null means none.
     */
    private static Button button(View root, String label) {
        if (root instanceof Button && label.equals(((Button) root).getText().toString()))
            return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void shareButtonOnExploreSignsInShowsTheFeedDialogAndPostSendsTheNotice() {
        tapMap(200, 200);
        assertTrue(AppHarness.isShown(activity, R.id.share_facebook_view));
        activity.findViewById(R.id.share_facebook_button).performClick();
        Dialog feed = ShadowDialog.getLatestDialog();
        assertTrue(feed instanceof WebDialog && feed.isShowing());
        button(feed.getWindow().getDecorView(), "Cancel").performClick();
        // Cancel must send nothing: half a second later there is no /scl request.
        AppHarness.settle(500);
        assertEquals(0, harness.countRequests("/scl"));

        activity.findViewById(R.id.share_facebook_button).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        button(second.getWindow().getDecorView(), "Post").performClick();
        // Post sends exactly one /scl request, and that request carries the user id and
        // "act=fb&fr=dialog".
        assertTrue(AppHarness.waitFor(() -> harness.countRequests("/scl?") == 1));
        assertEquals(1, harness.countRequests("&ui=" + AppHarness.USER_ID + "&act=fb&fr=dialog"));
    }
}
