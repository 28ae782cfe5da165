package com.tb.topbetgaming.welcome

import android.view.View
import android.webkit.WebView
import com.tb.topbetgaming.R
import com.tb.topbetgaming.startHandedOn
import com.tb.topbetgaming.startLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomActivityTest {

    @Test
    fun portalHidesTheTitleBarAndLoadsTheRegisterPage() {
        val portal = startHandedOn(startLauncher())
        val web = portal.findViewById<WebView>(R.id.newWebView)
        assertEquals(View.GONE, portal.findViewById<View>(R.id.title_bar).visibility)
        assertEquals(
            "http://www.game-portal.example/#/register?invitationCode=74314100003",
            shadowOf(web).lastLoadedUrl
        )
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    }
}
