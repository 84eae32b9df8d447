/*
 * Runs the lookup on AsyncTask's background thread, since getAdvertisingIdInfo blocks and may not
 * be called on the main thread; AppServices.application must be set before execute.
 */
package app.promo.config

import android.os.AsyncTask
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/** Reads the Google advertising id in the background into AppServices.advertisingId. */
class AdIdFetchTask : AsyncTask<Void, Void, Unit>() {
    override fun doInBackground(vararg params: Void?) {
        try {
            // A null id is stored as ""; if the call throws, advertisingId keeps its earlier value
            // and the failure is only logged.
            AppServices.advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(AppServices.application).id ?: ""
        } catch (e: Exception) {
            Log.w("AdIdFetchTask", "no advertising id", e)
        }
    }
}
