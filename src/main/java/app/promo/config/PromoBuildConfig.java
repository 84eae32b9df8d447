package app.promo.config;

public final class PromoBuildConfig {
    public static final String applicationId = "com.web.osflow";
    public static final String buildType = "release";
    public static final int versionCode = 1;
    public static final String versionName = "1.24";
    public static final String encodedData = "KEY_PLACEHOLDER";
    public static final boolean debug = false;
}
