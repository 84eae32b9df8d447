// Stand-in for the AppsFlyer attribution SDK: only what the app calls. The conversion result comes
// once, when the app's first activity is resumed; it is an organic install with no campaign unless
// a test sets other data or a failure.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** Conversion data that start() reports; a test may replace it. */
    public static Map<String, Object> conversionData = Collections.singletonMap("af_status", "Organic");
    /** When not null, start() reports this failure instead; only a test sets it. */
    public static String conversionError;

    public final List<String> loggedEvents = new ArrayList<>();
    public final List<Map<String, Object>> loggedEventValues = new ArrayList<>();
    public String devKey;
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    /**
     * Sends nothing; on the first resumed activity it reports once, from conversionError or
     * conversionData. The AppsFlyer SDK gets the conversion result from its servers instead.
     */
    public void start(Context context) {
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                application.unregisterActivityLifecycleCallbacks(this);
                if (conversionError != null) {
                    listener.onConversionDataFail(conversionError);
                } else {
                    listener.onConversionDataSuccess(conversionData);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Only records the event in the two lists, whereas the AppsFlyer SDK sends it to its servers.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        loggedEvents.add(eventName);
        loggedEventValues.add(eventValues);
    }
}
