/*
 * Checks the options sheet of a sound on Ratinho's screen, whose first row is ratinho_c. It covers
 * the storage request, the copy to external storage, sharing through the FileProvider, adding a
 * favorite, and setting the ringtone or notification sound. openOptions grants storage and taps
 * the row's options button, which copies the file and opens the sheet; tapSheetItem then picks one
 * item. MediaStoreRows takes the place of the media provider so ringtone rows can be read back.
 * allowWriteSettings sets the app op that decides whether the app may change system settings.
 */
package com.mivitix.tvbrasileira

import android.Manifest
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import io.realm.Realm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class SoundOptionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: GenericDetailActivity
    /**
     * A getter, because each test gets a new external storage folder.
     */
    private val file get() = File(Environment.getExternalStorageDirectory(), "TVBrasileiraGH/Audios/ratinho_c.mp3")
    /**
     * The path after external_files is the file's path under external storage.
     */
    private val contentUri get() = Uri.parse("content://com.mivitix.tvbrasileira.provider/external_files/TVBrasileiraGH/Audios/ratinho_c.mp3")

    /** The device's MediaStore, which Robolectric lacks: keeps the audio rows it is given. */
    class MediaStoreRows : ContentProvider() {
        val rows = ArrayList<ContentValues>()
        // Numbers inserted rows from 1, so the first insert returns <table>/1 and the second
        // <table>/2, even after deletes.
        private var inserted = 0
        override fun onCreate() = true
        override fun getType(uri: Uri) = "audio/mpeg"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows.add(values!!)
            return Uri.withAppendedPath(uri, (++inserted).toString())
        }
        override fun delete(uri: Uri, where: String?, args: Array<String>?): Int {
            // The app must delete by file path. The count is 1 when any row matched, however many
            // were removed.
            assertEquals(MediaStore.MediaColumns.DATA + "=?", where)
            return if (rows.removeIf { it.getAsString(MediaStore.MediaColumns.DATA) == args!![0] }) 1 else 0
        }
    }

    @Before
    fun setUp() {
        Host.setUp()
        val main = Host.launch()
        // Tile 1 opens Ratinho, whose sound list starts with ratinho_c.
        Host.tap(main, R.id.recyclerView, 1)
        screen = Host.follow(main, GenericDetailActivity::class.java)
    }

    private fun openOptions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        Host.tap(screen, R.id.recycler_view, 0, R.id.options)
    }

    private fun allowWriteSettings(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.applicationInfo.uid, app.packageName, mode)

    @Test
    fun optionsAskForStorageFirst() {
        // No grant yet, so the tap only requests WRITE_EXTERNAL_STORAGE, with no sheet and no
        // copy.
        Host.tap(screen, R.id.recycler_view, 0, R.id.options)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        assertNull(ShadowDialog.getLatestDialog())
        assert(!file.exists())
    }

    @Test
    fun optionsCopyTheSoundAndShareItThroughTheProvider() {
        openOptions()
        val raw = app.resources.openRawResource(R.raw.ratinho_c).use { it.readBytes() }
        assertArrayEquals(raw, file.readBytes())

        val send = Intent(Intent.ACTION_SEND).setType("audio/*")
        // Registers an app for audio sends so the share has somewhere to go.
        shadowOf(app.packageManager).addResolveInfoForIntent(send, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "share.app"; name = "share.app.Send" }
        })
        Host.tapSheetItem("Compartilhar áudio")
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("audio/*", shared.type)
        @Suppress("DEPRECATION")
        assertEquals(contentUri, shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun addingAFavoriteMarksTheSound() {
        openOptions()
        Host.tapSheetItem("Adicionar aos favoritos")
        assert(Realm.getDefaultInstance().where(Sound::class.java).equalTo("audio", "ratinho_c").findFirst()!!.isFavorite)
        assertEquals("Adicionado aos favoritos com sucesso!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ringtoneAndNotificationNeedTheWriteSettingsGrant() {
        allowWriteSettings(AppOpsManager.MODE_IGNORED)
        openOptions()
        Host.tapSheetItem("Definir como toque")
        assertEquals("O aplicativo precisa de permissão para alterar o toque", ShadowToast.getTextOfLatestToast())
        openOptions()
        Host.tapSheetItem("Definir como notificação")
        // Both options started the write-settings screen for this package, so two intents are
        // queued and read in order.
        for (intent in listOf(shadowOf(screen).nextStartedActivity, shadowOf(screen).nextStartedActivity)) {
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
            assertEquals("package:com.mivitix.tvbrasileira", intent.dataString)
        }
        assertNull(Settings.System.getString(app.contentResolver, Settings.System.RINGTONE))
    }

    @Test
    fun ringtoneAndNotificationSoundPointAtOneMediaStoreRow() {
        // Registers the rows under the media authority so the app's MediaStore calls reach them.
        val mediaStore = Robolectric.setupContentProvider(MediaStoreRows::class.java, MediaStore.AUTHORITY)
        allowWriteSettings(AppOpsManager.MODE_ALLOWED)
        openOptions()
        Host.tapSheetItem("Definir como toque")
        openOptions()
        Host.tapSheetItem("Definir como notificação")

        // The ringtone's row was deleted by path before the notification's insert, so one row
        // remains, with only the notification flag set.
        val row = mediaStore.rows.single()
        assertEquals(file.absolutePath, row.getAsString(MediaStore.MediaColumns.DATA))
        assertEquals(listOf(false, true), listOf(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE), row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION)))
        assertEquals("Toque de notificação definido com sucesso!", ShadowToast.getTextOfLatestToast())
        // For a path on external storage this is the external audio table, so the ringtone points
        // at .../1 and the notification sound at .../2.
        val table = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath).toString()
        assertEquals("$table/1", Settings.System.getString(app.contentResolver, Settings.System.RINGTONE))
        assertEquals("$table/2", Settings.System.getString(app.contentResolver, Settings.System.NOTIFICATION_SOUND))
    }
}
