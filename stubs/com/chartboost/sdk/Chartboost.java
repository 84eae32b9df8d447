// Stand-in for the Chartboost ad SDK: it keeps what the app gives it, nothing more.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.Libraries.CBLogging;

public final class Chartboost {
    public enum CBPIDataUseConsent { YES_BEHAVIORAL }

    public static CBPIDataUseConsent piDataUseConsent;
    public static String appId;
    public static String appSignature;
    public static boolean shouldPrefetchVideoContent;
    public static boolean shouldRequestInterstitialsInFirstSession;
    public static CBLogging.Level loggingLevel;

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
        piDataUseConsent = consent;
    }

    /**
     * Only stores the id and signature, whereas Chartboost's SDK starts its ad service with them.
     */
    public static void startWithAppId(Context context, String id, String signature) {
        appId = id;
        appSignature = signature;
    }

    public static void setShouldPrefetchVideoContent(boolean set) {
        shouldPrefetchVideoContent = set;
    }

    public static void setShouldRequestInterstitialsInFirstSession(boolean set) {
        shouldRequestInterstitialsInFirstSession = set;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        loggingLevel = level;
    }
}
