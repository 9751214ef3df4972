/*
 * Robolectric test of PhotoRepositoryImpl listing albums and pictures from the media store served
 * over a temporary folder.
 */
package net.telsatec.deepsketch

import net.telsatec.deepsketch.model.Album
import net.telsatec.deepsketch.repository.PhotoRepositoryImpl

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhotoRepositoryTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun listsEveryNamedAlbumBesideANamelessBucketAndAnAlbumsPicturesNewestFirst() {
        picture(folder.root, "loose.jpg", 4, 4)
        picture(folder.root.resolve("Zoo"), "z.jpg", 4, 4)
        picture(folder.root.resolve("Holidays in Rome"), "h.jpg", 4, 4)
        val old = picture(folder.root.resolve("beach"), "old.jpg", 4, 4, addedSeconds = 1000)
        val new = picture(folder.root.resolve("beach"), "new.jpg", 4, 4, addedSeconds = 2000)
        serveMediaStore(folder.root)
        val repository = PhotoRepositoryImpl(RuntimeEnvironment.getApplication())

        assertEquals(listOf("All", "beach", "Holidays i", "Zoo"), repository.getAlbums().map { it.toString() })
        assertEquals(listOf(new.path, old.path), repository.getPictures(Album("beach")).map { it.path })
    }
}
