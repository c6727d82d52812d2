package ru.landetra.passenger;

/**
 * Автоматически генерируемые константы сборки.
 */
public final class BuildConfig {
    public static final boolean DEBUG          = false;
    public static final String  APPLICATION_ID = "ru.landetra.passenger";
    public static final String  BUILD_TYPE     = "release";
    public static final String  VERSION_NAME   = "0.4.219";
    public static final int     VERSION_CODE   = 219;
    public static final String  API_URL        = "http://203.0.113.10:3000/api/v1";
}
