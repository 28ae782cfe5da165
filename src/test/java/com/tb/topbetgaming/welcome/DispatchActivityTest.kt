/*
 * Checks that the launcher screen is DispatchActivity, that it goes full screen, that it starts
 * WelcomActivity with the default register URL in the FASTEST_DOMAIN extra, and that it finishes
 * itself.
 */
package com.tb.topbetgaming.welcome

import android.view.View
import com.tb.topbetgaming.startLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DispatchActivityTest {

    @Test
    fun launcherGoesFullScreenHandsOnTheDefaultDomainAndFinishes() {
        val launcher = startLauncher()
        assertTrue(launcher is DispatchActivity)
        // Infix and binds tighter than !=, so the visibility bits are masked first and only the
        // fullscreen bit is tested.
        assertTrue(launcher.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(WelcomActivity::class.java.name, next.component!!.className)
        assertEquals(
            "http://www.game-portal.example/#/register?invitationCode=INVITATION_CODE",
            next.getStringExtra("FASTEST_DOMAIN")
        )
        assertTrue(launcher.isFinishing)
    }
}
