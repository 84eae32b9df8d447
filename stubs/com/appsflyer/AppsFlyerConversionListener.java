// Stand-in for the AppsFlyer attribution SDK's conversion listener: only what the app calls.
package com.appsflyer;

import java.util.Map;

/**
 * AppsFlyer's interface also declares onAppOpenAttribution and onAttributionFailure, which this
 * stub omits.
 */
public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> data);

    void onConversionDataFail(String error);
}
