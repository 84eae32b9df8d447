/*
 * Works out the id once, in the constructor, and exposes it as a val; every later instance reads
 * the saved string instead of working it out again.
 */
package app.promo.config.device

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * The device's UUID, the same on every start: kept in the app's preferences, made the first time
 * from ANDROID_ID or, when there is none, at random.
 */
class DeviceUuidFactory(context: Context) {
    val deviceUuid: UUID

    init {
        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val saved = prefs.getString(PREFS_DEVICE_ID, null)
        deviceUuid = if (saved != null) {
            // Throws IllegalArgumentException if the saved text is not a valid UUID.
            UUID.fromString(saved)
        } else {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val uuid = if (androidId.isNullOrEmpty()) UUID.randomUUID()
            else UUID.nameUUIDFromBytes(androidId.toByteArray(Charsets.UTF_8))
            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply()
            uuid
        }
    }

    companion object {
        private const val PREFS_FILE = "device_id"
        /**
         * File name and key are the same string; this file is separate from Constants'
         * promo_settings file.
         */
        private const val PREFS_DEVICE_ID = "device_id"
    }
}
