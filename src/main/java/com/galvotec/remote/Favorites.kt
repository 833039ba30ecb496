package com.galvotec.remote

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favoritos (id, nombre) guardados en SharedPreferences, máximo 100 entradas.
 */
class Favorites(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("favoritos", Context.MODE_PRIVATE)
    val items = MutableStateFlow(load())

    /**
     * Unparseable stored JSON yields an empty list; a missing name reads as an empty string.
     */
    private fun load(): List<Pair<String, String>> = runCatching {
        val arr = JSONArray(prefs.getString("lista", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i); o.getString("id") to o.optString("name")
        }
    }.getOrDefault(emptyList())

    private fun save(list: List<Pair<String, String>>) {
        prefs.edit()
            .putString("lista", JSONArray(list.map { JSONObject().put("id", it.first).put("name", it.second) }).toString())
            .apply()
        // The flow updates at once, while apply() writes to disk in the background.
        items.value = list
    }

    fun add(id: String, name: String) {
        val clean = RemoteIdFmt.normalize(id)
        if (!RemoteIdFmt.isValid(clean)) return
        // Newest entry goes first and any older copy of the same id is dropped, so re-adding moves
        // it to the top; past 100 the oldest fall off.
        save((listOf(clean to name.trim().take(60)) + items.value.filter { it.first != clean }).take(100))
    }

    fun remove(id: String) = save(items.value.filter { it.first != id })
}
