package com.meldatec;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.meldatec.leather.gears.themeapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "S2LeatherGears";
    public static final String StartappId = "YOUR_STARTAPP_APP_ID";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.3.1";
}
