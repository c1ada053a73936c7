package com.branorio.sidewalkbuddy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
