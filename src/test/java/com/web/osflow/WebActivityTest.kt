/*
 * Builds the promo page through the full start flow before each test, then drives the WebView's
 * clients, cookies, back key, file chooser and permission handling directly through Robolectric
 * shadows. Setup needs the loopback config server, which tearDown stops; saved reads
 * PromoInstance's current settings, which use the same preference file as Constants.
 */
package com.web.osflow

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.promo.config.Constants
import com.appsflyer.AppsFlyerLib
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Jobs 6 to 10: the promo page, navigation, session watch, file upload and page permissions. */
@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private lateinit var page: ActivityController<WebActivity>
    private lateinit var web: WebActivity
    private lateinit var view: WebView
    private val saved get() = PromoInstance.getInstance().settings

    @Before
    fun setUp() {
        Promo.reset()
        page = Promo.openPromoPage()
        web = page.get()
        view = web.findViewById(R.id.webview)
    }

    @After
    fun tearDown() = Promo.stop()

    @Test
    fun pageStartsCleanUntilASessionIsKept() {
        assertTrue(view.settings.javaScriptEnabled)
        // On the first open, with cacheFlag 0, the page clears cache and history; once cacheFlag
        // is 1, a new WebActivity keeps its cache.
        assertTrue(shadowOf(view).wasClearCacheCalled())
        assertTrue(shadowOf(view).wasClearHistoryCalled())

        saved.saveInt(Constants.PrefKey.cacheFlag(), 1)
        // Built without an intent, so only the saved flag differs from the first page.
        val again = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        assertFalse(shadowOf(again.findViewById<WebView>(R.id.webview)).wasClearCacheCalled())
    }

    @Test
    fun linkStaysInWebViewAndIsSavedAndTracked() {
        val url = "https://promo.example/next"
        // true means the WebView loads the link itself; the URL is also saved as lastUrl and
        // logged as a page_view event.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, url))
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        assertEquals(url, saved.loadString(Constants.PrefKey.lastUrl()))
        assertEquals(url, AppsFlyerLib.getInstance().loggedEventValues.last()["url"])
    }

    @Test
    fun sessionCookieOnLastUrlSetsCacheFlag() {
        val url = "https://promo.example/next"
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, url)
        // A cookie without _casino_session leaves cacheFlag at 0 after one cookieDelay of
        // main-looper time; adding the session cookie sets it to 1.
        CookieManager.getInstance().setCookie(url, "theme=dark")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(web.cookieDelay.toLong()))
        assertEquals(0, saved.loadInt(Constants.PrefKey.cacheFlag()))

        CookieManager.getInstance().setCookie(url, "_casino_session=abc")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(web.cookieDelay.toLong()))
        assertEquals(1, saved.loadInt(Constants.PrefKey.cacheFlag()))

        // destroy must leave no pending cookie check queued on cookieHandler.
        page.destroy()
        assertFalse(web.cookieHandler.hasCallbacks(web.runnable!!))
    }

    @Test
    fun cookieMapSplitsNamesAndValues() {
        val url = "https://promo.example/"
        CookieManager.getInstance().setCookie(url, "a=1")
        CookieManager.getInstance().setCookie(url, "t=x=y")
        // The cookie string is "a=1; t=x=y": splitting on ";" keeps the space before t, and
        // splitting on "=" keeps only x, so the map holds a to 1 and " t" to x; a URL with no
        // cookies gives an empty map.
        assertEquals(mapOf("a" to "1", " t" to "x"), web.getCookieMap(url))
        assertTrue(web.getCookieMap("https://other.example/").isEmpty())
    }

    @Test
    fun backStepsBackInPageHistory() {
        shadowOf(view).pushEntryToHistory("https://promo.example/one")
        shadowOf(view).pushEntryToHistory("https://promo.example/two")
        // With two entries in the history, back goes to the first and the activity stays open.
        web.onBackPressed()
        assertEquals("https://promo.example/one", view.originalUrl)
        assertFalse(web.isFinishing)
    }

    /**
     * Minimal FileChooserParams: the one accept type and the capture flag are what the chooser
     * tests vary.
     */
    private fun params(accept: String, capture: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    private fun addCamera() {
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } }
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the chooser finds a camera app.
        shadowOf(web.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    }

    private fun showChooser(accept: String, capture: Boolean): List<Array<Uri>?> {
        val received = mutableListOf<Array<Uri>?>()
        // Collects each value the page's callback receives, one entry per answered chooser.
        shadowOf(view).webChromeClient.onShowFileChooser(view, ValueCallback { received.add(it) }, params(accept, capture))
        return received
    }

    /** Opens the page's chooser and answers it; gives what the page's callback received. */
    private fun choose(accept: String, capture: Boolean, resultCode: Int, data: Intent?, action: String = Intent.ACTION_CHOOSER): List<Array<Uri>?> {
        val received = showChooser(accept, capture)
        val started = shadowOf(web).nextStartedActivityForResult
        assertEquals(WebActivity.INPUT_FILE_REQUEST_CODE, started.requestCode)
        assertEquals(action, started.intent.action)
        shadowOf(web).receiveResult(started.intent, resultCode, data)
        return received
    }

    @Test
    fun fileChooserAnswersPickedUriCameraFileOrNull() {
        // With both permissions granted, the chooser starts without asking for them first.
        shadowOf(Promo.app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picked = Uri.parse("content://media/external/images/1")
        val pick = choose("image/*", false, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(1, pick.size)
        assertArrayEquals(arrayOf(picked), pick[0])

        // A cancel answers the page with a single null, with or without capture.
        assertEquals(listOf<Array<Uri>?>(null), choose("image/*", false, Activity.RESULT_CANCELED, null))
        // pick still has one entry, so later choosers do not call an earlier callback again.
        assertEquals(1, pick.size)
        assertEquals(listOf<Array<Uri>?>(null), choose("image/*", true, Activity.RESULT_CANCELED, null))

        addCamera()
        // image/jpeg with capture and a camera present starts ACTION_IMAGE_CAPTURE directly;
        // RESULT_OK with null or empty data answers with a file URI ending in .jpg.
        val shot = choose("image/jpeg", true, Activity.RESULT_OK, null, MediaStore.ACTION_IMAGE_CAPTURE)
        assertEquals(1, shot.size)
        assertEquals("file", shot[0]!!.single().scheme)
        assertTrue(shot[0]!!.single().path!!.endsWith(".jpg"))
        val emptyResult = choose("image/jpeg", true, Activity.RESULT_OK, Intent(), MediaStore.ACTION_IMAGE_CAPTURE)
        assertEquals("file", emptyResult[0]!!.single().scheme)
    }

    @Test
    fun fileChooserWaitsForCameraPermissionThenStartsOrCancels() {
        addCamera()
        val perms = arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Delivers a permission result the way Robolectric does, as an activity result carrying
        // the names and codes, where -1 is denied and 0 is granted.
        fun answer(vararg results: Int) {
            val request = shadowOf(web).nextStartedActivityForResult
            assertEquals(WebActivity.PERM_REQUEST_CODE, request.requestCode)
            shadowOf(web).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        }
        // Without permissions, the chooser first asks for CAMERA and WRITE_EXTERNAL_STORAGE; with
        // both denied, the page gets null.
        val denied = showChooser("image/*", false)
        answer(-1, -1)
        assertEquals(listOf<Array<Uri>?>(null), denied)

        showChooser("image/*", false)
        // With the camera granted and storage denied, the chooser still opens ACTION_CHOOSER.
        shadowOf(Promo.app).grantPermissions(android.Manifest.permission.CAMERA)
        answer(0, -1)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(web).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun pagePermissionGrantedOnlyForLocalFiles() {
        // Records what the client does with the request, in place of a request from a real
        // WebView.
        class Request(private val from: String) : PermissionRequest() {
            var granted: Array<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse(from)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        val local = Request("file:///")
        val remote = Request("https://promo.example/")
        shadowOf(view).webChromeClient.onPermissionRequest(local)
        shadowOf(view).webChromeClient.onPermissionRequest(remote)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), local.granted)
        assertFalse(local.denied)
        assertNull(remote.granted)
        assertTrue(remote.denied)
    }
}
