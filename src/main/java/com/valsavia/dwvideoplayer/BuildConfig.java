package com.valsavia.dwvideoplayer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
