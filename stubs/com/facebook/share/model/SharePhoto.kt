// Plain stand-in for Facebook's share model (a sign-in service's SDK): it only holds what the app builds.
package com.facebook.share.model

import android.graphics.Bitmap

/**
 * Holds only the bitmap, hashtag and photo list the app sets; Facebook's builders also take image
 * URLs, captions and other fields, which these lack.
 */
class SharePhoto private constructor(val bitmap: Bitmap?) {
    class Builder {
        private var bitmap: Bitmap? = null
        fun setBitmap(bitmap: Bitmap?) = apply { this.bitmap = bitmap }
        fun build() = SharePhoto(bitmap)
    }
}

class ShareHashtag private constructor(val hashtag: String?) {
    class Builder {
        private var hashtag: String? = null
        fun setHashtag(hashtag: String?) = apply { this.hashtag = hashtag }
        fun build() = ShareHashtag(hashtag)
    }
}

class SharePhotoContent private constructor(val photos: List<SharePhoto>, val shareHashtag: ShareHashtag?) {
    class Builder {
        private val photos = ArrayList<SharePhoto>()
        private var hashtag: ShareHashtag? = null
        fun addPhoto(photo: SharePhoto) = apply { photos.add(photo) }
        fun setShareHashtag(hashtag: ShareHashtag?) = apply { this.hashtag = hashtag }
        fun build() = SharePhotoContent(photos.toList(), hashtag)
    }
}
