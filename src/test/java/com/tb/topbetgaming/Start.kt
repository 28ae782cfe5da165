/*
 * Starts the app's screens under Robolectric the way the system would. startLauncher resolves the
 * launch intent through the package manager and passes it to start, which builds the activity
 * class named by the intent's component and runs it through create, start and resume.
 * startHandedOn then takes the next intent that a running activity started and starts it in turn,
 * so it must come after that activity has done its starting.
 */
package com.tb.topbetgaming

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The app's start under Robolectric, its host here: `mvn -q test -Dtest=Start` taps the launcher
// icon and prints the screen that shows. Not named like a test, so the suite leaves it alone.
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val screen = startHandedOn(startLauncher())
        println("screen: ${screen.javaClass.name}")
        println("title bar shows: ${screen.findViewById<View>(R.id.title_bar).visibility == View.VISIBLE}")
        println("WebView loaded: ${shadowOf(screen.findViewById<WebView>(R.id.newWebView)).lastLoadedUrl}")
    }
}

// Starts an activity as Android does: created, started and resumed from its intent
fun start(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        .setup().get()

// The MAIN/LAUNCHER activity, resolved from the manifest through the package manager
fun startLauncher(): Activity {
    val app = RuntimeEnvironment.getApplication()
    // The !! fails the run if the manifest declares no launcher activity.
    return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}

// The activity that the given one started
fun startHandedOn(from: Activity): Activity = start(shadowOf(from).nextStartedActivity)
