/*
 * Launches the app through its manifest launcher intent and prints each home tile's label. It also
 * prints the stored sound count against the raw file count and saves a drawing of the window as a
 * PNG. Host.setUp runs first so the start-up import has tags to read.
 */
package com.mivitix.tvbrasileira

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches the app as Android would (the manifest's launcher activity) on Robolectric,
 * prints the home grid and the stored sounds, and writes a screenshot to target/launch.png.
 * Run with `mvn -q test -Dtest=Launch`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        Host.setUp()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Null when the manifest declares no launcher activity, which the !! turns into an
        // exception.
        val component = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        launcher.setClassName(component.packageName, component.name)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.name) as Class<MainActivity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
        Host.idle()

        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = grid.adapter as PersonAdapter
        println("Home grid, ${adapter.itemCount} tiles:")
        for (position in 0 until adapter.itemCount) {
            // A new holder is bound for each position, so tiles print even when the grid has not
            // laid them out.
            val holder = adapter.createViewHolder(grid, 0)
            adapter.bindViewHolder(holder, position)
            println("  ${holder.itemView.findViewById<TextView>(R.id.textView).text}")
        }
        println("Sounds stored: ${Realm.getDefaultInstance().where(Sound::class.java).findAll().size} of ${R.raw::class.java.fields.size} raw files")

        val screen = activity.window.decorView
        // NATIVE graphics mode makes draw paint real pixels. A window with zero width or height
        // makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target folder must already exist or the stream cannot be opened; PNG ignores the
        // quality value.
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/launch.png")
    }
}
