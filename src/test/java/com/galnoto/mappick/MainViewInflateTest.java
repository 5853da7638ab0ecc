/*
 * Checks that creating MainActivity inflates a main layout holding every view the app looks up,
 * with the right custom view classes and three labelled tabs. The activity is only created, never
 * started or resumed, so the test reaches only what onCreate builds.
 */
package com.galnoto.mappick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainViewInflateTest {

    @Test
    public void mainViewInflatesEveryLookedUpViewAndLabelsTheTabs() {
        // create() runs onCreate alone; none of the later lifecycle steps run, so a view that
        // appears only after start or resume would fail here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        View root = activity.findViewById(android.R.id.content);

        // Each entry is a one-element array and only id[0] is read, so adding an id means adding
        // another single-element row.
        int[][] expected = {
            { R.id.tabhost_customize_view }, { R.id.mapimage_view_wrapper }, { R.id.map_image_pane_content },
            { R.id.map_navigation_pane_content }, { R.id.app_info_pane_content }, { R.id.splash_screen },
            { R.id.tutorial_screen }, { R.id.pins_and_share_view }, { R.id.share_facebook_view },
            { R.id.explore_pane_content }, { R.id.scroll_hint_view }, { R.id.apps_customize_content },
            { R.id.tabs_container }, { R.id.mapimage_layout }, { R.id.mapimage_view }, { R.id.message_list_vew },
            { R.id.message_list }, { R.id.explore_pane_init_message }, { R.id.appinfo_pane_init_message },
            { R.id.info_pane_description_scroll_wrapper }, { R.id.MarketTableTow }, { R.id.hint_arrow },
            { R.id.splashscreen_error }, { R.id.splashscreen_memory_error }, { R.id.tutorial_page_message },
            { R.id.pinshare_close_button }, { R.id.pinshare_message_button }, { R.id.map_pins_button },
            { R.id.share_facebook_button },
        };
        // The failure message is the resource entry name, so a missing view is reported by its id
        // name and not by its integer value.
        for (int[] id : expected)
            assertNotNull(activity.getResources().getResourceEntryName(id[0]), root.findViewById(id[0]));

        // These three ids must inflate as the app's own subclasses; the casts in the lines below
        // depend on the first check.
        assertTrue(root.findViewById(R.id.tabhost_customize_view) instanceof CustomizeTabHost);
        assertTrue(root.findViewById(R.id.mapimage_view_wrapper) instanceof MapImageView);
        assertTrue(root.findViewById(R.id.map_navigation_pane_content) instanceof MapNavigationView);

        TabWidget tabs = ((CustomizeTabHost) root.findViewById(R.id.tabhost_customize_view)).getTabWidget();
        // Tab order matters: index 0 must carry the map image label, 1 the navigation label and 2
        // the app info label.
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.map_image_tab_label), ((TextView) tabs.getChildTabViewAt(0)).getText());
        assertEquals(activity.getString(R.string.navigation_button_label), ((TextView) tabs.getChildTabViewAt(1)).getText());
        assertEquals(activity.getString(R.string.app_info_tab_label), ((TextView) tabs.getChildTabViewAt(2)).getText());
    }
}
