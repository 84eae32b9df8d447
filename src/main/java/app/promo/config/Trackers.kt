/*
 * Writes each URL passed to log to Logcat at info level under the tag UrlLogger, and does nothing
 * else.
 */
package app.promo.config

import android.util.Log

object Trackers {
    object UrlLogger {
        fun log(url: String) {
            Log.i("UrlLogger", url)
        }
    }
}
