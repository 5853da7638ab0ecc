/*
 * Checks MainActivity's start-up against the local server: the splash and wait dialog, the network
 * and memory error screens, the first-run tutorial, reuse of the map cached on external storage,
 * the order of back presses and message fetching on return. setUp configures the device and starts
 * the server, and each test launches the activity itself, since some need a stopped server, a
 * small heap or several launches in a row. Request counts accumulate over every launch against the
 * same server, so later counts include earlier launches.
 */
package com.galnoto.mappick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galnoto.util.AppVariables;
import com.galnoto.util.CustomProgressDialog;
import com.galnoto.util.ExternalStorage;

import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private final AppHarness harness = new AppHarness();

    @Before
    public void setUp() throws Exception {
        AppHarness.setUpDevice(AppHarness.DEVICE_MEMORY_CLASS);
        harness.startStandIn();
    }

    @After
    public void tearDown() {
        harness.stopStandIn();
    }

    private static CustomizeTabHost tabHost(MainActivity activity) {
        return (CustomizeTabHost) activity.findViewById(R.id.tabhost_customize_view);
    }

    @Test
    public void startShowsSplashAndWaitDialogThenTheMapWithTheEmbeddingsGrid() {
        MainActivity activity = harness.launch().get();
        // The splash is still up because launch holds the server's answers until the activity is
        // laid out.
        assertTrue(AppHarness.isShown(activity, R.id.splash_screen));
        // The CustomProgressDialog shows while the load runs.
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomProgressDialog));

        assertTrue(AppHarness.waitForLoad(activity));
        assertFalse(AppHarness.isShown(activity, R.id.splash_screen));
        assertFalse(AppHarness.isShown(activity, R.id.splashscreen_error));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // There is one request for the app list and one for the map image. The image path uses the
        // version divided by ten in integer math, so version 123 asks for /statics/12/dga_500.jpg.
        assertEquals(1, harness.countRequests("/app?plat=aph&type=DGA"));
        assertEquals(1, harness.countRequests("/statics/" + harness.standIn.version() / 10 + "/dga_500.jpg"));
        assertTrue(tabHost(activity).isMapImageTheCurrentTab());
        assertNotNull(((ImageView) activity.findViewById(R.id.mapimage_view)).getDrawable());
        assertEquals(15, activity.getMapLoader().getAppArray().mNumRows);
        assertEquals(15, activity.getMapLoader().getAppArray().mNumCols);
        assertEquals(harness.standIn.version(), activity.getMapLoader().getMapCompositeVersion());
    }

    @Test
    public void serverDownShowsTheNetworkErrorAndTinyHeapTheMemoryError() {
        harness.stopStandIn();
        MainActivity activity = harness.launch().get();
        // With the server down, the network error shows over the splash and the memory error stays
        // hidden.
        assertTrue(AppHarness.waitFor(() -> AppHarness.isShown(activity, R.id.splashscreen_error)));
        assertTrue(AppHarness.isShown(activity, R.id.splash_screen));
        assertFalse(AppHarness.isShown(activity, R.id.splashscreen_memory_error));

        // Set to null so that launch neither holds nor releases the stopped server, and tearDown
        // skips it.
        harness.standIn = null;
        // A memory class of 16 is small enough that the memory error shows instead of the network
        // error, even though the server is still down.
        AppHarness.setUpDevice(16);
        MainActivity tiny = harness.launch().get();
        assertTrue(AppHarness.waitFor(() -> AppHarness.isShown(tiny, R.id.splashscreen_memory_error)));
        assertFalse(AppHarness.isShown(tiny, R.id.splashscreen_error));
        // The map image is never loaded on that path.
        assertFalse(tiny.getMapLoader().isMapImageLoaded());
    }

    private static void tap(MainActivity activity) {
        // The touches go to the MainView that contains the tutorial screen.
        MainView main_view = (MainView) activity.findViewById(R.id.tutorial_screen).getParent();
        AppHarness.touch(main_view, MotionEvent.ACTION_DOWN, 100, 100);
        AppHarness.touch(main_view, MotionEvent.ACTION_UP, 100, 100);
    }

    @Test
    public void firstRunTutorialTurnsPagesOnTapsAndIsNotShownAgainWithTheSameUser() {
        ActivityController<MainActivity> first = harness.launch();
        MainActivity activity = first.get();
        assertTrue(AppHarness.waitForLoad(activity));
        assertTrue(AppHarness.isShown(activity, R.id.tutorial_screen));
        TextView message = (TextView) activity.findViewById(R.id.tutorial_page_message);
        String page0 = message.getText().toString();
        tap(activity);
        String page1 = message.getText().toString();
        // Each of the first two taps changes the page text; the third tap hides the tutorial.
        assertFalse(page0.equals(page1));
        tap(activity);
        assertFalse(page1.equals(message.getText().toString()));
        assertTrue(AppHarness.isShown(activity, R.id.tutorial_screen));
        tap(activity);
        assertFalse(AppHarness.isShown(activity, R.id.tutorial_screen));
        String user_id = ((MainView) activity.findViewById(R.id.tutorial_screen).getParent()).getUserId();
        // Destroys the first activity so the second launch is a new instance.
        first.pause().stop().destroy();

        MainActivity second = harness.launch().get();
        assertTrue(AppHarness.waitForLoad(second));
        assertFalse(AppHarness.isShown(second, R.id.tutorial_screen));
        assertEquals(user_id, ((MainView) second.findViewById(R.id.tutorial_screen).getParent()).getUserId());
    }

    @Test
    public void cachedMapIsReadFromStorageWhenTheServerSaysTheVersionMatches() {
        ActivityController<MainActivity> first = harness.launch();
        assertTrue(AppHarness.waitForLoad(first.get()));
        first.pause().stop().destroy();

        MainActivity second = harness.launch().get();
        assertTrue(AppHarness.waitForLoad(second));
        assertFalse(AppHarness.isShown(second, R.id.splash_screen));
        // The second launch sent the cached version in its /app request and the first did not, so
        // this count is 1.
        assertEquals(1, harness.countRequests("/app?plat=aph&type=DGA&ver=" + harness.standIn.version()));
        // There is still only one image request in all, because the second launch read the map
        // from storage.
        assertEquals(1, harness.countRequests("/statics/"));
        assertEquals(15, second.getMapLoader().getAppArray().mNumRows);
        assertNotNull(((ImageView) second.findViewById(R.id.mapimage_view)).getDrawable());

        // A save file that holds a class the app never saves is not read: the map comes anew.
        ExternalStorage.ExternalStoredVars saved = new ExternalStorage.ExternalStoredVars();
        // Reads the save file the second launch left, so it can be altered and written back.
        assertTrue(ExternalStorage.readFromExternal(AppVariables.AppType.GAME, saved, second));
        HashMap<String, Object> categories = new HashMap<String, Object>();
        categories.put("arcade", new Date());
        saved.app_array.setCategoryMap((HashMap) categories);
        saved.should_save_map = false;
        assertTrue(ExternalStorage.saveToExternal(AppVariables.AppType.GAME, saved, second));
        MainActivity third = harness.launch().get();
        assertTrue(AppHarness.waitForLoad(third));
        // The third launch does not send the cached version, so that count stays 1, and it
        // downloads the image again, which makes two.
        assertEquals(1, harness.countRequests("/app?plat=aph&type=DGA&ver=" + harness.standIn.version()));
        assertEquals(2, harness.countRequests("/statics/"));
    }

    @Test
    public void backGoesAppInfoToExploreToMapThenHidesMessagesThenMovesTaskToBack() throws Exception {
        // A message waiting for this user before launch makes the message toggle available; in the
        // test below, with no message waiting, it stays hidden.
        harness.postToStandIn("pm", "pm", "{\"u\":\"other1\",\"ty\":\"hi\",\"to\":[{\"u\":\"" + AppHarness.USER_ID + "\"}]}");
        MainActivity activity = harness.launch().get();
        assertTrue(AppHarness.waitForLoad(activity));
        CustomizeTabHost tab_host = tabHost(activity);
        tab_host.setAppInfoAsCurrentTab();
        assertEquals("INFO", tab_host.getCurrentTabTag());
        // The info tab, opened without tapping an app, shows its initial message.
        assertTrue(activity.findViewById(R.id.appinfo_pane_init_message).isShown());
        // Back steps from INFO to NAVI to the map tab, then closes the message list, and only the
        // last press moves the task to back.
        activity.onBackPressed();
        assertEquals("NAVI", tab_host.getCurrentTabTag());
        activity.onBackPressed();
        assertTrue(tab_host.isMapImageTheCurrentTab());

        ((ToggleButton) activity.findViewById(R.id.pinshare_message_button)).performClick();
        assertTrue(AppHarness.isShown(activity, R.id.message_list_vew));
        activity.onBackPressed();
        assertFalse(AppHarness.isShown(activity, R.id.message_list_vew));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void messagesWaitingAtStartShowTheToggleAndAreFetchedAgainOnReturn() throws Exception {
        ActivityController<MainActivity> controller = harness.launch();
        MainActivity activity = controller.get();
        assertTrue(AppHarness.waitForLoad(activity));
        // No message waits yet, so the toggle is hidden after the first fetch.
        assertFalse(AppHarness.isShown(activity, R.id.pinshare_message_button));
        assertEquals(1, harness.countRequests("act=gm"));

        harness.postToStandIn("pm", "pm", "{\"u\":\"other1\",\"ty\":\"hi\",\"to\":[{\"u\":\"" + AppHarness.USER_ID + "\"}]}");
        controller.pause().stop();
        // Holding the answers while the activity restarts keeps the fetch's reply from arriving
        // before resume has finished.
        harness.standIn.hold();
        controller.restart().start().resume();
        harness.standIn.release();
        assertTrue(AppHarness.waitFor(() -> AppHarness.isShown(activity, R.id.pinshare_message_button)));
        // The return triggered a second message fetch, and its reply shows the toggle.
        assertEquals(2, harness.countRequests("act=gm"));
    }
}
