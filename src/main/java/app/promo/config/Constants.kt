/*
 * Thin wrapper over one private SharedPreferences file, shared by every instance because each
 * opens the same name; writes use apply, so they reach memory at once and later reads in the
 * process see them while the disk write is queued.
 */
package app.promo.config

import android.content.Context

/**
 * The flow's saved settings, in one SharedPreferences file of the application. A missing string
 * reads as "", a missing int as 0.
 */
class Constants {
    /**
     * Needs AppServices.application set, or constructing a Constants throws.
     */
    private val prefs = AppServices.application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadString(key: String): String = prefs.getString(key, "") ?: ""

    fun loadInt(key: String): Int = prefs.getInt(key, 0)

    fun saveString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun saveInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    /**
     * Keys for the web page's state; they live in the same file as the companion's keys, so all
     * names must stay distinct.
     */
    object PrefKey {
        fun lastUrl() = "lastUrl"
        fun cacheFlag() = "cacheFlag"
        fun savedCookie() = "savedCookie"
    }

    companion object {
        const val PREFS_NAME = "promo_settings"
        const val autoLoginKey = "autologin"
        const val autoLoginUrlKey = "autologin_url"
        const val tokenKey = "token"
        const val vpVrKey = "vp_vr"
        const val configVersionKey = "config_version"
    }
}
