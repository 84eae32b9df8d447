/*
 * Keeps every link navigation inside the same WebView, saving the URL as the last one and passing
 * it to two trackers; returning true stops WebView from loading it a second time.
 */
package com.web.osflow

import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import app.promo.config.AppServices
import app.promo.config.Constants
import app.promo.config.Trackers

class UrlLoadingClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        PromoInstance.getInstance().settings.saveString(Constants.PrefKey.lastUrl(), url)

        // The flag stays 0 until WebActivity's cookie poll sees a listed cookie, so until then
        // each page starts without cache or history.
        if (PromoInstance.getInstance().settings.loadInt(Constants.PrefKey.cacheFlag()) == 0) {
            view.clearCache(true)
            view.clearHistory()
        }
        view.loadUrl(url)
        Log.d(">>>currentUrl: ", url)

        AppServices.CurrentActivity.track(url)
        Trackers.UrlLogger.log(url)

        return true
    }

}
