// Stand-in for Anko's coroutine listeners (org.jetbrains.anko.sdk25.coroutines), which no registry here serves.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

import kotlin.coroutines.experimental.CoroutineContext

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/** Runs [handler] in a new coroutine on [context], the UI thread by default, for each click. */
fun View.onClick(context: CoroutineContext = UI, handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v ->
        launch(context) { handler(v) }
    }
}
