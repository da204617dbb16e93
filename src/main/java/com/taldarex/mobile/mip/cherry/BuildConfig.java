package com.taldarex.mobile.mip.cherry;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
