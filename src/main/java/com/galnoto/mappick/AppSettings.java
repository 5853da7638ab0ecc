package com.galnoto.mappick;

import android.app.Application;

/**
 * Settings application.
 */
public class AppSettings extends Application {
}
