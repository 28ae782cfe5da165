/*
 * Exercises WelcomActivity, a screen that shows the portal or a game in a WebView. Each test
 * starts the screen from an intent with string extras, then drives the WebView's clients, download
 * listener and JavaScript bridge through Robolectric shadows. The helpers stand in for what a page
 * or the system would do: external calls a bridge method by reflection, viewed takes the next
 * started intent and checks that it is a view intent, and chooserParams fakes a file input's
 * request. Each test or loop round starts a fresh screen, because reading the next started intent
 * consumes it and the shadows keep state per activity.
 */
package com.tb.topbetgaming.welcome

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.adjust.sdk.Adjust
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.tb.topbetgaming.R
import com.tb.topbetgaming.start
import com.tb.topbetgaming.startHandedOn
import com.tb.topbetgaming.startLauncher
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WelcomActivityTest {

    /**
     * One URL serves as a game link, as a plain link that stays in the WebView and, with .apk
     * appended, as a download link.
     */
    private val gameUrl = "https://games.example/slots"

    // A screen started as the app starts it: from an Intent carrying the extras
    private fun screen(vararg extras: Pair<String, String>) =
        start(Intent(RuntimeEnvironment.getApplication(), WelcomActivity::class.java).apply {
            // With no pairs the intent carries no extras, and the tests call such a screen the
            // portal.
            extras.forEach { putExtra(it.first, it.second) }
        }) as WelcomActivity

    /**
     * Looks up the WebView under newWebView again on each use.
     */
    private val Activity.web get() = findViewById<WebView>(R.id.newWebView)

    // Calls a method of the `external` object that the screen gave its WebView, as a page does
    private fun Activity.external(method: String, json: String): Any? {
        // Gets the object that was registered with the WebView under the name external, which is
        // what page scripts would see.
        val bridge = shadowOf(web).getJavascriptInterface("external")
        try {
            // Finds the method by name with one String parameter and passes the JSON as a page
            // would; reflection wraps anything the method throws in InvocationTargetException.
            return bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, json)
        } catch (e: InvocationTargetException) {
            // Rethrows the method's own exception, so a test sees a failing bridge call rather
            // than a reflection error.
            throw e.targetException
        }
    }

    // The URL of the view intent that the screen started, if any
    private fun Activity.viewed(): String? = shadowOf(this).nextStartedActivity?.let {
        // Each call takes the next queued intent and gets null once none is left; a started intent
        // that is not ACTION_VIEW fails the test here.
        assertEquals(Intent.ACTION_VIEW, it.action)
        it.dataString
    }

    /**
     * Fakes a file input that asks for one file with capture off; only the accepted MIME types
     * change from test to test.
     */
    private fun chooserParams(vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test
    fun portalHidesTheTitleBarAndLoadsTheRegisterPage() {
        // Reached the way a user reaches it, through the launcher's handoff, so the extras are
        // whatever the launcher set.
        val portal = startHandedOn(startLauncher())
        assertEquals(View.GONE, portal.findViewById<View>(R.id.title_bar).visibility)
        // The launcher's extra is the http URL with a placeholder code, yet this https URL is what
        // loads, so the screen does not load that extra as given.
        assertEquals(
            "https://www.game-portal.example/#/register?invitationCode=74314100003",
            shadowOf(portal.web).lastLoadedUrl
        )
        assertTrue(portal.web.settings.javaScriptEnabled && portal.web.settings.domStorageEnabled)
        // No script over plain HTTP reaches the page that holds the bridge
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, portal.web.settings.mixedContentMode)
    }

    @Test
    fun urlGameScreenShowsTheGameNameAndLoadsTheUrl() {
        // A url-type screen shows the title bar with gameName as its title and loads url as a
        // link.
        val game = screen("type" to "url", "url" to gameUrl, "gameName" to "Slots")
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.title_bar).visibility)
        assertEquals("Slots", game.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(gameUrl, shadowOf(game.web).lastLoadedUrl)
    }

    @Test
    fun htmlGameScreenShowsTheGivenHtml() {
        // For type html the url extra holds the markup itself, which is loaded as data rather than
        // as a link.
        val game = screen("type" to "html", "url" to "<p>Play</p>")
        assertEquals("<p>Play</p>", shadowOf(game.web).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun backGoesBackInTheWebViewElseClosesAndTheIconsClose() {
        val game = screen("type" to "url", "url" to gameUrl)
        // setCanGoBack fakes the WebView's history; with history, back goes back one page and the
        // screen stays open.
        shadowOf(game.web).setCanGoBack(true)
        game.onBackPressed()
        assertEquals(1, shadowOf(game.web).goBackInvocations)
        assertFalse(game.isFinishing)
        // Without history, back closes the screen.
        shadowOf(game.web).setCanGoBack(false)
        game.onBackPressed()
        assertTrue(game.isFinishing)

        // An html screen closes on back even when the WebView reports history, and goBack is never
        // called.
        val html = screen("type" to "html", "url" to "<p>Play</p>")
        shadowOf(html.web).setCanGoBack(true)
        html.onBackPressed()
        assertEquals(0, shadowOf(html.web).goBackInvocations)
        assertTrue(html.isFinishing)

        // back_view and iv_close_id each close the screen; each icon gets a fresh screen, because
        // one that is already finishing would prove nothing.
        for (icon in listOf(R.id.back_view, R.id.iv_close_id)) {
            val screen = screen("type" to "url", "url" to gameUrl)
            screen.findViewById<View>(icon).performClick()
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun otherAppsLinksOpenOutsideAndOtherLinksStayInTheWebView() {
        val portal = screen()
        val client = shadowOf(portal.web).webViewClient
        // true means the WebView does not load the link itself and the screen starts a view intent
        // for it instead; t.me web links and the tg and whatsapp schemes are all handed out this
        // way.
        assertTrue(client.shouldOverrideUrlLoading(portal.web, "https://t.me/topbet"))
        assertEquals("https://t.me/topbet", portal.viewed())
        assertTrue(client.shouldOverrideUrlLoading(portal.web, "tg://resolve?domain=topbet"))
        assertEquals("tg://resolve?domain=topbet", portal.viewed())
        // The close icon stays hidden on this screen even after a link is handed out.
        assertEquals(View.GONE, portal.findViewById<View>(R.id.iv_close_id).visibility)
        assertTrue(client.shouldOverrideUrlLoading(portal.web, "whatsapp://send?text=hi"))
        assertEquals("whatsapp://send?text=hi", portal.viewed())
        // false lets the WebView load the link, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(portal.web, gameUrl))
        assertNull(portal.viewed())
    }

    @Test
    fun otherAppsLinksWithoutTheAppDoNotCrash() {
        val portal = screen()
        // checkActivities(true) makes starting an intent that no activity resolves throw, as it
        // would on a device without Telegram or WhatsApp.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val client = shadowOf(portal.web).webViewClient
        for (link in listOf("https://t.me/topbet", "tg://resolve?domain=topbet", "whatsapp://send?text=hi")) {
            // The result is still true for each link, so the screen catches the failure and the
            // WebView does not load the link either.
            assertTrue(client.shouldOverrideUrlLoading(portal.web, link))
        }
    }

    @Test
    fun sslErrorCancelsTheLoad() {
        val portal = screen()
        var cancelled = false
        // Only cancel is overridden, so the test sees just whether the client called it.
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // A null SslError is passed, so the client cancels without reading the error.
        shadowOf(portal.web).webViewClient.onReceivedSslError(portal.web, handler, null)
        assertTrue(cancelled)
    }

    @Test
    fun fileInputOpensThePickerAndThePickedUriReachesThePage() {
        val portal = screen()
        var picked: Array<Uri>? = null
        shadowOf(portal.web).webChromeClient
            .onShowFileChooser(portal.web, ValueCallback { picked = it }, chooserParams("image/png"))
        // The picker is started for a result; with a single accepted type it uses
        // ACTION_GET_CONTENT with that type as the intent's MIME type.
        val request = shadowOf(portal).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/png", request.type)
        val uri = Uri.parse("content://media/external/images/1")
        // Handing the result back through the shadow runs the screen's result handling, which
        // gives the page's callback the picked URI as a one-element array.
        shadowOf(portal).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), picked)
    }

    @Test
    fun imagesAndVideosOrNoTypeGetTheDocumentPicker() {
        // Several types, or a lone empty type, switch the picker to ACTION_OPEN_DOCUMENT.
        for (types in listOf(arrayOf("image/*", "video/*"), arrayOf(""))) {
            val portal = screen()
            shadowOf(portal.web).webChromeClient.onShowFileChooser(portal.web, ValueCallback {}, chooserParams(*types))
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(portal).nextStartedActivityForResult.intent.action)
        }
    }

    @Test
    fun aPickWithoutUriOrACancelGivesThePageNothing() {
        // An OK result without a data URI and a cancel both give the callback null exactly once;
        // only the cancel shows the Task Cancelled toast, so the OK round expects no toast at all.
        for ((resultCode, toast) in listOf(Activity.RESULT_OK to null, Activity.RESULT_CANCELED to "Task Cancelled")) {
            // Without this, a toast from the previous round would count as the latest.
            ShadowToast.reset()
            val portal = screen()
            var answers = 0
            // Starts non-null, so the later assertion proves that the callback set null.
            var picked: Array<Uri>? = arrayOf()
            shadowOf(portal.web).webChromeClient
                .onShowFileChooser(portal.web, ValueCallback { answers++; picked = it }, chooserParams("image/png"))
            shadowOf(portal).receiveResult(shadowOf(portal).nextStartedActivityForResult.intent, resultCode, Intent())
            assertEquals(1, answers)
            assertNull(picked)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun dataImageLinkIsSavedToDownloadsAndOtherLinksGoToAnotherApp() {
        val portal = screen()
        val listener = shadowOf(portal.web).downloadListener
        // The bytes only need to come through base64 and the file write unchanged.
        val bytes = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        // The listener decodes the base64 after the data:image prefix and writes it as a .jpg file
        // in the public Downloads folder.
        listener.onDownloadStart("data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), "", "", "image/jpeg", 0)
        // single() also proves that exactly one file was written.
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg"))
        assertArrayEquals(bytes, saved.readBytes())
        // The saved file's path is handed to the media scanner.
        assertEquals(setOf(saved.absolutePath), ShadowMediaScannerConnection.getSavedPaths())
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast())
        // Any other download URL is passed to another app through a view intent instead of being
        // saved.
        listener.onDownloadStart("$gameUrl.apk", "", "", "application/vnd.android.package-archive", 0)
        assertEquals("$gameUrl.apk", portal.viewed())
    }

    @Test
    fun bridgeGameCallOpensAUrlOrHtmlGameScreen() {
        val portal = screen()
        // Reads the url, type and gameName extras of a started intent, in that order.
        val extras = { it: Intent -> listOf("url", "type", "gameName").map(it::getStringExtra) }
        // returnType 1 opens another WelcomActivity as a url screen titled with the given
        // gameName.
        portal.external("callNativeMethod", """{"type":"game","data":{"url":"$gameUrl","gameName":"Slots","returnType":1}}""")
        var next = shadowOf(portal).nextStartedActivity
        assertEquals(WelcomActivity::class.java.name, next.component!!.className)
        assertEquals(listOf(gameUrl, "url", "Slots"), extras(next))
        // returnType 2 opens an html screen, and with no gameName the app name becomes the title.
        portal.external("callNativeMethod", """{"type":"game","data":{"url":"<p>Play</p>","returnType":2}}""")
        next = shadowOf(portal).nextStartedActivity
        assertEquals(WelcomActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("<p>Play</p>", "html", portal.getString(R.string.app_name)), extras(next))
        // Any other returnType, here 3, starts nothing.
        portal.external("callNativeMethod", """{"type":"game","data":{"url":"$gameUrl","returnType":3}}""")
        assertNull(shadowOf(portal).nextStartedActivity)
    }

    @Test
    fun bridgeRechargeAndDownloadOpenTheirUrlInAnotherApp() {
        val portal = screen()
        // recharge and downloadAPK both hand data.url to another app.
        portal.external("callNativeMethod", """{"type":"recharge","data":{"url":"https://pay.example/"}}""")
        assertEquals("https://pay.example/", portal.viewed())
        portal.external("callNativeMethod", """{"type":"downloadAPK","data":{"url":"$gameUrl.apk"}}""")
        assertEquals("$gameUrl.apk", portal.viewed())
        // Malformed JSON starts nothing and does not throw, since external would rethrow whatever
        // the method threw.
        portal.external("callNativeMethod", "{not json")
        assertNull(portal.viewed())
    }

    @Test
    fun analysisEventIsLogged() {
        // The bridge logs the raw JSON under the tag jsonData1.
        screen().external("callAnalysisEvents", """{"type":"register"}""")
        assertTrue(ShadowLog.getLogsForTag("jsonData1").any { it.msg == """{"type":"register"}""" })
    }

    @Test
    fun dataFromNativeAnswersTheAdvertisingOrAdjustIdElseNothing() {
        val portal = screen()
        // Asks dataFromNative for one ID, chosen by data.type, and returns the answer.
        val ask = { type: String -> portal.external("dataFromNative", """{"data":{"type":"$type"}}""") }
        // The screen reads the advertising ID on a thread of its own, and answers "" until then
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5 seconds until the ID arrives.
        while (ask("advertisingId") == "" && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // The stub gives the same ID on every call within a process, so the answer can be compared
        // with a fresh lookup.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(portal).id, ask("advertisingId"))
        assertEquals(Adjust.getAdid(), ask("adjustDeviceId"))
        // A type the bridge does not know gets the empty string.
        assertEquals("", ask("gaid"))
    }
}
