/*
 * Passes albums and an album's pictures from the repository to the main view, previewing the first
 * picture.
 */
package net.telsatec.deepsketch.presenter

import net.telsatec.deepsketch.model.Album
import net.telsatec.deepsketch.model.Picture
import net.telsatec.deepsketch.repository.PhotosRepository
import net.telsatec.deepsketch.view.MainView

class MainPresenter(val view: MainView, private val repository: PhotosRepository) {

    fun loadAlbums() {
        val albums = repository.getAlbums()
        view.displayAlbums(albums)
    }

    fun loadPictures(album: Album) {
        val pictures = repository.getPictures(album)
        view.displayPictures(pictures)
        // Skips the preview for an empty album, so index 0 is never read.
        if (pictures.isNotEmpty())
            view.displayPreview(pictures[0])
    }
}
