/*
 * Shows the About screen, with a version label, a linked "Privacy Policy" phrase and an up arrow
 * that acts like Back. onClick handles two buttons. Rate opens the store listing and falls back to
 * the web page if the store link can't be opened. Share sends the web link, and each action is
 * logged to analytics first.
 */
package net.telsatec.deepsketch.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.util.Linkify
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.regex.Pattern

import net.telsatec.deepsketch.R

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.share
import android.support.v7.app.AppCompatActivity

class AboutActivity : AppCompatActivity(), AnkoLogger {

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * The analytics instance must be assigned here before onClick runs, because onClick logs
     * events through it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        title = resources.getString(R.string.about_title)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val version = findViewById<TextView>(R.id.version)
        version.text = "Version 1.5.4"

        makePrivacyLink()
    }


    /**
     * Every case-insensitive match of the phrase in the privacy view becomes a link to the policy
     * address.
     */
    private fun makePrivacyLink() {
        val pattern = Pattern.compile("Privacy Policy", Pattern.CASE_INSENSITIVE)

        // Linkify adds the scheme argument in front of the transformed text, so returning an empty
        // string makes each match link to the base address itself.
        val filter = Linkify.TransformFilter { match, url -> "" }

        val tv = findViewById<TextView>(R.id.privacy)
        Linkify.addLinks(tv, pattern, "https://app-maker.example/privacy/", null, filter)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }


    fun onClick(view: View) {
        // Both links name this app's own package, so they point to its store listing.
        val appPackageName = this.packageName // getPackageName() from Context or Activity object
        val url = "https://play.google.com/store/apps/details?id=$appPackageName"
        val marketUrl = "market://details?id=$appPackageName"
        when (view.id) {
            R.id.rate_the_app -> {
                mFirebaseAnalytics.logEvent("rate_app", null)
                // The market scheme is tried first. If no installed app handles it, startActivity
                // throws ActivityNotFoundException and the catch opens the https page instead.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
                // The store opens as a separate document in its own task and isn't kept in
                // history, so Back returns here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
            R.id.share_with_friends -> {
                try {
                    mFirebaseAnalytics.logEvent("share_app", null)
                    share(url, "Try this app: DeepSketch")
                } catch (e: Exception) {
                    // sharing failures are ignored
                }
            }
        }
    }
}
