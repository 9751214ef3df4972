// Plain stand-in for Facebook's share dialog (a sign-in service): it keeps and logs what it is asked to share.
package com.facebook.share.widget

import android.app.Activity
import android.util.Log

import com.facebook.share.model.SharePhotoContent

class ShareDialog(private val activity: Activity) {
    enum class Mode { AUTOMATIC }

    fun show(content: SharePhotoContent, mode: Mode) {
        shared = content
        Log.i("ShareDialog", "${content.photos.size} photos, ${content.shareHashtag?.hashtag}, $mode")
    }

    companion object {
        /** The last content shown, for whoever plays the Facebook app. */
        var shared: SharePhotoContent? = null
    }
}
