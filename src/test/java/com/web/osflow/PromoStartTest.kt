/*
 * Checks what WebOSPromo.onInit starts from the decrypted config, and what the launch screen does
 * with no connection. Each test resets the shared state first, and some call Promo.init more than
 * once to compare config choices in the same process.
 */
package com.web.osflow

import android.content.pm.ActivityInfo
import app.error.dialog.NoInternetDialog
import app.promo.config.AppServices
import app.promo.config.Constants
import com.appsflyer.AppsFlyerLib
import com.chartboost.sdk.Chartboost
import com.facebook.FacebookSdk
import com.fensario.BonusCasinos.PTPlayer
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 and 2: the start, and the launch screen without a connection. */
@RunWith(RobolectricTestRunner::class)
class PromoStartTest {
    @Before
    fun setUp() = Promo.reset()

    @Test
    fun startDecryptsConfigAndStartsServices() {
        // Each service is checked through the static fields its SDK class keeps: the Facebook id,
        // the OneSignal flag, the AppsFlyer dev key and the Chartboost id and signature.
        Promo.init(notification = true, chartboostId = "cb-id")
        assertSame(Promo.app, AppServices.application)
        assertEquals("fb-app-id", FacebookSdk.applicationId)
        assertTrue(FacebookSdk.fullyInitialized)
        assertTrue(OneSignal.initialized)
        assertEquals("af-dev-key", AppsFlyerLib.getInstance().devKey)
        assertEquals("cb-id", Chartboost.appId)
        assertEquals("cb-signature", Chartboost.appSignature)
    }

    @Test
    fun startSkipsWhatTheConfigOrConnectionRulesOut() {
        // notification false skips OneSignal, and an empty chartboost_id skips Chartboost.
        Promo.init(notification = false, chartboostId = "")
        assertFalse(OneSignal.initialized)
        assertNull(Chartboost.appId)

        // devKey is cleared by hand because reset ran only before the test; offline, neither
        // AppsFlyer nor Chartboost starts, even with an id.
        AppsFlyerLib.getInstance().devKey = null
        Promo.offline()
        Promo.init(chartboostId = "cb-id")
        assertNull(AppsFlyerLib.getInstance().devKey)
        assertNull(Chartboost.appId)
    }

    @Test
    fun offlineLaunchOpensLocalGame() {
        // Offline without autologin: the game starts in landscape, and the device id is still
        // filled in.
        Promo.offline()
        Promo.init()
        val main = Promo.launch()
        assertEquals(PTPlayer::class.java.name, Promo.startedClass(main))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        assertFalse(AppServices.deviceId.isEmpty())
    }

    @Test
    fun offlineLaunchWithAutologinShowsNoInternetAndCloseEndsIt() {
        Promo.offline()
        Promo.init()
        // Saved after init but before launch, autologin makes the offline launch show
        // NoInternetDialog instead of the game.
        Constants().saveInt(Constants.autoLoginKey, 1)
        val main = Promo.launchWithDialogRecreated(NoInternetDialog::class.java)
        Promo.close(main, NoInternetDialog::class.java)
        assertTrue(main.isFinishing)
    }
}
