/*
 * Abstracts where the filter list comes from for StylePresenter and similar callers.
 */
package net.telsatec.deepsketch.repository

import net.telsatec.deepsketch.model.Filter

interface FilterRepository {
    fun getFilters(): ArrayList<Filter>
}
