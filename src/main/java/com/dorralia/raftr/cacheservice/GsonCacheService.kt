package com.dorralia.raftr.cacheservice

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * Keeps values as JSON strings in [sharedPreferences]. Dates are written as
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", so a date saved as that formatted text reads back as a Date.
 */
class GsonCacheService(private val sharedPreferences: SharedPreferences) {

    private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()

    /** Saves [value] under [key]; null removes the entry. */
    fun save(key: String, value: Any?) {
        val editor = sharedPreferences.edit()
        if (value == null) editor.remove(key) else editor.putString(key, gson.toJson(value))
        editor.apply()
    }

    fun <T> get(key: String, clazz: Class<T>): T? =
        sharedPreferences.getString(key, null)?.let { gson.fromJson(it, clazz) }

    fun <T> getList(key: String, clazz: Class<T>): List<T>? =
        sharedPreferences.getString(key, null)?.let {
            gson.fromJson<List<T>>(it, TypeToken.getParameterized(List::class.java, clazz).type)
        }

    /** Removes [key]; true when the change was written. */
    fun delete(key: String): Boolean = sharedPreferences.edit().remove(key).commit()
}
