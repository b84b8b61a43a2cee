package com.solrerio.surf2go;

/** Auto-generated. */
public final class BuildConfig {
    public static final String BUILD_TYPE    = "debug";
    public static final boolean DEBUG        = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.solrerio.surf2go";
    public static final int VERSION_CODE     = 4;
    public static final String VERSION_NAME  = "1.0.3";
    public static final String SERVER_BASE_URL = "http://portal.vendor.example";
    public static final String START_URL       = "http://portal.vendor.example/surf.php";
}
