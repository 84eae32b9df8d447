/*
 * Fetches the promo config on a new thread and reports back through ILoadData: on success the
 * parsed JSON is put in AppServices.userData before onData runs, so callers read it from there.
 * AppServices.decryptedData must be set first, and every callback runs on the worker thread, not
 * the main thread.
 */
package app.promo.config

import com.web.osflow.ILoadData
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.concurrent.thread

object LoadRegistry {
    const val TIMEOUT_MS = 3000
    val loader = Loader()

    /** Loads the promo config from the URL under "config_url" of the decrypted config. */
    class Loader {
        fun register(callback: ILoadData) {
            thread {
                // The callback is chosen inside the try but called after it, so an exception
                // thrown by the callback itself is not caught and turned into onFailure.
                val result: () -> Unit = try {
                    AppServices.userData = fetch(AppServices.decryptedData.getString("config_url"))
                    callback::onData
                } catch (e: SocketTimeoutException) {
                    callback::onTimeOut
                } catch (e: Exception) {
                    callback::onFailure
                }
                result()
            }
        }

        private fun fetch(url: String): JSONObject {
            val connection = URL(url).openConnection() as HttpURLConnection
            // 3000 ms each, so a slow server can take about 6 s before failing; PromoFlowTest's
            // 4000 ms server delay trips the read timeout.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("promo config answered ${connection.responseCode}")
                }
                return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                // Runs on success and on every throw, the non-200 check included.
                connection.disconnect()
            }
        }
    }
}
