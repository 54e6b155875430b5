/*
 * Shows a list of Sound entries as rows, plays the tapped sound's raw resource through one shared
 * MediaPlayer, and copies a sound to external storage so the hosting activity can share it. The
 * adapter owns the sounds list: clear, addAll and updateListItems change it and then tell the
 * RecyclerView what moved. A row click resets and configures the player, then prepares it
 * asynchronously; the prepared listener starts playback, completion resets the player and an error
 * replaces it. The options button checks storage permission, after which shareFiles copies the
 * resource to a file, builds a Uri and passes it to longClick on FavoriteActivity or
 * GenericDetailActivity. The screen holding the adapter calls release when it is done.
 */
package com.mivitix.tvbrasileira

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.Normalizer

/**
 * Simple [RecyclerView.Adapter] that can display a list of items defined in [Sound].
 */
class ItemAdapter(val sounds: MutableList<Sound>,
                  val context: Context,
                  private val fromFavorite: Boolean) :
    RecyclerView.Adapter<ItemAdapter.MViewHolder>() {

    /**
     * One player serves every row, so tapping a sound stops the one already playing. It is a var
     * because the error listener swaps in a new instance.
     */
    private var mediaPlayer: MediaPlayer = MediaPlayer()

    init {
        // The click handler calls prepareAsync, so playback begins here once preparation finishes.
        mediaPlayer.setOnPreparedListener { obj -> obj.start() }
        mediaPlayer.setOnErrorListener { mp, _, _ ->
            mp.release()
            // The failed player is released and replaced. The next click sets up the listeners on
            // the new one.
            mediaPlayer = MediaPlayer()
            true
        }
        // Resetting after playback returns the player to idle, so the next click can set a new
        // data source.
        mediaPlayer.setOnCompletionListener { obj -> obj.reset() }
    }

    /** Releases the player when the screen that holds this adapter is destroyed. */
    fun release() {
        mediaPlayer.release()
    }

    fun clear() {
        // The size is read before clearing so the removal notice covers every old row. An empty
        // list sends a range of 0.
        val size = sounds.size
        sounds.clear()
        notifyItemRangeRemoved(0, size)
    }

    fun addAll(sounds: List<Sound>) {
        // The parameter shadows the field, hence this.sounds. Inserts are reported after the old
        // end: 3 existing rows plus 2 new ones notifies positions 3 and 4.
        val size = this.sounds.size
        this.sounds.addAll(sounds)
        notifyItemRangeInserted(size, sounds.size)
    }


    fun updateListItems(soundsList: List<Sound>) {
        // The diff is worked out before the list changes, because the callback is given the
        // adapter's own list. The updates are dispatched only after the contents have been
        // replaced.
        val diffUtil = DiffUtil.calculateDiff(SoundDiffCallback(sounds, soundsList))
        sounds.clear()
        sounds.addAll(soundsList)
        diffUtil.dispatchUpdatesTo(this)
    }

    /**
     * NFD splits each accented letter into a base letter and a combining mark. The regex drops the
     * marks, then spaces are removed. For example "são joão" becomes "saojoao".
     */
    private fun removeDiacriticalMarks(string: String): String {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace(" ".toRegex(), "")
    }

    inner class MViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
        var options: ImageButton = view.findViewById(R.id.options)
        var imageView: ImageView =  view.findViewById(R.id.imageView)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // adapterPosition is NO_POSITION when the row has been removed or a layout
                    // update is pending. Such clicks are ignored.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        var afd: AssetFileDescriptor? = null
                        try {
                            val currentSound = sounds[position]
                            val audioId = context.resources.getIdentifier(
                                currentSound.audio, "raw", context.packageName)
                            afd = context.resources.openRawResourceFd(audioId)
                            // Only a playing player is stopped. reset then brings the player to
                            // idle from any state, which setDataSource requires.
                            if (mediaPlayer.isPlaying) {
                                mediaPlayer.stop()
                            }
                            mediaPlayer.reset()
                            // The listeners are set again because the error listener may have
                            // replaced the player with a fresh one that has none.
                            mediaPlayer.setOnPreparedListener { obj -> obj.start() }
                            mediaPlayer.setOnErrorListener { mp, _, _ ->
                                mp.release()
                                mediaPlayer = MediaPlayer()
                                true
                            }
                            mediaPlayer.setOnCompletionListener { obj -> obj.reset() }
                            // From N onward the usage and content type are set through
                            // AudioAttributes. Older versions use the music stream type.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            } else {
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                            }
                            // A raw resource sits inside the package file, so the descriptor's
                            // offset and length mark where the audio starts and ends.
                            mediaPlayer.setDataSource(afd!!.fileDescriptor, afd.startOffset, afd.length)
                            mediaPlayer.prepareAsync()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } finally {
                            try {
                                // setDataSource leaves closing the descriptor to the caller, and
                                // it may be closed once that call returns.
                                afd?.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })
            options.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        // Runtime permission checks apply from M. On older versions the permission
                        // is granted at install, so sharing goes ahead directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                                val currentSound = sounds[position]
                                shareFiles(currentSound)
                            } else {
                                // Request code 1. This click does not share, so the user has to
                                // tap again after granting.
                                ActivityCompat.requestPermissions(
                                    context as Activity,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    1
                                )
                            }
                        } else {
                            val currentSound = sounds[position]
                            shareFiles(currentSound)
                        }
                    }
                }
            })
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, then closes both streams, also when the copy
     * fails.
     */
    private fun writeBytesToFile(inputStream: InputStream, file: File) {
        val fileOutputStream = FileOutputStream(file)
        val data = ByteArray(1024)
        var count: Int
        try {
            while (inputStream.read(data).also { count = it } != -1) {
                fileOutputStream.write(data, 0, count)
            }
        } finally {
            inputStream.close()
            fileOutputStream.close()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MViewHolder {
        return MViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.button, viewGroup, false)
        )
    }

    override fun onBindViewHolder(mViewHolder: MViewHolder, i: Int) {
        val currentSound = sounds[i]

        mViewHolder.title.text = currentSound.title

        if (fromFavorite) {
            mViewHolder.imageView.visibility = View.VISIBLE
            // A favorite "São João" gives the drawable name "saojoao0".
            val drawableName = removeDiacriticalMarks(currentSound.person.toLowerCase()) + "0"
            val id = context.resources.getIdentifier(drawableName, "drawable", context.packageName)
            // getIdentifier returns 0 when no drawable has that name. In that case the image is
            // cleared, so a recycled row does not keep another person's picture.
            if (id != 0) {
                mViewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(context,id))
            } else {
                mViewHolder.imageView.setImageDrawable(null)
            }
        } else {
            mViewHolder.imageView.visibility = View.GONE
        }
    }


    internal fun shareFiles(currentSound: Sound) {
        var uri: Uri
        var stream: InputStream? = null
        // The result of mkdirs is not checked. The copy is named after the audio resource plus
        // ".mp3", and each share overwrites it.
        val fileExterno = File(Environment.getExternalStorageDirectory().toString() + "/TVBrasileiraGH/Audios")
        fileExterno.mkdirs()
        val file = File(fileExterno, currentSound.audio + ".mp3")
        try {
            val id = context.resources.getIdentifier(currentSound.audio, "raw", context.packageName)
            stream = context.resources.openRawResource(id)
            writeBytesToFile(stream!!, file)
        } catch (e: IOException) {
            e.printStackTrace()
            // A missing or partial copy is not shared.
            return
        } finally {
            try {
                stream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // From N onward a file Uri may not be exposed to other apps, so FileProvider is used. The
        // authority string must match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                uri = FileProvider.getUriForFile(context, "com.mivitix.tvbrasileira.provider", file)
            } else {
                ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
                // Without read permission the copy stays on disk but nothing is shared on this
                // call.
                return
            }
        } else {
            uri = Uri.fromFile(file)
        }
        // A favorite inside FavoriteActivity is handed there and returns early. Otherwise only
        // GenericDetailActivity receives the Uri, and any other context gets nothing.
        if (currentSound.isFavorite && context is FavoriteActivity) {
            context.longClick(uri, file.absolutePath, currentSound.title)
            return
        }
        if (context is GenericDetailActivity)
            context.longClick(uri, file.absolutePath, currentSound.title)
    }

    override fun getItemCount(): Int {
        // The count always follows the backing list, which every mutating method updates before
        // notifying.
        return sounds.size
        }

}
