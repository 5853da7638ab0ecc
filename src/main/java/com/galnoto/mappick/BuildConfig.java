package com.galnoto.mappick;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
