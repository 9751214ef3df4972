/*
 * Builds the filter list by parsing the bundled filters.json asset with Gson.
 */
package net.telsatec.deepsketch.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.telsatec.deepsketch.model.Filter

class FilterRepositoryImpl(val context: Context) : FilterRepository {

    override fun getFilters(): ArrayList<Filter> {
        val gson = Gson()
        val jsonString = context.assets.open("filters.json").bufferedReader().use { it.readText() }

        // The anonymous TypeToken keeps the List<Filter> element type at runtime so Gson creates
        // Filter objects.
        val listFilterType = object : TypeToken<List<Filter>>() {}.type
        return gson.fromJson(jsonString, listFilterType)
    }
}
