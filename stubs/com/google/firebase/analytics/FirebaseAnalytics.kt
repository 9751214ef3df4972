// Plain stand-in for Firebase Analytics, a service that can't be had here: each event goes to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /** Logs "name {key=value, ...}" under the tag FirebaseAnalytics, the parameters sorted by key. */
    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ", "{", "}") { "$it=${params.get(it)}" }
        Log.i("FirebaseAnalytics", "$name ${values ?: "{}"}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
