/*
 * Saves and reads strings in one private SharedPreferences file with a fixed name, so every caller
 * shares a single key space. Writes use apply, which updates the in-memory values at once and
 * writes them to disk in the background. Reads return the caller's default, or an empty string,
 * when a key is absent.
 */
package com.brarilia.common.utils

import android.content.Context
import android.content.SharedPreferences

object PersistenceSharedPreferencesUtil {

    private const val PERSISTENCE_SHARED_NAME = "com.brarilia.common.utils.PersistenceSharedPreferencesUtil"
    private const val DEFAULT_STRING = ""

    private fun getSharedPreferences(context: Context) =
            context.getSharedPreferences(PERSISTENCE_SHARED_NAME, Context.MODE_PRIVATE)

    private fun getEditor(context: Context) =
            getSharedPreferences(context).edit()

    private fun saveChanges(editor: SharedPreferences.Editor) {
        editor.apply()
    }

    @JvmStatic
    fun putString(context: Context, key: String, value: String) {
        val editor = getEditor(context).putString(key, value)
        saveChanges(editor)
    }

    @JvmStatic
    fun getString(context: Context, key: String): String {
        return getString(context, key, DEFAULT_STRING)
    }

    @JvmStatic
    fun getString(context: Context, key: String, defValue: String): String {
        // The platform getString is nullable; the elvis makes sure the result is never null.
        return getSharedPreferences(context)
                .getString(key, defValue) ?: defValue
    }

}
