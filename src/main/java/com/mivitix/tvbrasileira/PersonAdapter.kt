/*
 * Backs the main grid with a list of names, each drawn as a label and a drawable looked up by
 * name. Tapping position 0 opens the favorites screen, and any other position opens the detail
 * screen for that name. Both are started with request code 0 and a shared-element transition,
 * after incrementing MainActivity.count. The adapter holds its own Realm for the favorites check,
 * and MainActivity releases it through close. The context must be a MainActivity, because the
 * click handler casts it.
 */
package com.mivitix.tvbrasileira

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm

class PersonAdapter(private val people: MutableList<String>, private val context: Context) : RecyclerView.Adapter<PersonAdapter.MViewHolder>() {

    /**
     * Only the new range is notified. For example, 15 names added to an empty list are reported as
     * inserted at positions 0 to 14.
     */
    fun addAll(people: List<String>) {
        val startIndex = this.people.size
        this.people.addAll(people)
        notifyItemRangeInserted(startIndex, people.size)
    }

    /**
     * Opened when the adapter is built and kept until close is called.
     */
    private var realm: Realm = Realm.getDefaultInstance()

    /** Closes this adapter's Realm instance when MainActivity is destroyed. */
    fun close() {
        realm.close()
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.person_item, parent, false)
        return MViewHolder(view)
    }

    public override fun onBindViewHolder(holder: MViewHolder, position: Int) {
        val person = this.people[position]

        // Position 0 always shows "Favoritos", whatever string is stored there.
        holder.textView.text = if (position == 0) "Favoritos" else person
        // The drawable name is the lowercased name passed through removeDiacriticalMarks, with "1"
        // appended. If that call leaves plain letters as they are, "Favorite" becomes "favorite1".
        val resourceName = GenericDetailActivity.removeDiacriticalMarks(person.toLowerCase()) + "1"
        val drawableResourceId = this.context.resources.getIdentifier(resourceName, "drawable", this.context.packageName)

        // getIdentifier returns 0 when no drawable has that name, in which case the image is not
        // set.
        if (drawableResourceId != 0) {
            holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, drawableResourceId))
        }
    }

    public override fun getItemCount(): Int {
        return this.people.size
    }

    inner class MViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textView: TextView = view.findViewById(R.id.textView)
        var imageView: ImageView = view.findViewById(R.id.imageView)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the item is being removed or laid out, and
                // taps then are ignored.
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    if (position == 0){
                        // Favorites are queried on each tap. With none stored, only a toast is
                        // shown, and count is not incremented.
                        val sounds = realm.where(Sound::class.java).equalTo("isFavorite", true).findAll()
                        if (sounds.isEmpty()){
                            Toast.makeText(context, "Ainda não há favoritos!", Toast.LENGTH_SHORT).show()
                        }else {
                            val intent = Intent(context, FavoriteActivity::class.java)
                            (context as MainActivity).count++
                            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                context, itemView, "Fav"
                            )
                            // Request code 0 is what MainActivity.onActivityResult checks before
                            // counting toward an interstitial.
                            context.startActivityForResult(intent, 0, options.toBundle())
                        }
                    }else {
                        val detailIntent = Intent(context, GenericDetailActivity::class.java)

                        // The "person" extra carries the tapped name. The same name is used as the
                        // shared-element transition name.
                        detailIntent.putExtra("person", people[position])
                        (context as MainActivity).count++
                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            context, itemView, people[adapterPosition]
                        )
                        context.startActivityForResult(detailIntent, 0, options.toBundle())
                    }
                }
            }
        }
    }
}
