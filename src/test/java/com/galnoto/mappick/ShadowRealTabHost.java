/*
 * Installs do-nothing shadows for TabHost and its nested TabSpec; extending ShadowViewGroup keeps
 * the usual view-group shadow behaviour for the host.
 */
package com.galnoto.mappick;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and never shows their content;
 * these shadows implement nothing, so TabHost and TabSpec run the platform's code as on a device.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /**
     * The empty class gives TabSpec no overrides, so its calls reach the platform's methods.
     */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
