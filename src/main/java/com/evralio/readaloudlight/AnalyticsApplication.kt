package com.evralio.readaloudlight

import android.app.Application

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class AnalyticsApplication : Application() {
    lateinit var analytics: GoogleAnalytics
    lateinit var tracker: Tracker

    override fun onCreate() {
        super.onCreate()

        analytics = GoogleAnalytics.getInstance(this)
        tracker = analytics.newTracker(R.xml.global_tracker)
    }

    // Creates a fresh tracker on each access and stores it in the tracker field.
    val defaultTracker: Tracker
        /**
         * Synchronized so two concurrent callers cannot interleave the writes to analytics and
         * tracker.
         */
        @Synchronized get() {
            analytics = GoogleAnalytics.getInstance(this)
            tracker = analytics.newTracker(R.xml.global_tracker)
            return tracker
        }
}
