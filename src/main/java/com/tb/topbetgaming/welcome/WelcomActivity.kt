/*
 * Hosts a full-screen WebView whose content depends on the launching intent. With no "type" extra
 * it loads a fixed start page and hides the title bar, with "url" it loads the given address, and
 * with "html" it renders the extra as markup. A WebViewClient sends links that match
 * StringUtils.getUrlPatterns, and messenger schemes, out to other apps. A WebChromeClient turns
 * page file inputs into picker intents whose results come back through fileChooserLauncher into
 * filePathCallback, and a download listener saves data:image URLs. Pages reach native code through
 * the "external" JavaScript object, which can open new instances of this activity, hand URLs to
 * other apps, or return the device identifiers gathered in onCreate.
 */
package com.tb.topbetgaming.welcome

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.adjust.sdk.Adjust
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.tb.topbetgaming.R
import com.tb.topbetgaming.utils.StringUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

import util.showToast

class WelcomActivity : AppCompatActivity(){
    /**
     * Holds the target address, or the raw HTML markup when type is "html". It is read from the
     * "url" extra in onCreate.
     */
    private var url: String? = null
    /**
     * Holds null, "url" or "html" from the "type" extra. It decides what onCreate loads, whether
     * the title bar shows, and whether back navigates inside the page.
     */
    private var type: String? = null
    private var gameName: String? = null
    private var fastestDomain: String? = null
    private lateinit var webview: WebView
    private lateinit var cancelImg: ImageView
    /**
     * Pending callback from the page's file input. onShowFileChooser sets it, and
     * handleChooserResult clears it after answering, so one request gets one reply.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val mode = 1
    private val homeQuery = "home=1"
    /**
     * A background thread in onCreate fills this in. It stays empty until that lookup finishes, or
     * for good if the lookup fails, so dataFromNative can return an empty string early on.
     */
    private var advertisingId = ""
    /**
     * Set from Adjust.getAdid in onCreate before any page loads, and returned to the page by
     * dataFromNative.
     */
    private lateinit var adjustDeviceId: String
    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registration before the activity starts. Results go to handleChooserResult.
     */
    private val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleChooserResult(result)
        }
    private var pendingUrl = ""
    /**
     * Lets the anonymous WebChromeClient store the page's callback on the activity, because its
     * own parameter of the same name shadows the field.
     */
    fun setFilePathCallback(cb: ValueCallback<Array<Uri>>?) {
        filePathCallback = cb
    }

    private fun resetState() {
    }
    /**
     * Answers the page's file input with a one-element URI array on RESULT_OK, otherwise with
     * null, which the WebView treats as no selection. The field is nulled afterwards so a later
     * result cannot answer a callback that was already used.
     */
    private fun handleChooserResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val intent = result.data
            val uri = intent?.data
            // With no stored callback there is nothing to answer, so the method returns before
            // reading the URI.
            val callback = filePathCallback ?: return
            try {
                if (uri != null) {
                    callback.onReceiveValue(arrayOf(uri))
                } else {
                    callback.onReceiveValue(null)
                }
            } catch (e: Exception) {
            }
        } else {
            filePathCallback?.onReceiveValue(null)
        }
        filePathCallback = null
    }

    /**
     * Hands the private launcher to the chrome client created in onCreate.
     */
    fun getFileChooserLauncher(): ActivityResultLauncher<Intent> {
        return fileChooserLauncher
    }

    /**
     * Result path for requests started through startActivityForResult. On success it forwards the
     * returned URI to the page callback. On any other result code it sends an empty array and
     * shows a toast; if no callback is pending, the !! throws, the catch swallows it, and the
     * toast still shows.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (data?.data != null) {
                val uris = arrayOf(Uri.parse(data.dataString))
                filePathCallback?.onReceiveValue(uris)
            }
        } else {
            try {
                filePathCallback!!.onReceiveValue(arrayOf())
                filePathCallback = null
            } catch (e: Exception) {
            }
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * In "html" mode, or when the WebView has no history, back leaves the activity; otherwise it
     * steps back one page.
     */
    override fun onBackPressed() {
        if ("html"==type||!webview.canGoBack()){
            super.onBackPressed()
        }else{
            webview.goBack()
        }
    }

    @SuppressLint("MissingInflatedId", "SetJavaScriptEnabled", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar before the layout is inflated.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_welcom)
        // Any of these extras may be absent; the type value decides further down which of them are
        // needed.
        url = intent.getStringExtra("url")
        type = intent.getStringExtra("type")
        gameName = intent.getStringExtra("gameName")
        fastestDomain = intent.getStringExtra("FASTEST_DOMAIN")
        // The advertising ID client must not run on the main thread
        Thread {
            try {
                // getAdvertisingIdInfo blocks and can throw, for example when Play services are
                // unavailable. A failure is only logged and advertisingId stays empty.
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext).id
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
        // Read synchronously on the main thread; the value is kept for dataFromNative.
        adjustDeviceId = Adjust.getAdid()
        val txt = findViewById<TextView>(R.id.title)
        val title = findViewById<RelativeLayout>(R.id.title_bar)
        cancelImg = findViewById(R.id.iv_close_id)
        // Without a type the title bar is hidden; otherwise it shows gameName, which may be null.
        if (type == null) {
            title.visibility = View.GONE
        } else {
            txt.text = gameName
        }
        // back_view closes the activity outright. The close icon calls the superclass back
        // handler, which skips the WebView history step in this class's onBackPressed.
        findViewById<ImageView>(R.id.back_view).setOnClickListener { finish() }
        cancelImg.setOnClickListener { super.onBackPressed() }
        webview = findViewById(R.id.newWebView)
        // Blocks plain HTTP sub-resources on HTTPS pages.
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Passing true also clears disk-cached files, so each launch fetches the content again.
        webview.clearCache(true)
        webview.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                val acceptTypes = fileChooserParams?.acceptTypes
                val hasImageType = acceptTypes?.any { it.startsWith("image/") } == true
                val hasVideoType = acceptTypes?.any { it.startsWith("video/") } == true
                // Stored before the launch so handleChooserResult can answer it.
                setFilePathCallback(filePathCallback)
                val intent: Intent
                // Pages accepting both images and videos get the document picker
                if (acceptTypes?.isNotEmpty() == true &&
                    acceptTypes.indexOfFirst { it.isNotEmpty() } != -1 &&
                    !(hasImageType && hasVideoType)
                ) {
                    try {
                        intent =
                            Intent(Intent.ACTION_GET_CONTENT).apply {
                                // Only the first accept type becomes the MIME filter; the other
                                // entries are not passed on.
                                type = acceptTypes[0]
                            }
                        getFileChooserLauncher()
                    } catch (e: Exception) {
                        resetState()
                        return true
                    }
                } else {
                    try {
                        intent =
                            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                type = "*/*"
                                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                            }
                        getFileChooserLauncher()
                    } catch (e: Exception) {
                        resetState()
                        return true
                    }
                }
                try {
                    getFileChooserLauncher().launch(intent)
                    return true
                } catch (e: Exception) {
                    resetState()
                    return true
                }
            }
        }
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                if (error?.errorCode == ERROR_HOST_LOOKUP ||
                    error?.errorCode == ERROR_CONNECT
                ) {
                } else {
                    error?.errorCode
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                val networkErrorCodes = listOf(
                    400,
                    403,
                    401,
                    ERROR_HOST_LOOKUP,
                    ERROR_CONNECT,
                    ERROR_TIMEOUT
                )

                if (errorResponse != null && errorResponse.statusCode in networkErrorCodes) {
                }
            }

            // Cancels the load on any certificate error, so pages with invalid certificates are
            // not displayed.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
                handler.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // The patterns are compiled again on every navigation, and find() matches anywhere
                // in the URL, not only the whole string.
                val urlPatterns = StringUtils.getUrlPatterns().map { Pattern.compile(it) }

                // Check if the URL matches any of the patterns
                if (urlPatterns.any { pattern -> pattern.matcher(url).find() }) {
                    // The URL matches one of the patterns, open it as a link
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        // If no app can handle the URL, the exception is swallowed and the
                        // navigation still counts as consumed, so the page stays where it is.
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }
                if ((url?.startsWith("tg:") == true) || (url?.startsWith("tg://") == true) || (url?.startsWith(
                        "telegram:"
                    ) == true)
                ) {
                    // Hides the close icon once a messenger link has been handed off.
                    cancelImg.visibility = View.GONE
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                } else if ((url?.startsWith("whatsapp://") == true) || (url?.startsWith(
                        "wa:"
                    ) == true)
                ) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                } else {
                    Log.d("TAG", "weclomeAct1212: " + url + " " )
                    // The default implementation returns false, so the WebView loads the URL
                    // itself.
                    return super.shouldOverrideUrlLoading(view, url)
                }
            }
        }
        webview.settings.domStorageEnabled = true
        // JavaScript must be on for the "external" bridge added below to be callable from the
        // page.
        webview.settings.javaScriptEnabled = true;
        webview.settings.allowUniversalAccessFromFileURLs = false
        webview.settings.allowFileAccessFromFileURLs = false
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccess = true
        // Turns on the wide viewport and built-in pinch zoom, with the on-screen zoom buttons
        // hidden.
        webview.settings.useWideViewPort = true
        webview.settings.setSupportZoom(true)
        webview.settings.builtInZoomControls = true
        webview.settings.displayZoomControls = false
        // data:image downloads are decoded and written to the public Downloads folder. Every other
        // download URL goes to an ACTION_VIEW intent, and failures there are ignored. For a
        // data:image/png URL, the bytes after "base64," are saved as the current millisecond count
        // plus ".jpg" and scanned as image/jpeg, whatever the declared format.
        webview.setDownloadListener(
            DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                if (url?.startsWith("data:image") == true) {
                    // Extract the base64 data from the URL
                    val base64Data = url.substringAfter("base64,")

                    // Decode the base64 data into bytes
                    val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)

                    // Save image bytes to a file
                    val picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    // Two images saved within the same millisecond would get the same name.
                    val fileName = System.currentTimeMillis().toString() + ".jpg" // Generate unique file name
                    val file = File(picturesDirectory, fileName)
                    try {
                        FileOutputStream(file).use { fos ->
                            fos.write(decodedBytes)
                        }
                        // Registers the new file with the media scanner so gallery apps can see it
                        // without waiting for a full scan.
                        MediaScannerConnection.scanFile(
                            applicationContext,
                            arrayOf(file.absolutePath),
                            arrayOf("image/jpeg"),
                            null
                        )
                        showToast(this@WelcomActivity, "Image Saved")
                    } catch (e: IOException) {
                        e.printStackTrace()
                        showToast(this@WelcomActivity, "Image Not Saved")
                    }catch (e:Exception){
                        e.printStackTrace()
                        showToast(this@WelcomActivity, "Image Not Saved")
                    }
                }else{
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }catch (e:Exception){

                    }
                }
            })
        // 将JavaScript接口注入到WebView中
        webview.addJavascriptInterface(object : Any() {
            // Page requests enter here, and the WebView calls this on a background thread rather
            // than the main thread. For "game" it reads data.url, data.returnType and an optional
            // data.gameName that defaults to the app name, then starts a new instance of this
            // activity: returnType 1 loads the URL, 2 renders it as HTML, and any other value does
            // nothing. "recharge" and "downloadAPK" open data.url in an external viewer. Missing
            // keys or bad JSON throw, and the outer catch only logs the error.
            @JavascriptInterface
            fun callNativeMethod(obj: String?) {
                try {
                    val jsonData = JSONObject(obj)
                    Log.d("jsonData", jsonData.toString())
                    val type = jsonData.getString("type")
                    if (("game" == type)) {
                        val data = jsonData.getJSONObject("data")
                        val onlineUrl = data.getString("url")
                        val gameName = data.optString("gameName", getString(R.string.app_name))
                        val returnType = data.getInt("returnType")
                        when (returnType) {
                            1 -> {
                                val intent = Intent()
                                intent.setClass(applicationContext, WelcomActivity::class.java)
                                intent.putExtra("url", onlineUrl)
                                intent.putExtra("type", "url")
                                intent.putExtra("gameName", gameName)
                                startActivity(intent)
                            }

                            2 -> {
                                val intent = Intent()
                                intent.setClass(applicationContext, WelcomActivity::class.java)
                                intent.putExtra("url", onlineUrl)
                                intent.putExtra("type", "html")
                                intent.putExtra("gameName", gameName)
                                startActivity(intent)
                            }

                            else -> return
                        }
                    } else {
                        if ("recharge" == type) {
                            val data = jsonData.getJSONObject("data")
                            val url = data.getString("url")

                            // Create a list of Pattern objects from the URL patterns
                            val urlPatterns = StringUtils.getUrlPatterns().map { Pattern.compile(it) }

                            // Check if the URL matches any of the patterns
                            if (urlPatterns.any { pattern -> pattern.matcher(url).find() }) {
                                // The URL matches one of the patterns, open it as a link
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                // Unlike the navigation handler, this does not catch
                                // ActivityNotFoundException, so a missing handler reaches the
                                // outer catch and is only logged.
                                startActivity(intent)
                            } else {
                                // The URL does not match any of the patterns, start the activity
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(intent)
                            }
                            return
                        }
                        if ("downloadAPK" == type) {
                            val data = jsonData.getJSONObject("data")
                            val apkUrl = data.getString("url")

                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
                            startActivity(intent)

                            return
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            @JavascriptInterface
            @kotlin.jvm.Throws(JSONException::class)
            fun callAnalysisEvents(obj: String?) {
                val jsonData = if (obj != null) JSONObject(obj) else null
                Log.d("jsonData1", jsonData.toString())
                var eventType = jsonData?.getString("type")
                when (eventType) {
                    "recharge" -> {
                    }
                    "register" -> {
                    }
                    "login" -> {
                    }
                    "first_purchase" -> {
                    }
                    "purchase" -> {
                    }
                }
            }

            @JavascriptInterface
            @kotlin.jvm.Throws(JSONException::class)
            fun dataFromNative(json: String): String {
                val jsonData = JSONObject(json)
                val type = jsonData.getJSONObject("data").getString("type")
                if (type == "advertisingId") {
                    return advertisingId
                } else if (type == "adjustDeviceId") {
                    return adjustDeviceId
                }
                return ""
            }
        }, "external")
        // Chooses what to show from the type extra; any other non-null value leaves the WebView
        // empty.
        when {
            type == null -> {
                // Without a type, a fixed start page is loaded.
                webview.loadUrl("https://www.game-portal.example/#/register?invitationCode=74314100003")
                Log.d("TAG", "weclomeAct1212: " + url + " " )
            }

            "url" == type -> {
                // url!! throws if the intent set a type but no url extra. Instances started by
                // callNativeMethod always set both extras.
                webview.loadUrl(url!!)
                Log.d("TAG", "weclomeAct1212: " + url + " " )
            }

            "html" == type -> {
                // With a null base URL the markup gets about:blank as its base, so relative links
                // inside it do not resolve against a server.
                webview.loadDataWithBaseURL(null, url!!, "text/html", "utf-8", null)
                Log.d("TAG", "weclomeAct1212: " + url + " " )
            }
        }
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }
}
