package com.tordetix.android.ss;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
