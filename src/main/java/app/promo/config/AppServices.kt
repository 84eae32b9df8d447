/*
 * Process-wide singleton through which the promo classes share the Application, the current
 * activity, the decrypted config and the ids gathered at start; its fields are plain vars with no
 * locking, read and written from several threads.
 */
package app.promo.config

import android.app.Activity
import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import com.appsflyer.AppsFlyerLib
import org.json.JSONObject

/** Shared state of the promo flow. */
object AppServices {
    /** IV and key of the config; vars so that a run can begin behind the withheld key. */
    var devKey: String = PromoBuildConfig.encodedData
    var secretKey: String = PromoBuildConfig.encodedData

    /**
     * Reading any of these before it is assigned throws UninitializedPropertyAccessException;
     * Constants reads application when built, and the loader reads decryptedData.
     */
    lateinit var decryptedData: JSONObject
    lateinit var application: Application
    lateinit var activity: AppCompatActivity

    /** The promo config, null until LoadRegistry's loader has read it. */
    var userData: JSONObject? = null
    /**
     * Empty until filled; AttributionListener reads appsFlyerKey and AdIdFetchTask writes
     * advertisingId.
     */
    var deviceId = ""
    var appsFlyerKey = ""
    var promoUrl = ""
    var advertisingId = ""

    object CurrentActivity {
        /**
         * Returns the lateinit activity, so it throws the same way when none was set.
         */
        fun get(): Activity = activity

        /** Reports a visited page to attribution as an in-app event. */
        fun track(url: String) {
            // Logs a page_view event whose only value is the url; WebActivityTest reads it back
            // from AppsFlyerLib's loggedEventValues.
            AppsFlyerLib.getInstance().logEvent(application, "page_view", mapOf<String, Any>("url" to url))
        }
    }
}
