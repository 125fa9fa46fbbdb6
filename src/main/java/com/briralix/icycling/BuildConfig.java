package com.briralix.icycling;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
