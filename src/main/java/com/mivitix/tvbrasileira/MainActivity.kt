/*
 * Sets up the home screen. On creation it copies the app's raw audio resources into Realm as Sound
 * records, loads a banner ad and fills a two-column grid through PersonAdapter. It also registers
 * the launch with AppRate. PersonAdapter increments count each time it starts a screen with
 * request code 0. When such a screen returns RESULT_OK and count has reached 3, an interstitial is
 * loaded and shown, and count goes back to 0. The Realm opened here and the adapter's own Realm
 * are both closed in onDestroy.
 */
package com.mivitix.tvbrasileira

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.vorlonsoft.android.rate.AppRate
import com.vorlonsoft.android.rate.Time
import io.realm.Realm
import java.lang.reflect.Field
import java.util.ArrayList

class MainActivity : AppCompatActivity() {

    private lateinit var realm: Realm

    var count = 0

    private lateinit var mInterstitialAd: InterstitialAd

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        realm = Realm.getDefaultInstance()

        // Each field of the generated R.raw class is one raw resource, and its field name is what
        // Sound.audio stores.
        val fields = R.raw::class.java.fields
        val sounds = realm.where(Sound::class.java).findAll()

        // Store raw audio resources that are not yet in Realm
        if (sounds.size != fields.size){
            // The sync runs only when the stored count and the resource count differ. A resource
            // skipped below stays unstored, so the counts keep differing and the scan repeats on
            // later launches.
            val newFields = ArrayList<Field>()
            for (index in fields.indices){
                // A resource counts as new when no stored Sound has an audio value equal to its
                // field name.
                if (!sounds.map { it.audio }.contains(fields[index].name)){
                    newFields.add(fields[index])
                }
            }

            for (index in newFields.indices){
                // The field name is turned back into a resource id so that an android.resource URI
                // can be given to the retriever.
                val resourceId = resources.getIdentifier(newFields[index].name, "raw", packageName)
                val uri = Uri.parse("android.resource://$packageName/$resourceId")
                val mediaMetadataRetriever = MediaMetadataRetriever()
                mediaMetadataRetriever.setDataSource(this, uri)
                val trackNumber = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)
                // Resources without a track-number tag are not stored.
                if (trackNumber != null) {
                    // A Sound with the same title already stored also blocks the insert, so two
                    // resources that share a title give one record.
                    val sound = realm.where(Sound::class.java).equalTo("title", mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).findFirst()
                    if (sound == null) {
                        // The arguments are title, resource name, track number and artist, in that
                        // order. toInt needs the tag to be a plain integer, or it throws.
                        val music = Sound(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                            newFields[index].name,
                            trackNumber.toInt(),
                            mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        )
                        music.isFavorite = false
                        // Realm writes must run inside a transaction.
                        realm.executeTransaction { realm ->
                            realm.copyToRealmOrUpdate(music)
                        }
                    }
                }
                // The retriever is released for every new resource, whether or not a record was
                // written.
                mediaMetadataRetriever.release()
            }
        }

        val adRequest = AdRequest.Builder().build()

        val adView = findViewById<AdView>(R.id.banner)
        adView?.loadAd(adRequest)

        // The banner is only made visible once an ad has actually loaded.
        adView?.adListener = object : AdListener(){
            override fun onAdLoaded() {
                findViewById<AdView>(R.id.banner).visibility = View.VISIBLE
            }
        }

        val dataList = ArrayList<String>()
        // The adapter starts empty and is filled later through addAll, so the grid gets an insert
        // notification for the whole range.
        val adapter = PersonAdapter(dataList, this)

        val people = ArrayList<String>()
        // Position 0 is the favorites slot. PersonAdapter shows it as "Favoritos" and opens the
        // favorites screen from it by position alone, so this entry must stay first.
        people.add("Favorite")
        people.add("Ratinho")
        people.add("Silvio Santos")
        people.add("Ana Maria Braga")
        people.add("Faustão")
        people.add("Datena")
        people.add("Gugu")
        people.add("João Kleber")
        people.add("Marcelo Rezende")
        people.add("Xuxa")
        people.add("Tiririca")
        people.add("Galvão Bueno")
        people.add("Craque Neto")
        people.add("Juarez da Tekpix")
        people.add("Aracy da Top Therm")

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView?.adapter = adapter

        recyclerView?.layoutManager = GridLayoutManager(this, 2)

        // This looks up a different view id from the grid above. The safe call does nothing if the
        // layout has no such view.
        val mRecyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        mRecyclerView?.setHasFixedSize(true)

        adapter.addAll(people)

        // monitor records this launch. The dialog below appears only once the configured launch
        // count and waiting days are met, and it asks again after the set number of further
        // launches.
        AppRate.with(this)
            .setLaunchTimes(3)
            .setTimeToWait(Time.DAY, 3)
            .setRemindLaunchesNumber(2)
            .monitor()
        AppRate.showRateDialogIfMeetsConditions(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        (findViewById<RecyclerView>(R.id.recyclerView)?.adapter as PersonAdapter?)?.close()
        // The activity's own Realm is closed after the adapter's instance.
        realm.close()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 0 is the one PersonAdapter uses for both the favorites and the detail
        // screens.
        if (resultCode == Activity.RESULT_OK && requestCode == 0){
            if (count >= 3) {
                showFullScreenAd()
                count = 0
            }
        }
    }

    private fun showFullScreenAd(){
        // A new interstitial is created for each call. Loading is asynchronous, so the ad is shown
        // from onAdLoaded rather than right after loadAd.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.intersticial)

        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)

        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                showInterstitial()
            }
        }
    }

    private fun showInterstitial() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }
}
