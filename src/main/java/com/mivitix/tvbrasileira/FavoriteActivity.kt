/*
 * Lists the Sound records flagged as favorite in Realm in a RecyclerView backed by ItemAdapter,
 * and offers a bottom sheet for sharing a sound, removing it from favorites, or making it the
 * default ringtone or notification sound. One Realm instance is opened in onCreate, read by
 * setAdapter and longClick, and closed in onDestroy, so setAdapter may only run after that
 * assignment. Removing the last favorite closes the screen. Ringtone and notification choices
 * register the file in the MediaStore and hand the new row's URI to RingtoneManager.
 */
package com.mivitix.tvbrasileira

import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.CollapsingToolbarLayout

import io.realm.Realm
import io.realm.kotlin.where

import java.io.File

import ru.whalemare.sheetmenu.SheetMenu

class FavoriteActivity : AppCompatActivity() {

    private var itemAdapter: ItemAdapter? = null
    private var filesList: MutableList<Sound>? = null
    /**
     * Accessed before onCreate assigns it, this throws UninitializedPropertyAccessException, which
     * is why setAdapter is called only after the assignment.
     */
    private lateinit var realm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)

        findViewById<Toolbar>(R.id.toolbar)?.setTitleTextColor(Color.WHITE)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.setExpandedTitleColor(Color.BLACK)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.setCollapsedTitleTextColor(Color.WHITE)

        // This single instance is kept for the activity and reused by the queries and the
        // transaction in longClick. It is closed in onDestroy.
        realm = Realm.getDefaultInstance()

        setAdapter()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter is released before the Realm is closed, so any release work still runs
        // against an open instance.
        itemAdapter?.release()
        realm.close()
    }

    override fun onBackPressed() {
        // The toolbar's up button also routes here, so the caller gets RESULT_OK for either way of
        // leaving; the finish() call in longClick skips this and leaves the default result.
        setResult(RESULT_OK)
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // After handling up, the item still goes to super, and its return value is what the caller
        // sees.
        if (item.itemId == android.R.id.home)       onBackPressed()

        return super.onOptionsItemSelected(item)
    }

    fun setAdapter() {
        // The adapter starts empty and is filled with the query results only after it has been
        // attached to the RecyclerView.
        itemAdapter = ItemAdapter(arrayListOf(), this, true)
        val results = realm.where<Sound>().equalTo("isFavorite", true).findAll()
        filesList = arrayListOf()
        filesList?.addAll(results)

        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager = mLayoutManager

        // The divider uses the layout manager's orientation (vertical by default), so a line is
        // drawn between rows.
        val mDividerItemDecoration = DividerItemDecoration(findViewById<RecyclerView?>(R.id.recycler_view)?.context, mLayoutManager.orientation)
        findViewById<RecyclerView>(R.id.recycler_view)?.addItemDecoration(mDividerItemDecoration)


        findViewById<RecyclerView>(R.id.recycler_view)?.adapter = itemAdapter
        findViewById<RecyclerView>(R.id.recycler_view)?.setHasFixedSize(true)
        itemAdapter?.addAll(results)
    }

    /**
     * The sheet's items are told apart by comparing their titles with these Portuguese literals,
     * so the titles in menu_share2 must match them exactly or that branch never runs.
     */
    fun longClick(uri: Uri, absolutePath: String, audioName:String) {

        val sheet = SheetMenu().apply {
            title = "Compartilhar"
            menu = R.menu.menu_share2
            autoCancel = true
            click = MenuItem.OnMenuItemClickListener {

                val sendIntent = Intent(Intent.ACTION_SEND)

                if(it.title == "Compartilhar áudio"){
                    sendIntent.apply {
                        type = "audio/*"
                        putExtra(Intent.EXTRA_STREAM, uri)
                    }

                    val shareIntent = Intent.createChooser(sendIntent, "Compartilhar via")
                    // If no installed app can take an audio ACTION_SEND, the chooser is not opened
                    // and the tap does nothing.
                    if (sendIntent.resolveActivity(packageManager) != null) {
                        startActivity(shareIntent)
                    }
                } else if(it.title == "Remover dos favoritos") {

                    // The sound is looked up by title, so with duplicate titles only the first
                    // match is changed, and with no match nothing happens.
                    val sound = realm.where<Sound>().equalTo("title", audioName)
                        .findFirst()

                    sound?.let { favorite ->
                        realm.executeTransaction {
                            favorite.isFavorite = false
                            it.copyToRealmOrUpdate(favorite)
                        }

                        // The query runs again after the transaction: with zero favorites left the
                        // activity finishes, otherwise the adapter gets the new list.
                        val results = realm.where<Sound>().equalTo("isFavorite", true).findAll()
                        if(results.isEmpty()) {
                            finish()
                        } else {
                            itemAdapter?.updateListItems(results)
                        }
                    }
                } else if (it.title == "Definir como toque") {
                    // From API 23, changing the default sound needs the WRITE_SETTINGS grant;
                    // without it the user is sent to the system screen and must pick the option
                    // again after granting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.System.canWrite(this@FavoriteActivity)) {
                            setAsRingtone(true, absolutePath, audioName)
                        } else {
                            Toast.makeText(this@FavoriteActivity, "O aplicativo precisa de permissão para alterar o toque",
                                Toast.LENGTH_SHORT)
                                .show()
                            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                                data = Uri.parse("package:" + this@FavoriteActivity.packageName)
                                startActivity(this)
                            }
                        }
                    } else {
                        setAsRingtone(true, absolutePath, audioName)
                    }
                } else if (it.title == "Definir como notificação") {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.System.canWrite(this@FavoriteActivity)) {
                            setAsRingtone(false, absolutePath, audioName)
                        } else {
                            // Same check as the ringtone branch, but the settings screen opens
                            // without an explanatory toast.
                            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                                data = Uri.parse("package:" + this@FavoriteActivity.packageName)
                                startActivity(this)
                            }
                        }
                    } else {
                        setAsRingtone(false, absolutePath, audioName)
                    }
                }

                false
            }
        }

        sheet.show(this)
    }

    // Registers the file in the MediaStore and makes it the default ringtone or notification sound
    fun setAsRingtone(isRingtone:Boolean, absolutePath: String, audioName:String) {
        val toneFile = File(absolutePath)
            val content = ContentValues()
            content.put(MediaStore.MediaColumns.DATA, toneFile.absolutePath)
            content.put(MediaStore.MediaColumns.TITLE, audioName)
            // Size and duration are fixed constants and are not read from toneFile.
            content.put(MediaStore.MediaColumns.SIZE, 215454)
            content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
            content.put(MediaStore.Audio.Media.DURATION, 20)

            // For every call exactly one of IS_RINGTONE and IS_NOTIFICATION is true, matching the
            // RingtoneManager type set below.
            if (isRingtone){
                content.put(MediaStore.Audio.Media.IS_RINGTONE, true)
                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
            } else {
                content.put(MediaStore.Audio.Media.IS_RINGTONE, false)
                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
            }

            content.put(MediaStore.Audio.Media.IS_ALARM, false)
            content.put(MediaStore.Audio.Media.IS_MUSIC, false)


        // The content URI is chosen from the file path; the !! below throws NullPointerException
        // if none is returned.
        val contentUri = MediaStore.Audio.Media.getContentUriForPath(toneFile.absolutePath)


        // Any row already registered for this path is deleted first, so choosing the same sound
        // again replaces its entry instead of inserting a second one.
        contentResolver.delete(
            contentUri!!,
            MediaStore.MediaColumns.DATA + "=?",
            arrayOf(toneFile.absolutePath)
        )
        // The URI of the new row becomes the system default for the chosen type.
        val ringtoneUri: Uri? = contentResolver.insert(contentUri, content)
        if (isRingtone) {
            RingtoneManager.setActualDefaultRingtoneUri(applicationContext, RingtoneManager.TYPE_RINGTONE, ringtoneUri)
            Toast.makeText(this, "Toque definido com sucesso!", Toast.LENGTH_SHORT).show()
        }
        else {
            RingtoneManager.setActualDefaultRingtoneUri(applicationContext, RingtoneManager.TYPE_NOTIFICATION, ringtoneUri)
            Toast.makeText(this, "Toque de notificação definido com sucesso!", Toast.LENGTH_SHORT).show()
        }

    }
}
