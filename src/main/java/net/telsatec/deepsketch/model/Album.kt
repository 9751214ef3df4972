/*
 * Holds an album name whose string form is cut to at most ten characters.
 */
package net.telsatec.deepsketch.model

data class Album(
        var albumName: String) {
    override fun toString(): String {
        return albumName.substring(0, Math.min(albumName.length, MAX_DISPLAY_LEN))
    }

    companion object {
        const val MAX_DISPLAY_LEN = 10
    }
}
