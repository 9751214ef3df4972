/*
 * Robolectric test that opens the about screen from the main screen's menu. It checks the version
 * text and the privacy link, then the rate and share buttons, the rate button's fallback to the
 * web store page, and the up button.
 */
package net.telsatec.deepsketch

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import net.telsatec.deepsketch.activity.AboutActivity
import net.telsatec.deepsketch.activity.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @Test
    fun showsTheVersionAndPrivacyLinkRatesAndSharesTheAppAndGoesUp() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_about))
        // The about screen is built from the intent the menu item started, so the test fails if
        // the menu does not launch it.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Version 1.5.4", about.findViewById<TextView>(R.id.version).text.toString())
        val privacy = about.findViewById<TextView>(R.id.privacy).text as Spanned
        // single() also asserts that the privacy text holds exactly one link.
        val link = privacy.getSpans(0, privacy.length, URLSpan::class.java).single()
        assertEquals("Privacy Policy", privacy.substring(privacy.getSpanStart(link), privacy.getSpanEnd(link)))
        assertEquals("https://app-maker.example/privacy/", link.url)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        val page = "https://play.google.com/store/apps/details?id=net.telsatec.deepsketch"
        about.findViewById<View>(R.id.rate_the_app).performClick()
        // Robolectric starts any intent by default here, so rating first goes out as a market
        // link.
        assertEquals("market://details?id=net.telsatec.deepsketch", app.nextStartedActivity.dataString)
        about.findViewById<View>(R.id.share_with_friends).performClick()
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing wraps a text send in a chooser, and the text is the store page.
        assertEquals(page, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT))

        // Without a store app only a browser answers.
        app.checkActivities(true)
        // checkActivities(true) makes starting an intent that nothing resolves fail, so only this
        // page URL, registered for a browser, can still be started.
        shadowOf(about.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        about.findViewById<View>(R.id.rate_the_app).performClick()
        assertEquals(page, app.nextStartedActivity.dataString)

        // Up from the action bar finishes the screen.
        about.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(about.isFinishing)
    }
}
