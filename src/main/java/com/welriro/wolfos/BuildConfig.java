package com.welriro.wolfos;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.0.7";
    public static final int VERSION_CODE = 8;
    public static final String BRAND_SLUG = "byd-leopard";
    public static final String LIBRARY_API_URL = "https://library-api.example";
    public static final String WOLFOS_DEBUG_VIN = "";
    public static final boolean WOLFOS_SKIP_LICENSE = false;
    public static final boolean WOLFOS_SKIP_PRIVILEGE = false;

    public static final String APPLICATION_ID = "com.welriro.wolfos";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
