/*
 * Bridges the attribution SDK to the promo flow: startAppsFlyer registers this object as the
 * conversion listener, and the SDK's later callback stores the data and tells result which way to
 * go. buildTrackingKey is meaningful only after a success; before one, or after a failure, the map
 * is empty and it gives "".
 */
package app.promo.config

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.web.osflow.IAppsFlyerResult

/**
 * Starts attribution with the af key and passes its conversion result on to result. The
 * conversion data is kept for the tracking key of the promo URL.
 */
class AttributionListener(private val result: IAppsFlyerResult) : AppsFlyerConversionListener {
    private var conversionData: Map<String, Any?> = emptyMap()

    fun startAppsFlyer() {
        val appsFlyer = AppsFlyerLib.getInstance()
        // init comes before start so the listener is known when the result arrives;
        // AppServices.appsFlyerKey and application must already be set.
        appsFlyer.init(AppServices.appsFlyerKey, this, AppServices.application)
        appsFlyer.start(AppServices.application)
    }

    /** The campaign of the kept conversion data, or "" when there is none. */
    fun buildTrackingKey(): String = conversionData["campaign"]?.toString() ?: ""

    override fun onConversionDataSuccess(data: Map<String, Any?>) {
        conversionData = data
        result.onAppsFlyerSuccess()
    }

    override fun onConversionDataFail(error: String) {
        // The error text is dropped, and conversionData keeps whatever it held before.
        result.onAppsFlyerError()
    }
}
