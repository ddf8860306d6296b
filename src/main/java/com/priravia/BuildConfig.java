package com.priravia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
