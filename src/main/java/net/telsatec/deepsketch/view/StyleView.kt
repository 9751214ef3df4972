/*
 * Contract for showing the available filters, a filter's output bitmap, and a chosen filter with
 * its result.
 */
package net.telsatec.deepsketch.view

import android.graphics.Bitmap
import net.telsatec.deepsketch.model.Filter

interface StyleView {

    fun displayFilters(filters: ArrayList<Filter>)
    fun displayFilterResult(bitmap: Bitmap)
    fun displayFilterSelected(filter: Filter, result: Bitmap)

}
