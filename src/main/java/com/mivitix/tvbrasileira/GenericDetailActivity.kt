/*
 * Shows the sounds of one person named by the "person" intent extra, under a header image whose
 * colors tint the bars. onCreate finds a drawable from that name, and setColors builds a palette
 * from it in the background. The palette callback applies the colors and then calls setAdapter,
 * which opens the Realm and fills the list with that person's Sound records. The public longClick
 * opens a share sheet whose items share a file, mark a Sound as favorite in that same Realm, or
 * register a file as ringtone or notification through setAsRingtone. onDestroy releases the
 * adapter and closes the Realm.
 */
package com.mivitix.tvbrasileira

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import io.realm.Realm
import io.realm.RealmResults
import java.io.File
import java.text.Normalizer
import ru.whalemare.sheetmenu.SheetMenu

class GenericDetailActivity : AppCompatActivity() {
    private lateinit var realm: Realm
    /**
     * Display name from the intent, used as the toolbar title, the shared-element transition name,
     * the base of the drawable name and the Realm filter value.
     */
    private var person: String? = null
    private var filesList: MutableList<Sound>? = null
    private var adapter: ItemAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_detail)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        person = intent.getStringExtra("person")
        if (person != null) {
            actionBar?.title = person
            val appBarImageView: ImageView? = findViewById(R.id.app_bar_image)
            // Matching the transition name to the person lets a shared-element transition from the
            // launching screen land on this image.
            appBarImageView?.transitionName = person
            // The drawable name is the lowercased name without accents or spaces plus "1", e.g.
            // "Ótimo Som" becomes "otimosom1"; getIdentifier returns 0 when no such drawable
            // exists.
            val picture = resources.getIdentifier(removeDiacriticalMarks(person!!.toLowerCase()) + "1", "drawable", packageName)
            if (picture != 0) {
                findViewById<ImageView>(R.id.app_bar_image)?.setImageDrawable(ContextCompat.getDrawable(this, picture))
                val decodedBitmap = BitmapFactory.decodeResource(resources, picture)
                setColors(decodedBitmap)
            }
        }
        // The extra button appears only for these four names, and each click maps the name to its
        // own store-listing URI.
        if (person == "Faustão" || person == "Craque Neto" ||
                person == "Galvão Bueno" || person == "Silvio Santos") {
            findViewById<Button>(R.id.btn_more)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_more)?.setOnClickListener {
                var uri: String? = null
                if (person != null) {
                    when (person) {
                        "Galvão Bueno" ->
                            uri = "https://play.google.com/store/apps/details?id=com.mivitix.futsounds"
                        "Faustão" ->
                            uri = "https://play.google.com/store/apps/details?id=com.mivitix.faustopsounds"
                        "Silvio Santos" ->
                            uri = "https://play.google.com/store/apps/details?id=com.mivitix.silviosounds"
                        "Craque Neto" ->
                            uri = "https://play.google.com/store/apps/details?id=com.mivitix.craquenetosounds"
                    }
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                // NO_HISTORY keeps the viewer out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in a separate task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                startActivity(intent)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.release()
        // realm is set up only once setAdapter has run.
        if (::realm.isInitialized) realm.close()
    }

    override fun onBackPressed() {
        // Because the Up button also routes here, both exits report RESULT_OK to a caller that
        // started this screen for a result.
        setResult(RESULT_OK)
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setAdapter() {
        adapter = ItemAdapter(ArrayList(), this, false)
        realm = Realm.getDefaultInstance()
        // Only Sounds whose person field equals this screen's name, in ascending trackNumber
        // order.
        val result: RealmResults<Sound> = realm.where(Sound::class.java).equalTo("person", person).sort("trackNumber").findAll()
        filesList = ArrayList()
        if (filesList != null) {
            filesList!!.addAll(result)
        }
        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.recycler_view)?.adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view)?.setHasFixedSize(true)
        // The adapter is attached to the RecyclerView empty and filled afterwards.
        adapter?.addAll(result)
    }

    private fun setColors(decodedBitmap: Bitmap) {
        // generate runs asynchronously, so the colors and the list appear after onCreate has
        // returned.
        Palette.from(decodedBitmap).generate { palette ->
            palette?.dominantSwatch?.let {
                val defaultColor = it.rgb
                // The status bar gets a darker shade of the same color, while the collapsed
                // toolbar scrim uses the color itself.
                changeStatusBarColor(getDarkerColor(defaultColor))
                findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.setContentScrimColor(defaultColor)
                findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.setExpandedTitleColor(Color.WHITE)
                findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.setCollapsedTitleTextColor(Color.WHITE)
            }
            setAdapter()
        }
    }

    private fun changeStatusBarColor(color: Int) {
        // ArgbEvaluator interpolates each ARGB channel, so the bar fades from its current color to
        // the target over 700 ms after a 100 ms delay.
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), window.statusBarColor, color)
        colorAnimation.addUpdateListener { animator -> window.statusBarColor = animator.animatedValue as Int }
        colorAnimation.duration = 700
        colorAnimation.startDelay = 100
        colorAnimation.start()
    }

    /**
     * Items are matched by their displayed title, so these strings must match the titles in
     * menu_share.
     */
    fun longClick(uri: Uri, absolutePath: String, audioName: String) {
        val appMenu = SheetMenu()
        appMenu.title = "Compartilhar"
        appMenu.click = MenuItem.OnMenuItemClickListener { item ->
            val shareIntent = Intent(Intent.ACTION_SEND)
            if (item.title == "Compartilhar áudio") {
                shareIntent.type = "audio/*"
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                val openInChooser = Intent.createChooser(shareIntent, "Compartilhar via")
                if (shareIntent.resolveActivity(packageManager) != null) {
                    startActivity(openInChooser)
                }
            } else if (item.title == "Adicionar aos favoritos") {
                // Looks up the first Sound whose title equals audioName; when none matches, no
                // change or message follows.
                val sound: Sound? = realm.where(Sound::class.java).equalTo("title", audioName).findFirst()
                if (sound != null) {
                    // A managed Realm object may only be changed inside a write transaction, so
                    // the flag is set within executeTransaction.
                    realm.executeTransaction { sound.isFavorite = true
                        it.copyToRealmOrUpdate(sound) }
                    Toast.makeText(this, "Adicionado aos favoritos com sucesso!", Toast.LENGTH_SHORT).show()
                }
            } else if (item.title == "Definir como toque") {
                // From API 23, changing the default ringtone needs the write-settings permission
                // granted by the user, so without it the user is sent to that settings screen and
                // must choose the item again afterwards; older versions write directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        setAsRingtone(true, absolutePath, audioName)
                    } else {
                        Toast.makeText(this, "O aplicativo precisa de permissão para alterar o toque", Toast.LENGTH_SHORT).show()
                        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + this.packageName))
                        startActivity(intent)
                    }
                } else {
                    setAsRingtone(true, absolutePath, audioName)
                }
            } else if (item.title == "Definir como notificação") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        setAsRingtone(false, absolutePath, audioName)
                    } else {
                        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + this.packageName))
                        startActivity(intent)
                    }
                } else {
                    setAsRingtone(false, absolutePath, audioName)
                }
            }
            // Returning false reports the click as not consumed.
            false
        }
        appMenu.menu = R.menu.menu_share
        appMenu.show(this)
    }

    /**
     * Registers the file in MediaStore with either the ringtone or the notification flag set, then
     * makes the new entry the system default of that type.
     */
    private fun setAsRingtone(isRingtone: Boolean, path: String, title: String) {
        val file = File(path)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.MediaColumns.SIZE, 215454)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
        values.put(MediaStore.Audio.Media.DURATION, 20)
        if (isRingtone) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
        } else {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false)
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
        }
        values.put(MediaStore.Audio.Media.IS_ALARM, false)
        values.put(MediaStore.Audio.Media.IS_MUSIC, false)
        // The content URI is chosen from the file path, so internal and external files go to their
        // matching MediaStore tables.
        val uri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)
        // Removing any row already registered for this path before the insert keeps repeated
        // choices of the same sound from adding duplicate entries.
        contentResolver.delete(uri!!, MediaStore.MediaColumns.DATA + "=?", arrayOf(file.absolutePath))
        val newUri = contentResolver.insert(uri, values)
        if (isRingtone) {
            RingtoneManager.setActualDefaultRingtoneUri(
                    applicationContext,
                    RingtoneManager.TYPE_RINGTONE,
                    newUri
            )
            Toast.makeText(this, "Toque definido com sucesso!", Toast.LENGTH_SHORT).show()
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(
                    applicationContext,
                    RingtoneManager.TYPE_NOTIFICATION,
                    newUri
            )
            Toast.makeText(this, "Toque de notificação definido com sucesso!", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        fun getDarkerColor(userColor: Int): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(userColor, hsv)
            // Scaling the HSV value by 0.8 darkens without changing hue, e.g. pure red 0xFFFF0000
            // becomes 0xFFCC0000.
            hsv[2] *= 0.8f // value component
            return Color.HSVToColor(hsv)
        }

        fun removeDiacriticalMarks(string: String): String {
            // NFD splits accented letters into base letter plus combining mark, the regex drops
            // those marks, and spaces are then removed.
            return Normalizer
                    .normalize(string, Normalizer.Form.NFD)
                    .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "").replace(" ".toRegex(), "")
        }
    }
}
