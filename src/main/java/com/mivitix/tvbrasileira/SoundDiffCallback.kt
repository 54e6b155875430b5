/*
 * Compares two Sound lists for DiffUtil. Items are the same sound when their audio resource names
 * match, and their contents count as unchanged when their titles match. A change in any other
 * field, such as isFavorite, is not reported as a content change.
 */
package com.mivitix.tvbrasileira

import androidx.recyclerview.widget.DiffUtil

class SoundDiffCallback(private val mOldSoundList: List<Sound>, private val mNewSoundList: List<Sound>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return mOldSoundList.size
    }

    override fun getNewListSize(): Int {
        return mNewSoundList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return mOldSoundList[oldItemPosition].audio == mNewSoundList[newItemPosition].audio

    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldSound = mOldSoundList[oldItemPosition]
        val newSound = mNewSoundList[newItemPosition]

        return oldSound.title == newSound.title
    }
}
