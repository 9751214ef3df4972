/*
 * Fills the style view with filters from the repository and applies a chosen filter to a bitmap,
 * handing the result back through a view callback.
 */
package net.telsatec.deepsketch.presenter

import android.content.Context
import android.graphics.Bitmap
import net.telsatec.deepsketch.model.Filter
import net.telsatec.deepsketch.repository.FilterRepository
import net.telsatec.deepsketch.view.StyleView

class StylePresenter(val context: Context, val view: StyleView, private val repository: FilterRepository)  {
    private var lastFilter: Filter? = null

    fun loadFilters() {
        val filters = repository.getFilters()
        view.displayFilters(filters)
    }

    fun applyFilter(filter: Filter, origin: Bitmap?, path: String) {
        // Throws NullPointerException here if origin is null, before the filter runs.
        filter.apply(context, path, origin!!) { b -> view.displayFilterSelected(filter, b) }
    }

    fun turnOnColor(filter: Filter, origin: Bitmap, filtered: Bitmap) {
    }

    fun turnOffColor(filter: Filter, colored: Bitmap) {
    }
}
