/*
 * Typed access to the private preference file obvomex. getInstance makes a new wrapper on each
 * call, yet all wrappers share that file, so a value set through one is read by the next. apply
 * updates memory at once and disk in the background.
 */
package com.obvomex.ObvoMex.utils

import android.content.Context
import com.google.gson.Gson
import com.obvomex.ObvoMex.api.model.response.obvomex.FeaturedFeeds

class SharedPref private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("obvomex", Context.MODE_PRIVATE)

    /** The slug of the topic the user chose on the start screen. */
    var slugValue: String?
        get() = prefs.getString("slug_value", null)
        set(value) = prefs.edit().putString("slug_value", value).apply()

    /** Overrides the server address of R.string.base_url when set. */
    var baseUrl: String?
        get() = prefs.getString("base_url", null)
        set(value) = prefs.edit().putString("base_url", value).apply()

    /**
     * An unset key reads as null; storing null writes the JSON text null, which reads back as
     * null.
     */
    var mainThemeInfoObject: FeaturedFeeds?
        get() = Gson().fromJson(prefs.getString("main_theme_info", null), FeaturedFeeds::class.java)
        set(value) = prefs.edit().putString("main_theme_info", Gson().toJson(value)).apply()

    fun removeSavedNewsFeedItem() = prefs.edit().remove("saved_news_feed_item").apply()

    companion object {
        fun getInstance(context: Context) = SharedPref(context)
    }
}
