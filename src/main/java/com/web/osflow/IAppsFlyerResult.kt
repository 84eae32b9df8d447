/*
 * Callback with two argument-free outcomes: AppsFlyer error or success.
 */
package com.web.osflow

interface IAppsFlyerResult {
    fun onAppsFlyerError()
    fun onAppsFlyerSuccess()
}
