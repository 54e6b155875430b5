/*
 * Shows the settings screen with up navigation, a banner ad and a version label. It also wires
 * three actions: rate the app, share a download message, and open the developer's store page.
 * rateApp first tries the market scheme and falls back to the web store page when no app can open
 * it. Both store links, and the developer page, are opened with flags that start them in a new
 * document without keeping them in history.
 */
package com.mivitix.tvbrasileira

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.banner)?.loadAd(adRequest)
        // Unlike MainActivity, the banner is made visible at once, before any ad has loaded.
        findViewById<AdView>(R.id.banner)?.visibility = View.VISIBLE

        findViewById<TextView>(R.id.rate_app)?.setOnClickListener {
            rateApp()
        }

        findViewById<TextView>(R.id.btn_share)?.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Baixe o app dos memes da TV brasileira: http://short.example/app")
            sendIntent.type = "text/plain"
            val shareIntent = Intent.createChooser(sendIntent, "Indique aos amigos")
            // The plain send intent is checked rather than the chooser. If no app accepts
            // text/plain, nothing is started.
            if (sendIntent.resolveActivity(packageManager) != null) {
                startActivity(shareIntent)
            }
        }

        findViewById<TextView>(R.id.btn_developer)?.setOnClickListener {
            developerPage("https://play.google.com/store/apps/developer?id=ExampleDeveloper")
        }

        val version = findViewById<TextView>(R.id.version)

        version.text = "Versão 1.4.0"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts as the back button.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opening the market scheme throws ActivityNotFoundException when no store app handles it. The
     * web form of the same details page is then used instead.
     */
    fun rateApp() {
        try {
            startActivity(rateIntentForUrl("market://details"))
        } catch (e: ActivityNotFoundException) {
            startActivity(rateIntentForUrl("https://play.google.com/store/apps/details"))
        }
    }

    private fun rateIntentForUrl(url: String): Intent {
        // Appends "?id=" and this app's package name to the given base, for both the market and
        // web forms.
        val uri = Uri.parse(String.format("%s?id=%s", url, packageName))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // These flags open the target as its own document/task, and it is not kept in the back
        // stack.
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        intent.addFlags(flags)
        return intent
    }

    private fun developerPage(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        intent.addFlags(flags)
        startActivity(intent)
    }
}
