/*
 * Hosts a fullscreen WebView that opens the URL built by PromoInstance, sends link navigation
 * through UrlLoadingClient and page permission requests through PermissionGrantRunnable. A page's
 * file upload goes through onShowFileChooser, which builds a camera or chooser intent and hands it
 * to startIntentWithPermission; the result returns through onActivityResult or
 * onRequestPermissionsResult into handleActivityResult, which answers the stored
 * mFilePathCallback. A handler task polls the cookies of the last saved URL every cookieDelay ms
 * and sets the cache flag to 1 once a listed cookie appears. While that flag is 0, cache and
 * history are cleared on start and on each navigation.
 */
package com.web.osflow

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StrictMode
import android.os.StrictMode.VmPolicy
import android.provider.MediaStore
import android.util.Log
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import app.promo.config.AppServices
import app.promo.config.Constants

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WebActivity : AppCompatActivity() {



    private lateinit var webView: WebView
    private lateinit var pManager: PackageManager

    /**
     * Pending upload callback from onShowFileChooser; a still-pending one is answered with null
     * before being replaced, and handleActivityResult clears it after answering.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Single-URI callback used by the pre-Lollipop branch of handleActivityResult, which returns
     * early while this is null.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Fallback URI for that pre-Lollipop branch when the result Intent is null.
     */
    private var mCapturedImageURI: Uri? = null

    /**
     * Time in ms of the last back press, reset to 0 when a second press comes within THRESHOLD.
     */
    var backLastPressed: Long = 0

    /**
     * Intent parked while permissions are being requested; onRequestPermissionsResult starts it or
     * reports a cancel, then clears it.
     */
    private var m_IntentToStart: Intent? = null
    /**
     * Request code of the last intent sent through startIntentWithPermission; -1 until then, and
     * activityResult drops any result whose code differs.
     */
    private var m_IntentCode = -1
    /**
     * "file:" plus the absolute path of the temp media file, returned to the page when the camera
     * gives back no data string.
     */
    private var mCameraPhotoPath: String? = null

    /**
     * Handler() binds to the looper of the thread building the activity, so the cookie polls run
     * on that thread.
     */
    var cookieHandler = Handler()
    var runnable: Runnable? = null
    var cookieDelay = 2000

    /**
     * Window in ms within which two back presses count as a pair.
     */
    val THRESHOLD = 2000L


    private var state: Bundle? = null

    /**
     * Delay in ms between hiding the action bar and switching the system bars to sticky immersive
     * mode.
     */
    private val UI_ANIMATION_DELAY = 2000
    private val mHideHandler = Handler()
    /**
     * Second hide step: sticky immersive flags let swiped-in bars hide again by themselves, and
     * FLAG_FULLSCREEN also hides the status bar at window level.
     */
    private val mHidePart2Runnable = Runnable {
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        decorView.systemUiVisibility = uiOptions

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    private val mHideRunnable = Runnable { hide() }


    /**
     * Forwards only results whose request code matches m_IntentCode, so codes of unrelated
     * requests are ignored.
     */
    private fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (m_IntentCode == requestCode) {
            handleActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Creates an empty file in the shared Pictures directory named "JPEG_" plus a yyyyMMdd_HHmmss
     * stamp, "_", and a random part from createTempFile; the suffix is .jpg for a photo and .mp4
     * otherwise, while the prefix stays JPEG_. Throws IOException if the file cannot be created.
     */
    @Throws(IOException::class)
    private fun createMediaFile(isPhoto: Boolean): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        return File.createTempFile(
            imageFileName,
            if (isPhoto) ".jpg" else ".mp4",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        )
    }

    /**
     * Removing the pending hide first means repeated calls leave just one hide scheduled, timed
     * from the latest call.
     */
    private fun delayedHide(delayMillis: Int) {
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    private fun getAcceptTypeCameraAction(_requested: String): String {
        return if ("video/*" == _requested) {
            MediaStore.ACTION_VIDEO_CAPTURE
        } else MediaStore.ACTION_IMAGE_CAPTURE
    }


    /**
     * Action bar goes at once; the system bars follow UI_ANIMATION_DELAY (2000 ms) later.
     */
    private fun hide() {
        supportActionBar?.hide()
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }


    /**
     * Non-sticky immersive mode: bars swiped back in stay visible until flags are applied again.
     */
    private fun hideSystemUI() {
        val decorView: View = window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
        val newUiOptions = (uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        decorView.systemUiVisibility = newUiOptions
    }

    /**
     * Must run before the first loadUrl in onCreate so the page loads with JavaScript on and these
     * clients attached.
     */
    private fun load() {
        webView.settings.javaScriptEnabled = true
        webView.settings.loadsImagesAutomatically = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.webChromeClient = object : WebChromeClient() {
            // runOnUiThread runs the decision immediately when already on the UI thread, or posts
            // it there otherwise.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread(PermissionGrantRunnable(request))
            }

            override fun onShowFileChooser(
                view: WebView,
                filePath: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Returning true below promises the page that filePath will be answered, either
                // with URIs or with null on cancel.
                this@WebActivity.runOnUiThread {

                    var permissions: Array<String>? = null

                    // This request uses MY_CAMERA_REQUEST_CODE (100), while
                    // onRequestPermissionsResult only acts on PERM_REQUEST_CODE, so its answer by
                    // itself starts nothing.
                    if (ContextCompat.checkSelfPermission(this@WebActivity.applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(
                            AppServices.CurrentActivity.get(),
                            arrayOf(Manifest.permission.CAMERA),
                            MY_CAMERA_REQUEST_CODE
                        );

                    }

                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var is_capture_enabled = false
                    var intent_array = arrayOf<Intent?>()
                    var intent_cam_type: Intent?
                    var pickerIntent: Intent? = null

                    // Default used below Lollipop, where fileChooserParams is not read.
                    var acceptTypes: Array<String> = arrayOf("image/*")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        is_capture_enabled = fileChooserParams.isCaptureEnabled
                        acceptTypes = fileChooserParams.acceptTypes
                    }

                    var requested = "image/*"
                    if (acceptTypes.isNotEmpty()) {
                        requested = acceptTypes[0]
                        if (requested == "") {
                            requested = "*/*"
                        }
                    }
                    intent_cam_type = Intent(getAcceptTypeCameraAction(requested))

                    // The camera intent is kept only if some installed app handles the capture
                    // action.
                    if (intent_cam_type.resolveActivity(pManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            // isPhoto is true only for image capture, giving a .jpg file; video
                            // capture gets .mp4.
                            photoFile = createMediaFile(
                                MediaStore.ACTION_IMAGE_CAPTURE == intent_cam_type.action
                            )
                            intent_cam_type.putExtra("PhotoPath", mCameraPhotoPath)
                            intent_cam_type.putExtra("quality", 60)
                        } catch (ex: IOException) {
                            // On failure photoFile stays null, so the camera intent is dropped
                            // below as well.
                            is_capture_enabled = false
                            Log.e("TAG", "Unable to create Image File", ex)
                        }

                        if (photoFile != null) {
                            // The "file:" prefix lets toUri in handleActivityResult rebuild a file
                            // URI; EXTRA_OUTPUT tells the camera app where to write.
                            mCameraPhotoPath = "file:" + photoFile.absolutePath
                            intent_cam_type.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile)
                            )
                        } else {
                            intent_cam_type = null
                            is_capture_enabled = false
                        }
                    } else {
                        // No camera app: the chooser is shown instead of direct capture.
                        is_capture_enabled = false
                    }

                    // Without direct capture the user gets a chooser: GET_CONTENT for the
                    // requested type, with the camera intent offered as an extra entry when it
                    // exists.
                    if (!is_capture_enabled) {
                        val i = Intent(Intent.ACTION_GET_CONTENT)
                        i.addCategory(Intent.CATEGORY_OPENABLE)
                        i.type = requested
                        intent_array =
                            if (intent_cam_type != null) {
                                // CAMERA and WRITE_EXTERNAL_STORAGE are checked only when a camera
                                // intent is offered; a plain picker starts with no permission
                                // check.
                                permissions = arrayOf(
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                                arrayOf(i, intent_cam_type)
                            } else {
                                arrayOf(i)
                            }
                        // EXTRA_INTENT is the main target and EXTRA_INITIAL_INTENTS are listed
                        // before it in the chooser.
                        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intent_array)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            chooserIntent.putExtra(Intent.EXTRA_TITLE, fileChooserParams.title)
                        }
                        pickerIntent = chooserIntent
                    } else {
                        StrictMode.setVmPolicy(VmPolicy.Builder().build())
                        pickerIntent = intent_cam_type
                        permissions = arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    }

                    // pickerIntent is non-null here: the chooser branch sets it, and the capture
                    // branch runs only when intent_cam_type was kept, since every path that nulls
                    // it also sets is_capture_enabled to false.
                    startIntentWithPermission(pickerIntent!!, INPUT_FILE_REQUEST_CODE, permissions)

                }
                return true
            }
        }
        webView.webViewClient = UrlLoadingClient()
    }

    /**
     * Request code of the early camera request in onShowFileChooser only.
     */
    val MY_CAMERA_REQUEST_CODE = 100


    /**
     * Starts a task that repeats for the life of the activity, polling cookies of the last saved
     * URL.
     */
    private fun startCheckingCookies() {

        CookieManager.getInstance().setAcceptCookie(true)

        // On the first call runnable is null, so the !! throws and the empty catch absorbs it;
        // later calls cancel the earlier task before a new one replaces it.
        try {
            cookieHandler.removeCallbacks(runnable!!)
        } catch (e: Exception) {

        }

        // Each run reposts itself at the end, so polls repeat every cookieDelay ms until onDestroy
        // removes the task.
        runnable = object : Runnable {
            override fun run() {
                // lastUrl is written by UrlLoadingClient, so only navigations passing through
                // shouldOverrideUrlLoading change which site is polled.
                val dataMap = getCookieMap(PromoInstance.getInstance().settings.loadString(Constants.PrefKey.lastUrl()))
                Log.d(">>>>>>DataCookies",dataMap.toString())
                val cookieArray = ArrayList<String>()

                cookieArray.add("_identity")
                cookieArray.add("_casino_session")
                cookieArray.add("_udid")

                for (cookie in cookieArray){
                    for ((key,_) in dataMap.entries){
                        // Trim is needed because getCookie separates pairs with "; ": for "a=1;
                        // _udid=x" the second key is " _udid".
                        if (key.trim() == cookie){
                            Log.d(">>>>Cookie Found",cookie)

                            // Once any listed cookie is seen the flag becomes 1 and is not reset
                            // here, so later starts and navigations keep cache and history.
                            if (PromoInstance.getInstance().settings.loadInt(Constants.PrefKey.cacheFlag()) == 0) {
                                PromoInstance.getInstance().settings.saveInt(Constants.PrefKey.cacheFlag(), 1)
                            }

                            if (PromoInstance.getInstance().settings.loadString(Constants.PrefKey.savedCookie()) == "") {
                                PromoInstance.getInstance().settings.saveString(Constants.PrefKey.savedCookie(), "")
                            }

                        }
                    }
                }

                cookieHandler.postDelayed(runnable!!, cookieDelay.toLong())
            }
        }

        cookieHandler.postDelayed(runnable!!, cookieDelay.toLong())


    }

    /**
     * Parses the Cookie header text for siteName into name to value pairs in order; a null result
     * from getCookie gives an empty map.
     */
    fun getCookieMap(siteName: String): Map<String, String> {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val cookieMap: MutableMap<String, String> = LinkedHashMap()
        val cookies = cookieManager.getCookie(siteName)

        if (cookies != null) {
            val cookiePairs = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (pair in cookiePairs) {
                // Splitting on every "=" keeps only the first piece of a value: "t=x=y" maps to
                // "x". Trailing empty pieces are dropped, so "a=" maps a to "". A repeated name
                // keeps the last value.
                val nameValue = pair.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                if (nameValue.size >= 2) cookieMap.put(nameValue[0], nameValue[1])
                else if (nameValue.size == 1) cookieMap.put(nameValue[0], "")
            }
        }
        return cookieMap
    }

    /**
     * Lollipop and up: OK with no data string returns the camera file path, OK with a data string
     * returns the picked URI, and anything else sends null, which the page treats as cancel.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var results: Array<Uri>? = null
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (resultCode == RESULT_OK) {
                    // A camera app writing to EXTRA_OUTPUT usually returns no data, so the saved
                    // photo path is used instead.
                    if (data?.dataString == null) {
                        if (mCameraPhotoPath != null) {
                            results = arrayOf(mCameraPhotoPath!!.toUri())
                        }
                    } else {
                        val dataString = data.dataString
                        if (dataString != null) {
                            results = arrayOf(dataString.toUri())
                        }
                    }
                }
                // The callback is cleared after answering so a later chooser does not answer this
                // one again.
                mFilePathCallback!!.onReceiveValue(results)
                mFilePathCallback = null
            } else {
                if (null == mUploadMessage) {
                    return
                }
                var mImageUri: Uri? = null
                if (resultCode == RESULT_OK) {
                    mImageUri = try {
                        if (data == null) mCapturedImageURI else data.data
                    } catch (e: Exception) {
                        Log.e("TAG", e.localizedMessage)
                        null
                    }
                }
                mUploadMessage!!.onReceiveValue(mImageUri)
                mUploadMessage = null
            }
        }
    }

    /**
     * Any exception from the handler is swallowed. A null data (camera or cancel) is passed on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Everything thrown by the handling is caught here, so a bad result cannot crash the
        // activity.
        super.onActivityResult(requestCode, resultCode, data)
        try {
            activityResult(requestCode, resultCode, data)
        } catch (_ex: Exception) {
        }
    }

    /**
     * super is not called, so back never closes the activity; it only steps back in WebView
     * history when possible.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        }

        // Presses at t and t+1500 ms: the second is within 2000 ms and resets to 0; a third press
        // then stores its own time again.
        if (System.currentTimeMillis() - backLastPressed < THRESHOLD) {
            backLastPressed = 0
        } else {
            backLastPressed = System.currentTimeMillis()
        }
    }

    /**
     * pManager and webView are set before load() because the chooser and clients use them; cookie
     * polling starts before the first page loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        hideSystemUI()

        pManager = packageManager
        webView = findViewById(R.id.webview)

        load()
        startCheckingCookies()

        when {
            // A saved WebView bundle restores the previous pages; otherwise the start URL is
            // loaded fresh.
            state != null -> {
                webView.restoreState(state!!)
            }
            else -> {

                // With flag 0, cache, history and cookies are wiped before the start URL loads.
                if (PromoInstance.getInstance().settings.loadInt(Constants.PrefKey.cacheFlag()) == 0) {
                    webView.clearCache(true)
                    webView.clearHistory()
                    PromoInstance.getInstance().clearCookies(applicationContext)
                }

                webView.loadUrl(PromoInstance.getInstance().createUrl())

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the task stops the repeating poll, which would otherwise keep running and keep
        // this activity referenced after destruction.
        runnable?.let { cookieHandler.removeCallbacks(it) }
    }

    override fun onPause() {
        super.onPause()
        // Only the first hide step is cancelled; a second step already posted by hide() still
        // runs.
        mHideHandler.removeCallbacks(mHideRunnable)
    }

    override fun onProvideKeyboardShortcuts(
        data: MutableList<KeyboardShortcutGroup>?,
        menu: Menu?,
        deviceId: Int
    ) {
        super.onProvideKeyboardShortcuts(data, menu, deviceId)
        // Showing the shortcuts UI can bring the bars back, so immersive mode and FLAG_FULLSCREEN
        // are set again.
        hideSystemUI()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Starts the intent kept by startIntentWithPermission once the camera may be used; otherwise
     * the page's chooser is answered as cancelled.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Any grant result for CAMERA is enough; WRITE_EXTERNAL_STORAGE is not checked again
        // before starting.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERM_REQUEST_CODE && m_IntentToStart != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(m_IntentToStart, m_IntentCode)
            } else {
                handleActivityResult(m_IntentCode, RESULT_CANCELED, null)
            }
            m_IntentToStart = null
        }
    }

    override fun onResume() {
        super.onResume()
        // Hides the action bar 300 ms after each resume and the system bars 2000 ms after that.
        delayedHide(300)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on every focus change, gained or lost, so a dialog closing does not leave the
        // status bar shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * m_IntentCode is set first so activityResult accepts the result whether the intent starts now
     * or after the permission answer. A null or fully granted list starts the intent at once.
     */
    fun startIntentWithPermission(
        _intent: Intent?,
        _code: Int,
        _perm: Array<String>?
    ) {
        m_IntentCode = _code
        if (_perm != null) {
            for (s in _perm) {
                if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                    // Requests the whole list, not only the missing permission, and keeps the
                    // intent in m_IntentToStart for onRequestPermissionsResult to start.
                    ActivityCompat.requestPermissions(this, _perm, PERM_REQUEST_CODE)
                    m_IntentToStart = _intent
                    return
                }
            }
        }
        startActivityForResult(_intent, _code)
    }

    companion object {
        /**
         * File chooser result code, matched in handleActivityResult.
         */
        const val INPUT_FILE_REQUEST_CODE = 102
        /**
         * Permission request code that onRequestPermissionsResult acts on.
         */
        const val PERM_REQUEST_CODE = 142
    }
}
