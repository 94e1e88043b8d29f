package com.talrevex.spacecc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
