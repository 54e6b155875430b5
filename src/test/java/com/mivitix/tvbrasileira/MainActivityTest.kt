package com.mivitix.tvbrasileira

import android.media.MediaMetadataRetriever
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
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

        Host.launch()
        assertEquals(R.raw::class.java.fields.size, stored().size)
    }

    @Test
    fun importSkipsUntaggedFilesAndRepeatedTitles() {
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
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(15, grid.adapter!!.itemCount)
        val labels = (0 until 15).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals("Favoritos", labels[0].findViewById<TextView>(R.id.textView).text)
        assertEquals("Aracy da Top Therm", labels[14].findViewById<TextView>(R.id.textView).text)
        labels.forEach { assertNotNull(it.findViewById<ImageView>(R.id.imageView).drawable) }
    }

    @Test
    fun drawableNamesDropAccentsAndSpaces() {
        assertEquals("galvaobueno", GenericDetailActivity.removeDiacriticalMarks("galvão bueno"))
        assertEquals("joaokleber", GenericDetailActivity.removeDiacriticalMarks("joão kleber"))
    }
}
