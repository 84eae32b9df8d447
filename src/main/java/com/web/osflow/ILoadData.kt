/*
 * Load callback with three argument-free outcomes: data, failure or timeout.
 */
package com.web.osflow

interface ILoadData {
    fun onData()
    fun onFailure()
    fun onTimeOut()
}
