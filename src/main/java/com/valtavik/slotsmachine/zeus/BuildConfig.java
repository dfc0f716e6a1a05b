package com.valtavik.slotsmachine.zeus;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
