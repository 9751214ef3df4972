/*
 * Contract for showing one preview picture, a list of albums and a list of pictures.
 */
package net.telsatec.deepsketch.view

import net.telsatec.deepsketch.model.Album
import net.telsatec.deepsketch.model.Picture

interface MainView {

    fun displayPreview(picture: Picture)
    fun displayAlbums(albums : ArrayList<Album>)
    fun displayPictures(pictures : ArrayList<Picture>)

}
