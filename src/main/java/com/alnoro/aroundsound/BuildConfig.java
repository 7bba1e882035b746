package com.alnoro.aroundsound;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.AlnoRo.AroundSound";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Free";
    public static final int VERSION_CODE = 58;
    public static final String VERSION_NAME = "3.10.0";
}
