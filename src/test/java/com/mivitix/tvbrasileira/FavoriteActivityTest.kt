/*
 * Checks the favorites screen: the home grid's first tile either toasts that there are none or
 * opens FavoriteActivity, which lists favorited sounds with each person's picture and lets the
 * options sheet remove them. Each test starts from Host.setUp and a launched MainActivity, marks
 * favorites straight in the store, then follows the tap's intent to the screen. The h1400dp height
 * keeps every row laid out so view holders can be found by position.
 */
package com.mivitix.tvbrasileira

import android.Manifest
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class FavoriteActivityTest {
    /**
     * The same in-memory store the app reads, so a flag set here is seen by the screens.
     */
    private val realm = Realm.getDefaultInstance()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        Host.setUp()
        main = Host.launch()
    }

    /**
     * Each name must have been stored by launch, or findFirst gives null and the !! throws.
     */
    private fun favorite(vararg audios: String) = audios.forEach {
        realm.where(Sound::class.java).equalTo("audio", it).findFirst()!!.isFavorite = true
    }

    private fun openFavorites(): FavoriteActivity {
        Host.tap(main, R.id.recyclerView, 0)
        return Host.follow(main, FavoriteActivity::class.java)
    }

    private fun rows(screen: FavoriteActivity) = screen.findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun favoritesTileWithNoneOnlySaysSo() {
        Host.tap(main, R.id.recyclerView, 0)
        assertEquals("Ainda não há favoritos!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun favoritesScreenListsThemWithEachPersonsPicture() {
        favorite("xuxa_a", "galvaobueno_a")
        val screen = openFavorites()
        // The rows come out in a different order from the one they were marked in.
        assertEquals(listOf("galvaobueno_a", "xuxa_a"), (rows(screen).adapter as ItemAdapter).sounds.map { it.audio })
        val picture = rows(screen).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.imageView)
        assertEquals(View.VISIBLE, picture.visibility)
        assertEquals(R.drawable.galvaobueno0, shadowOf(picture.drawable).createdFromResId)
    }

    @Test
    fun removingFavoritesUpdatesTheListAndClosesWhenNoneRemain() {
        favorite("xuxa_a", "gugu_a")
        val screen = openFavorites()
        // Granted before the options tap, since without storage permission that tap only asks for
        // it and opens no sheet.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        Host.tap(screen, R.id.recycler_view, 0, R.id.options)
        Host.tapSheetItem("Remover dos favoritos")
        assertFalse(realm.where(Sound::class.java).equalTo("audio", "gugu_a").findFirst()!!.isFavorite)
        assertEquals(listOf("xuxa_a"), (rows(screen).adapter as ItemAdapter).sounds.map { it.audio })
        assertFalse(screen.isFinishing)

        Host.idle()
        // Position 0 now holds xuxa_a, the last favorite, so removing it empties the list and the
        // screen must finish.
        Host.tap(screen, R.id.recycler_view, 0, R.id.options)
        Host.tapSheetItem("Remover dos favoritos")
        assert(screen.isFinishing)
    }
}
