// Stand-in for the Facebook SDK: it keeps what the app gives it, nothing more.
package com.facebook;

public final class FacebookSdk {
    public static boolean isDebugEnabled;
    public static boolean autoInitEnabled;
    public static String applicationId;
    public static boolean fullyInitialized;

    public static void setIsDebugEnabled(boolean enabled) {
        isDebugEnabled = enabled;
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    /**
     * Here this only sets a flag, while the real SDK runs its initialization.
     */
    public static void fullyInitialize() {
        fullyInitialized = true;
    }
}
