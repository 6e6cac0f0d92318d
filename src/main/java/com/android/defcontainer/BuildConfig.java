package com.android.defcontainer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
