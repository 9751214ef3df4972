/*
 * Defines the album and picture lookups MainPresenter uses to fill its view.
 */
package net.telsatec.deepsketch.repository

import net.telsatec.deepsketch.model.Album
import net.telsatec.deepsketch.model.Picture

interface PhotosRepository {
    fun getAlbums(): ArrayList<Album>
    fun getPictures(album: Album): ArrayList<Picture>
}
