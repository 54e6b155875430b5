/*
 * Checks what MainActivity does at start and on its home grid. That covers importing each tagged
 * raw sound once, the Favoritos tile followed by the name tiles with pictures, the banner, the
 * interstitial shown on every third return and the rating prompt. Every test begins from
 * Host.setUp, so each launch sees an empty store and fresh AppRate state unless the same test
 * launched earlier.
 */
package com.mivitix.tvbrasileira

import android.app.Activity
import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class MainActivityTest {
    private val realm = Realm.getDefaultInstance()

    @Before
    fun setUp() = Host.setUp()

    private fun stored() = realm.where(Sound::class.java).findAll()

    @Test
    fun launchStoresEveryTaggedSoundOnce() {
        Host.launch()
        assertEquals(R.raw::class.java.fields.size, stored().size)
        val sound = realm.where(Sound::class.java).equalTo("title", "Faustão 2").findFirst()!!
        assertEquals(listOf("faustao_b", 2, "Faustão", false), listOf(sound.audio, sound.trackNumber, sound.person, sound.isFavorite))

        // A second launch in the same test must leave the count unchanged.
        Host.launch()
        assertEquals(R.raw::class.java.fields.size, stored().size)
    }

    @Test
    fun importSkipsUntaggedFilesAndRepeatedTitles() {
        // A null track number marks datena_a as untagged, and giving ratinho_b the title of
        // ratinho_a makes it a repeat. Both must be left out, on both launches.
        ShadowMediaMetadataRetriever.addMetadata(Host.rawUri("datena_a"), MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, null)
        ShadowMediaMetadataRetriever.addMetadata(Host.rawUri("ratinho_b"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Ratinho 2")
        Host.launch()
        Host.launch()

        assertEquals(R.raw::class.java.fields.size - 2, stored().size)
        assertFalse(stored().any { it.audio == "datena_a" || it.audio == "ratinho_b" })
        assertEquals("ratinho_a", realm.where(Sound::class.java).equalTo("title", "Ratinho 2").findFirst()!!.audio)
    }

    @Test
    fun homeGridShowsFavoritesThenTheNamesWithTheirPictures() {
        val main = Host.launch()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Fifteen tiles in two columns: position 0 is Favoritos and positions 1 to 14 are the
        // names.
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(15, grid.adapter!!.itemCount)
        val labels = (0 until 15).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals("Favoritos", labels[0].findViewById<TextView>(R.id.textView).text)
        assertEquals("Aracy da Top Therm", labels[14].findViewById<TextView>(R.id.textView).text)
        labels.forEach { assertNotNull(it.findViewById<ImageView>(R.id.imageView).drawable) }
    }

    @Test
    fun bannerShowsOnceTheAdLoads() {
        // The banner's visibility depends on the stub's posted onAdLoaded, which launch's idle
        // runs.
        assertEquals(View.VISIBLE, Host.launch().findViewById<View>(R.id.banner).visibility)
    }

    @Test
    fun interstitialShowsOnTheThirdReturnAndTheCountStartsAgain() {
        val main = Host.launch()
        val shown = { ShadowLog.getLogsForTag("InterstitialAd").map { it.msg } }
        // Tiles 1, 2 and 3 are opened and each returns RESULT_OK. The ad log must stay empty until
        // the third return, then hold one line while the counter reads 0.
        repeat(3) {
            assertEquals(emptyList<String>(), shown())
            Host.tap(main, R.id.recyclerView, 1 + it)
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, null)
            Host.idle()
        }
        assertEquals(listOf("shown: " + main.getString(R.string.intersticial)), shown())
        assertEquals(0, main.count)
    }

    @Test
    fun ratingPromptWaitsForThreeLaunchesAndThreeDays() {
        repeat(3) { Host.launch() }
        assertNull(ShadowDialog.getLatestDialog())

        // 3 × 86,400,000 ms plus one second before now, so the stored install date is just over
        // three days old by the fourth launch.
        val threeDaysAgo = System.currentTimeMillis() - 3 * 86400000L - 1000
        RuntimeEnvironment.getApplication().getSharedPreferences("androidrate_pref_file", 0).edit()
            .putLong("androidrate_install_date", threeDaysAgo).commit()
        Host.launch()
        assert(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun drawableNamesDropAccentsAndSpaces() {
        // Accents are dropped and the space removed, so "galvão bueno" becomes the drawable prefix
        // "galvaobueno".
        assertEquals("galvaobueno", GenericDetailActivity.removeDiacriticalMarks("galvão bueno"))
        assertEquals("joaokleber", GenericDetailActivity.removeDiacriticalMarks("joão kleber"))
    }
}
