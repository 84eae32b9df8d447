/*
 * Drives MainActivity from start to the chosen next screen for each attribution and config
 * outcome, and checks PromoInstance's URL rules by calling them directly. Each test begins with
 * Promo.reset and ends by stopping the config server, because the flags, the shared state and the
 * SDK classes are process-wide.
 */
package com.web.osflow

import android.webkit.WebView
import app.error.dialog.ServerErrorDialog
import app.promo.config.AppServices
import app.promo.config.Constants
import app.promo.config.device.DeviceUuidFactory
import com.appsflyer.AppsFlyerLib
import com.fensario.BonusCasinos.PTPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3 to 5: attribution result, promo config load and the promo URL. */
@RunWith(RobolectricTestRunner::class)
class PromoFlowTest {
    @Before
    fun setUp() = Promo.reset()

    @After
    fun tearDown() = Promo.stop()

    /**
     * The last URL handed to loadUrl on the page's WebView, as Robolectric's shadow records it.
     */
    private fun loadedUrl(web: WebActivity) = shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl

    /**
     * Turns autologin on and stores url as the saved autologin URL.
     */
    private fun saveAutologin(url: String = "") = Constants().run {
        saveInt(Constants.autoLoginKey, 1)
        saveString(Constants.autoLoginUrlKey, url)
    }

    @Test
    fun attributionSuccessLoadsConfigAndOpensPromoUrl() {
        // Campaign spring becomes the tracking key, so the expected URL is PATH, then _spring,
        // then _tid= with the advertising id and _cid= with the device UUID.
        AppsFlyerLib.conversionData = mapOf("campaign" to "spring")
        val web = Promo.openPromoPage().get()
        // The factory reads back the UUID the flow already saved, so it equals the one in the URL.
        val uuid = DeviceUuidFactory(Promo.app).deviceUuid
        assertEquals("${Promo.PATH}_spring_tid=${AppServices.advertisingId}_cid=$uuid", loadedUrl(web))
    }

    @Test
    fun attributionSuccessWithPageOpenFinishesLaunchScreen() {
        // With no config_url and the page marked open, a launch finishes the launch screen at
        // once.
        Promo.init()
        PromoInstance.isBrowserOpened = true
        assertTrue(Promo.launch().isFinishing)
    }

    @Test
    fun attributionFailureOpensLocalGameOrServerError() {
        // Without autologin, a failure opens the local game PTPlayer; with autologin, it shows
        // ServerErrorDialog, which must survive recreation and end the screen when closed.
        AppsFlyerLib.conversionError = "no network"
        Promo.init()
        assertEquals(PTPlayer::class.java.name, Promo.startedClass(Promo.launch()))

        // Second run in the same test: init decrypts again and restarts attribution, with
        // autologin now saved.
        saveAutologin()
        Promo.init()
        val main = Promo.launchWithDialogRecreated(ServerErrorDialog::class.java)
        Promo.close(main, ServerErrorDialog::class.java)
        assertTrue(main.isFinishing)
    }

    @Test
    fun configFailureOpensSavedAutologinUrlOrLocalGame() {
        // A 500 answer makes the loader report failure; with no saved autologin the game starts,
        // and with one its URL is opened in the page.
        val url = Promo.serve(500, "down")
        Promo.init(url)
        assertEquals(PTPlayer::class.java.name, Promo.startedClass(Promo.launch()))

        // Cleared by hand, since Promo.reset runs only before the test.
        PromoInstance.isActionDone = false
        saveAutologin("https://android.example/saved")
        Promo.init(url)
        val main = Promo.launch()
        val intent = Promo.await { shadowOf(main).nextStartedActivity }
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("https://android.example/saved", loadedUrl(web))
    }

    @Test
    fun configTimeOutWithAutologinShowsServerError() {
        // The 4000 ms delay exceeds the loader's 3000 ms read timeout, so the load times out.
        Promo.init(Promo.serve(200, Promo.CONFIG, delayMs = 4000))
        saveAutologin()
        val main = Promo.launch()
        Promo.close(main, ServerErrorDialog::class.java)
        assertTrue(main.isFinishing)
    }

    @Test
    fun createUrlFollowsVersionAutologinAndToken() {
        // With no config_url, createUrl is called directly and userData is set by hand instead of
        // being loaded.
        Promo.init()
        val promo = PromoInstance.getInstance()
        val saved = Constants()
        promo.settings = saved
        AppServices.userData = JSONObject(Promo.CONFIG)
        AppServices.advertisingId = "ad"
        AppServices.deviceId = "uuid"
        // The tail is the same in every case: the empty organic campaign, then the fixed ids.
        val tail = "_${promo.attributionListener.buildTrackingKey()}_tid=ad_cid=uuid"

        // Autologin on and saved version 6 against config version 7: createUrl gives PATH plus
        // tail, resets autologin to 0 and saves version 7.
        saved.saveInt(Constants.autoLoginKey, 1)
        saved.saveString(Constants.configVersionKey, "6")
        assertEquals("${Promo.PATH}$tail", promo.createUrl())
        assertEquals(0, saved.loadInt(Constants.autoLoginKey))
        assertEquals("7", saved.loadString(Constants.configVersionKey))

        // Autologin on, matching versions and no token: the host becomes android_link, and the URL
        // is saved as the autologin URL.
        saved.saveInt(Constants.autoLoginKey, 1)
        val noToken = "https://android.example/start?trackCode=T1$tail"
        assertEquals(noToken, promo.createUrl())
        assertEquals(noToken, saved.loadString(Constants.autoLoginUrlKey))

        // With a token and vp_vr saved, vp goes in p, the path under /token/autologin/ goes in
        // uri, and &token=tok is appended.
        saved.saveString(Constants.tokenKey, "tok")
        saved.saveString(Constants.vpVrKey, "vp")
        val withToken = "https://android.example/?p=vp&uri=/token/autologin/?trackCode=T1$tail&token=tok"
        assertEquals(withToken, promo.createUrl())
        assertEquals(withToken, saved.loadString(Constants.autoLoginUrlKey))
    }

    @Test
    fun replaceHostInUrlKeepsPathQueryAndFragment() {
        val promo = PromoInstance.getInstance()
        assertEquals("https://new.example/a/b?x=1#f", promo.replaceHostInUrl("https://old.example/a/b?x=1#f", "new.example"))
        // Both the old :8080 and the :80 of the new host are absent from the result.
        assertEquals("http://new.example/a?x=1", promo.replaceHostInUrl("http://old.example:8080/a?x=1", "new.example:80"))
    }
}
