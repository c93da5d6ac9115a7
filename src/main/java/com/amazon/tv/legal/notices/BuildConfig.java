package com.amazon.tv.legal.notices;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
