package com.syvolor.tanks.androidpaid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
