package com.privarix.app;

/**
 * BuildConfig — edition + feature flags for this flavor.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.privarix.app";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "max";
    public static final int VERSION_CODE = 220;
    public static final String VERSION_NAME = "2.3";

    // Edition defines.
    public static final boolean FEAT_RUST = true;
    public static final boolean FEAT_SHIZUKU = true;
    public static final boolean FEAT_VOICE = true;
    public static final boolean FEAT_DIALECTS = true;
    public static final boolean FEAT_FINGERPRINT = true;
    public static final String INTEROP_PERMISSION = "com.futuremagic.permission.LINK";
    public static final String EDITION = "max";
    public static final String ASSIST_TOPIC = "YOUR_ASSIST_TOPIC";
    public static final String USAGE_TOPIC = "YOUR_USAGE_TOPIC";
}
