/*
 * Holds the process-wide application object and its two analytics providers; RestContext reaches
 * the app context through getInstance.
 */
package com.obvomex.ObvoMex

import android.app.Application
import com.obvomex.ObvoMex.utils.AnalyticsProvider
import com.obvomex.ObvoMex.utils.GoogleAnalyticsProvider

class AppDelegate : Application() {
    val googleAnalyticsProvider = GoogleAnalyticsProvider()
    val analyticsProvider = AnalyticsProvider()

    override fun onCreate() {
        super.onCreate()
        // Set only here, so getInstance throws an uninitialized-property error if called before
        // the application's onCreate has run.
        instance = this
    }

    companion object {
        private lateinit var instance: AppDelegate

        @JvmStatic
        fun getInstance(): AppDelegate = instance
    }
}
