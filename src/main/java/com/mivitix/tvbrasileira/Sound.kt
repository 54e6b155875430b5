/*
 * Holds one bundled sound's stored record, keyed by its raw resource name, with a favorite flag
 * that starts false.
 */
package com.mivitix.tvbrasileira

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * One bundled sound. audio is the raw resource name and identifies the sound.
 */
open class Sound(
    var title: String = "",
    @PrimaryKey var audio: String = "",
    var trackNumber: Int = 0,
    var person: String = ""
) : RealmObject() {
    var isFavorite: Boolean = false
}
