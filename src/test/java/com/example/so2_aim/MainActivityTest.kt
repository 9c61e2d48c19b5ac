/*
 * Drives MainActivity under Robolectric to check its launch flow: a splash whose progress bar
 * counts up as simulated time passes, then opening one fixed https address in a browser picked
 * from packages the test registers. Each test registers fake browsers in the shadow package
 * manager before launching, advances the main looper's clock, then reads the next intent the
 * activity started.
 */
package com.example.so2_aim

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent.EXTRA_SESSION
import androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Uses the app's own launcher intent, so a missing launcher entry fails here with a
     * null-pointer; setup() takes the activity through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage("com.example.so2_aim")!!
    ).setup()

    /**
     * Runs every main-looper task due within the given time, so the splash's delayed steps happen
     * only when a test calls this.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The first child of the content frame is the layout the activity set; its children are read
     * by position below.
     */
    private fun screen(activity: MainActivity) =
        activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    /**
     * Keeps only TextViews among the first four children, so the progress bar at index 2 drops out
     * and index 2 of the result is the percent label.
     */
    private fun texts(activity: MainActivity) =
        (0 until 4).mapNotNull { (screen(activity).getChildAt(it) as? TextView)?.text?.toString() }

    /**
     * Registers an activity for browsable https VIEW intents with rank as filter priority; with
     * customTabs it also adds a service answering the Custom Tabs connection action.
     */
    private fun browser(pkg: String, customTabs: Boolean = false, rank: Int = 0) {
        val pm = shadowOf(app.packageManager)
        val activity = ComponentName(pkg, "$pkg.Browser")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
            priority = rank
        })
        if (customTabs) {
            val service = ComponentName(pkg, "$pkg.Tabs")
            pm.addServiceIfNotPresent(service)
            pm.addIntentFilterForService(service, IntentFilter(ACTION_CUSTOM_TABS_CONNECTION))
        }
    }

    private fun assertOpensSite(started: Intent?, pkg: String) {
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals(Uri.parse("https://app-site.example/aimbot-2-0-0/"), started.data)
        assertEquals(pkg, started.`package`)
    }

    private fun afterSplash(): Pair<MainActivity, Intent?> {
        val activity = launch().get()
        // At 7500 ms the bar is at 50, so 16000 ms runs past the end of the splash.
        advance(16000)
        return activity to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun launcherShowsSplashAndCountsProgress() {
        val activity = launch().get()
        val bar = screen(activity).getChildAt(2) as ProgressBar
        assertEquals(listOf("SO2 AIM", "Подготовка к запуску...", "0%"), texts(activity))
        assertEquals(0, bar.progress)
        advance(7500)
        assertEquals(50, bar.progress)
        assertEquals("50%", texts(activity)[2])
    }

    @Test
    fun opensSiteInCustomTabOfBrowserWithService() {
        browser("com.plain.a")
        browser("com.plain.b")
        // Only this package has the service, so it must win over the two plain browsers registered
        // before it.
        browser("com.tabs", customTabs = true)
        val (activity, started) = afterSplash()
        assertOpensSite(started, "com.tabs")
        // The session extra marks a Custom Tabs launch; the plain-browser test checks it is
        // absent.
        assertTrue(started!!.hasExtra(EXTRA_SESSION))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensSiteInFirstSortedPlainBrowser() {
        browser("com.plain.a")
        // This filter has the higher priority, yet com.plain.a is expected, so priority does not
        // decide the pick.
        browser("com.plain.b", rank = 1)
        val (activity, started) = afterSplash()
        assertOpensSite(started, "com.plain.a")
        assertTrue(started!!.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertFalse(started.hasExtra(EXTRA_SESSION))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun asksForBrowserWhenNoneIsInstalled() {
        val (activity, started) = afterSplash()
        assertNull(started)
        assertEquals(listOf("SO2 AIM", "Для открытия сайта установите браузер", "100%"), texts(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun leavingBeforeSplashEndsOpensNothing() {
        browser("com.tabs", customTabs = true)
        val controller = launch()
        // Destroying at 3000 ms and then running past the splash end checks that no pending step
        // still starts a browser.
        advance(3000)
        controller.pause().stop().destroy()
        advance(16000)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
