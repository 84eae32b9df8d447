/*
 * setup drives MainActivity through create, start, resume and visible in one call, with the
 * MainApplication given in Config in place of a default application.
 */
package com.fensario.BonusCasinos

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start under Robolectric, its host here: Robolectric creates the manifest's
 * MainApplication, then MainActivity is launched as Android would. The maker's config key is
 * withheld, so it stops in MainApplication at PromoInstance.decryptData. Not a test: the README's
 * start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class AppStart {
    @Test
    fun start() {
        // Any exception thrown by MainApplication or MainActivity during those steps surfaces from
        // this call.
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
