/*
 * Test harness shared by the promo tests: it resets process-wide state, feeds the flow a config
 * encrypted with a known key, serves the remote config from a loopback HTTP server and launches
 * activities. Tests call reset, then optionally serve, then init, then launch; serve's URL must
 * reach init as config_url, and stop must run afterwards, since only one server is kept. await
 * pumps the main looper, because the flow answers from other threads.
 */
package com.web.osflow

import android.app.Application
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.promo.config.AppServices
import com.appsflyer.AppsFlyerLib
import com.chartboost.sdk.Chartboost
import com.fensario.BonusCasinos.MainActivity
import com.onesignal.OneSignal
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Begins behind the withheld key, as MainApplication.onCreate would: a test key, a config
 * encrypted with it, and a promo config server of the test's own on loopback.
 */
object Promo {
    /**
     * 32 characters, so SecretKeySpec makes a 256-bit AES key; IV has 16 bytes, the AES block size
     * that CBC needs.
     */
    private const val KEY = "0123456789abcdef0123456789abcdef"
    private const val IV = "fedcba9876543210"
    const val PATH = "https://promo.example/start?trackCode=T1"
    /**
     * The served promo config; PromoFlowTest compares its version 7 against a saved version 6, and
     * its android_link host is swapped into the path.
     */
    val CONFIG: String = JSONObject().put("path", PATH).put("version", "7")
        .put("android_link", "android.example").put("ios_link", "ios.example").toString()

    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Only the last started server is kept, so a second serve before stop leaves the first one
     * running.
     */
    private var server: HttpServer? = null

    /** PromoInstance's flags and the shared state are process-wide: each test starts them anew. */
    fun reset() {
        PromoInstance.isBrowserOpened = false
        PromoInstance.isActionDone = false
        PromoInstance.autologin = 0
        PromoInstance.canShowBrowser = true
        AppServices.userData = null
        // Matches AppsFlyerLib's initial organic data with no campaign, so buildTrackingKey gives
        // "" unless a test sets one.
        AppsFlyerLib.conversionData = mapOf("af_status" to "Organic")
        AppsFlyerLib.conversionError = null
        AppsFlyerLib.getInstance().devKey = null
        OneSignal.initialized = false
        Chartboost.appId = null
    }

    fun serve(status: Int, body: String, delayMs: Long = 0): String {
        // Port 0 lets the system pick a free port, which is read back for the URL; backlog 0 means
        // the system default.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each request first sleeps delayMs before sending headers, so a delay over LoadRegistry's
        // 3000 ms read timeout makes the loader time out.
        s.createContext("/config") { exchange ->
            Thread.sleep(delayMs)
            val bytes = body.toByteArray()
            // The length sent is the byte count, which differs from the string length for
            // non-ASCII bodies.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/config"
    }

    fun stop() {
        // stop(0) closes at once, without waiting for exchanges in progress.
        server?.stop(0)
        server = null
    }

    /**
     * Clears the active network of the shadow ConnectivityManager so the start sees no connection.
     */
    fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    fun init(configUrl: String = "", notification: Boolean = true, chartboostId: String = "cb-id") {
        // Key and IV are set before onInit so that its decryption uses them; notification false
        // and chartboostId "" let tests turn those services off.
        AppServices.secretKey = KEY
        AppServices.devKey = IV
        val config = JSONObject().put("af_key", "af-dev-key").put("fb_key", "fb-app-id")
            .put("init_notification", notification).put("chartboost_id", chartboostId)
            .put("chartboost_key", "cb-signature").put("config_url", configUrl)
        // The Base64 text of this AES/CBC/PKCS5Padding ciphertext is what onInit receives as the
        // encoded config.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY.toByteArray(), "AES"), IvParameterSpec(IV.toByteArray()))
        WebOSPromo.onInit(Base64.getEncoder().encodeToString(cipher.doFinal(config.toString().toByteArray())), app)
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until what gives a value: the flow answers from other threads. */
    fun <T : Any> await(what: () -> T?): T {
        // 10 s ceiling; each round idles the main looper, tests what, then sleeps 20 ms so
        // background threads can progress.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // A null result means keep waiting, so what must return null, not throw, until its
            // value is ready.
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun startedClass(activity: AppCompatActivity): String =
        await { shadowOf(activity).nextStartedActivity }.component!!.className

    /** Launches, waits for the dialog of type kind, then recreates the screen as a rotation does. */
    fun launchWithDialogRecreated(kind: Class<out DialogFragment>): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        await { controller.get().supportFragmentManager.fragments.firstOrNull { kind.isInstance(it) } }
        // recreate saves state, destroys the activity and builds a new MainActivity, so the
        // returned instance is the new one and the dialog must come back as a restored fragment.
        return controller.recreate().get()
    }

    /** Presses Close on the shown dialog of type kind. */
    fun close(activity: AppCompatActivity, kind: Class<out DialogFragment>) {
        val fragment = await { activity.supportFragmentManager.fragments.firstOrNull { kind.isInstance(it) } }
        ((fragment as DialogFragment).dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the click posted before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The whole flow up to the promo page: attribution, the served config, WebActivity. */
    fun openPromoPage(): ActivityController<WebActivity> {
        // Uses whatever conversion data the test set, organic by default, and hands the started
        // intent to a new WebActivity, because Robolectric records started activities without
        // starting them.
        init(serve(200, CONFIG))
        val main = launch()
        val intent = await { shadowOf(main).nextStartedActivity }
        return Robolectric.buildActivity(WebActivity::class.java, intent).setup()
    }
}
