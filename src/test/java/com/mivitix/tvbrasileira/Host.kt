/*
 * Shared test harness: setUp resets process-wide state and feeds Robolectric the bundled sounds'
 * tags and a media player; launch and follow open screens the way Android would; tap and
 * tapSheetItem click views and then drain the main looper. Call setUp before launch in every test,
 * since the app reads the store and the tags while it starts.
 */
package com.mivitix.tvbrasileira

import android.app.Activity
import android.media.MediaMetadataRetriever
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.mpatric.mp3agic.Mp3File
import com.vorlonsoft.android.rate.AppRate
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * The host's part that Robolectric leaves out: the media framework's reading of each bundled
 * sound's ID3 tags, and a player that can prepare. Each test starts as a fresh install (an empty
 * store) in a fresh process.
 */
object Host {
    fun rawUri(name: String) =
        "android.resource://${RuntimeEnvironment.getApplication().packageName}/${R.raw::class.java.getField(name).getInt(null)}"

    fun setUp() {
        // Each test is a fresh process: FileProvider's cached roots (each test has a new external
        // storage) and AppRate's instance, which holds an earlier test's context, are dropped.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        (Realm::class.java.getDeclaredField("tables").apply { isAccessible = true }
            .get(Realm.getDefaultInstance()) as MutableMap<*, *>).clear()
        for (field in R.raw::class.java.fields) {
            // The path is relative, so the tests must run from the module's folder. A file with no
            // ID3v2 tag gives null here, and the next line throws.
            val tag = Mp3File("src/main/res/raw/${field.name}.mp3").id3v2Tag
            val uri = rawUri(field.name)
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.title)
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.artist)
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, tag.track)
        }
        // Every data source plays as a 400 ms clip with no preparation delay. Without a provider,
        // the shadow player rejects sources it has no media info for.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        // AsyncTasks run on the calling thread as soon as they are executed, so their work is done
        // before launch returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Taps what a user taps: the item at that position of a RecyclerView, or one of its views. */
    fun tap(activity: Activity, list: Int, position: Int, view: Int = 0) {
        // This is null for rows that are not laid out, which the !! turns into an exception. The
        // tall h1400dp screens keep the needed rows on screen.
        val item = activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
        (if (view == 0) item else item.findViewById<View>(view)).performClick()
        idle()
    }

    /** Opens the screen that the last started intent names, as Android would. */
    fun <T : Activity> follow(from: Activity, screen: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
            .also { ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS) }
    }

    fun tapSheetItem(title: String) {
        val found = ArrayList<View>()
        // Matches views whose text contains the title, ignoring case; single() fails when none or
        // several match.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        idle()
    }
}
