package it.quavedor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.quavedor.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2000016;
    public static final String VERSION_NAME = "2.0.0-beta1";

    public static final boolean DEFAULT_STAGING = false;

    public static final boolean TECH_MODE_ENABLED = false;

    public static final String TECH_UNLOCK_ID = "";
    public static final String TECH_UNLOCK_PASSWORD = "";
}
