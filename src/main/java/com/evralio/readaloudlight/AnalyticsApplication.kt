package com.evralio.readaloudlight

import android.app.Application

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class AnalyticsApplication : Application() {
    lateinit var sAnalytics: GoogleAnalytics
    lateinit var sTracker: Tracker

    override fun onCreate() {
        super.onCreate()

        sAnalytics = GoogleAnalytics.getInstance(this)
        sTracker = sAnalytics.newTracker(R.xml.global_tracker)
    }

    // Creates a fresh tracker on each access and stores it in sTracker.
    val defaultTracker: Tracker
        /**
         * Synchronized so two concurrent callers cannot interleave the writes to sAnalytics and
         * sTracker.
         */
        @Synchronized get() {
            sAnalytics = GoogleAnalytics.getInstance(this)
            sTracker = sAnalytics.newTracker(R.xml.global_tracker)
            return sTracker
        }
}
