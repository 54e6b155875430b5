/*
 * Checks SettingsActivity, opened from the main menu: the version text, the banner, the up button,
 * and the intents of the rate, share and developer buttons. handle registers an app for an intent
 * so Robolectric can resolve it. tap returns the intent the settings screen started, or null.
 */
package com.mivitix.tvbrasileira

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var settings: SettingsActivity

    @Before
    fun setUp() {
        Host.setUp()
        val main = Host.launch()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        settings = Host.follow(main, SettingsActivity::class.java)
    }

    /**
     * Without such an entry the package manager resolves nothing for the intent.
     */
    private fun handle(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.Main" }
    })

    private fun tap(view: Int): Intent? {
        settings.findViewById<View>(view).performClick()
        return shadowOf(settings).nextStartedActivity
    }

    @Test
    fun settingsShowTheVersionAndTheBanner() {
        assertEquals("Versão 1.4.0", settings.findViewById<TextView>(R.id.version).text)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.banner).visibility)
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assert(settings.isFinishing)
    }

    @Test
    fun rateOpensTheMarketOrElseTheStorePage() {
        // By default Robolectric does not check that a started intent resolves, so the market
        // intent goes through even with no app for it.
        assertEquals("market://details?id=com.mivitix.tvbrasileira", tap(R.id.rate_app)!!.dataString)

        val storePage = "https://play.google.com/store/apps/details?id=com.mivitix.tvbrasileira"
        handle(Intent(Intent.ACTION_VIEW, Uri.parse(storePage)))
        // Now an unresolvable start throws ActivityNotFoundException, and the rate button must
        // fall back to the store page, for which an app was registered.
        shadowOf(app).checkActivities(true)
        assertEquals(storePage, tap(R.id.rate_app)!!.dataString)
    }

    @Test
    fun shareAndDeveloperPageOpenTheirIntents() {
        // With no app for text/plain, nothing is started.
        assertEquals(null, tap(R.id.btn_share))
        handle(Intent(Intent.ACTION_SEND).setType("text/plain"))
        @Suppress("DEPRECATION")
        val shared = tap(R.id.btn_share)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", shared.type)
        assert(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http"))

        val developer = tap(R.id.btn_developer)!!
        assertEquals(Intent.ACTION_VIEW, developer.action)
        assert(developer.dataString!!.contains("developer?id="))
    }
}
