package com.galnoto.mappick;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity under Robolectric, the app's host here, on a device-like setup,
 * pointed at the server stand-in on a free local port (or, with -Dmappick.standin=off, at a port
 * where nothing runs), waits for the load and prints what the screen shows.
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness();
        // The device setup must come before the launch so the app reads the same memory class the
        // other tests use.
        AppHarness.setUpDevice(AppHarness.DEVICE_MEMORY_CLASS);
        harness.startStandIn();
        if ("off".equals(System.getProperty("mappick.standin")))
            harness.stopStandIn();
        try {
            MainActivity activity = harness.launch().get();
            // The result is ignored here: a load that never finishes still goes on to the report,
            // which then shows whatever is on screen.
            AppHarness.waitForLoad(activity);
            AppHarness.settle(500);
            System.out.println("== MapPicks screen ==");
            // A splash screen still shown after the load means the main screen never came up, so
            // only its title and errors are printed. The return still runs the finally block.
            if (AppHarness.isShown(activity, R.id.splash_screen)) {
                System.out.println("splash: " + text(activity, R.id.splashscreen_title));
                if (AppHarness.isShown(activity, R.id.splashscreen_error))
                    System.out.println("error: " + text(activity, R.id.splashscreen_error));
                if (AppHarness.isShown(activity, R.id.splashscreen_memory_error))
                    System.out.println("error: " + text(activity, R.id.splashscreen_memory_error));
                return;
            }
            CustomizeTabHost tab_host = (CustomizeTabHost) activity.findViewById(R.id.tabhost_customize_view);
            // Prints map when the map image tab is current, and otherwise the current tab's tag.
            System.out.println("tab: " + (tab_host.isMapImageTheCurrentTab() ? "map" : tab_host.getCurrentTabTag()));
            System.out.println("map: " + activity.getMapLoader().getAppArray().mNumRows + " x "
                    + activity.getMapLoader().getAppArray().mNumCols + " cells, image "
                    + activity.getMapLoader().getMapImage().getWidth() + " x "
                    + activity.getMapLoader().getMapImage().getHeight() + " px, version "
                    + activity.getMapLoader().getMapCompositeVersion());
            System.out.println("tutorial: " + (AppHarness.isShown(activity, R.id.tutorial_screen)
                    ? text(activity, R.id.tutorial_page_message).replace('\n', ' ') : "not shown"));
            ToggleButton messages = (ToggleButton) activity.findViewById(R.id.pinshare_message_button);
            int count = 0;
            // Counts rows only when the toggle is shown; otherwise the count stays 0. The second
            // click closes the list again.
            if (AppHarness.isShown(activity, R.id.pinshare_message_button)) {
                messages.performClick();
                count = ((ListView) activity.findViewById(R.id.message_list)).getAdapter().getCount();
                messages.performClick();
            }
            System.out.println("messages: " + count);
        } finally {
            harness.stopStandIn();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
