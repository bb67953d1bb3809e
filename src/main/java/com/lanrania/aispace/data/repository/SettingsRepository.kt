package com.lanrania.aispace.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanrania.aispace.data.Repository

/**
 * The settings pages' store: the app's own settings live in the repository, and the appearance,
 * document and search-rule options only these pages use are kept beside them in the same file.
 */
class SettingsRepository(val repository: Repository) {
    private val prefs: SharedPreferences = repository.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val gson = Gson()

    private fun string(key: String, default: String) = prefs.getString(key, null) ?: default
    private fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    private fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    private fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    /** "system", "light" or "dark". */
    var themeMode: String
        get() = string("theme_mode", THEME_SYSTEM)
        set(value) = putString("theme_mode", value)
    var fontSize: Int
        get() = prefs.getInt("font_size", 16)
        set(value) = putInt("font_size", value)
    var fontFamily: String
        get() = string("font_family", "default")
        set(value) = putString("font_family", value)
    var fontScale: Float
        get() = prefs.getFloat("font_scale", 1f)
        set(value) = prefs.edit().putFloat("font_scale", value).apply()
    var transparencyLevel: String
        get() = string("transparency_level", "medium")
        set(value) = putString("transparency_level", value)
    var language: String
        get() = string("language", "system")
        set(value) = putString("language", value)
    var notificationsEnabled: Boolean
        get() = prefs.getBoolean("notifications_enabled", true)
        set(value) = putBoolean("notifications_enabled", value)

    /** A document option by name (provider, model, api_key, api_url, render_quality). */
    fun documentText(name: String): String = string("document_$name", if (name == "render_quality") "medium" else "")
    fun setDocumentText(name: String, value: String) = putString("document_$name", value)
    /** A document switch by name (auto_ocr, prefer_epub, remove_background). */
    fun documentFlag(name: String): Boolean = prefs.getBoolean("document_$name", false)
    fun setDocumentFlag(name: String, value: Boolean) = putBoolean("document_$name", value)

    var searchIncludeDate: Boolean
        get() = prefs.getBoolean("search_include_date", false)
        set(value) = putBoolean("search_include_date", value)
    /** "none" or "truncate". */
    var searchCompression: String
        get() = string("search_compression", "none")
        set(value) = putString("search_compression", value)
    var searchBlacklist: List<String>
        get() = prefs.getString("search_blacklist", null)?.let { gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) } ?: emptyList()
        set(value) = putString("search_blacklist", gson.toJson(value))

    /** "context" or "summary". */
    var memoryMode: String
        get() = string("memory_mode", "context")
        set(value) = putString("memory_mode", value)
    var memoryRetentionDays: Int
        get() = prefs.getInt("memory_retention_days", 30)
        set(value) = putInt("memory_retention_days", value)

    companion object {
        const val THEME_SYSTEM = "system"

        /** Whether a theme mode shows dark: "dark" and "light" say so, any other follows the system. */
        fun isDark(mode: String, systemDark: Boolean): Boolean = when (mode) {
            "dark" -> true
            "light" -> false
            else -> systemDark
        }
    }
}
