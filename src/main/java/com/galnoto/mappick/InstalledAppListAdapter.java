/*
 * Carries only a plain row holder that pairs an app's name with its icon bitmap.
 */
package com.galnoto.mappick;

import android.graphics.Bitmap;

/** Rows of the installed-app list: an app's name and icon. */
public class InstalledAppListAdapter {

    public static class TableItem {
        public String app_name;
        public Bitmap icon;
    }
}
