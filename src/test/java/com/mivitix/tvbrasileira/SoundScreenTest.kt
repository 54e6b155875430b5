/*
 * Checks GenericDetailActivity opened from a name tile. It covers the title, the header picture
 * and the track-ordered list, and a toolbar scrim other than the default with a darker status bar.
 * It also covers playback of a row's raw resource, the store button shown only for some names, and
 * the result sent back to MainActivity.
 */
package com.mivitix.tvbrasileira

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class SoundScreenTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        Host.setUp()
        main = Host.launch()
    }

    private fun open(position: Int): GenericDetailActivity {
        Host.tap(main, R.id.recyclerView, position)
        return Host.follow(main, GenericDetailActivity::class.java)
    }

    private fun sounds(screen: Activity) =
        (screen.findViewById<RecyclerView>(R.id.recycler_view).adapter as ItemAdapter).sounds.map { it.audio }

    @Test
    fun nameTileOpensThatPersonsSoundsInTrackOrder() {
        val screen = open(1)
        assertEquals("Ratinho", screen.supportActionBar!!.title)
        assertNotNull(screen.findViewById<ImageView>(R.id.app_bar_image).drawable)
        // ratinho_c comes first because the list follows track numbers, not audio names.
        assertEquals(listOf("ratinho_c", "ratinho_a", "ratinho_b"), sounds(screen))

        val scrim = (screen.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).contentScrim as ColorDrawable).color
        // The scrim must differ from 0xFF1565C0, and the status bar must be getDarkerColor of the
        // scrim actually set.
        assertNotEquals(0xFF1565C0.toInt(), scrim)
        assertEquals(GenericDetailActivity.getDarkerColor(scrim), screen.window.statusBarColor)
    }

    @Test
    fun tappingASoundPlaysItsRawResourceEachTime() {
        val players = ArrayList<MediaPlayer>()
        // Records every player the app creates; single() below then proves both taps reuse one
        // player.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // Raw resources are opened as a file descriptor plus an offset. This turns them into a
        // comparable data source named by the offset.
        DataSource.setFileDescriptorTransform { _, offset -> "raw at $offset" }
        val screen = open(1)
        // Where ratinho_c starts inside the packaged resources, as the app's descriptor will
        // report.
        val offset = RuntimeEnvironment.getApplication().resources.openRawResourceFd(R.raw.ratinho_c).use { it.startOffset }

        repeat(2) {
            Host.tap(screen, R.id.recycler_view, 0)
            assertEquals(DataSource.toDataSource("raw at $offset"), shadowOf(players.single()).dataSource)
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
        }
    }

    @Test
    fun moreButtonOpensTheStorePageOnlyForItsFourNames() {
        // Ratinho's tile hides the button; tile 11 shows it and opens another app's store page.
        assertEquals(View.GONE, open(1).findViewById<View>(R.id.btn_more).visibility)

        val screen = open(11)
        screen.findViewById<View>(R.id.btn_more).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.mivitix.futsounds", intent.dataString)
    }

    @Test
    fun backAndUpReportOk() {
        val screen = open(1)
        shadowOf(screen).clickMenuItem(android.R.id.home)
        // The OK result is what MainActivityTest feeds back to count returns.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assert(screen.isFinishing)
    }
}
