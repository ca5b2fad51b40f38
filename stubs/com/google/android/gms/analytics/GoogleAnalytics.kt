// Stand-in for Google Analytics (play-services-analytics), which no registry here serves: the calls that the app
// makes, with each hit written to the log instead of sent over the network.
package com.google.android.gms.analytics

import android.content.Context
import android.util.Log
import org.xmlpull.v1.XmlPullParser

class GoogleAnalytics private constructor(private val context: Context) {

    /** Reads the tracking id from the tracker's XML configuration. */
    fun newTracker(configResId: Int): Tracker {
        val parser = context.resources.getXml(configResId)
        var trackingId = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.getAttributeValue(null, "name") == "ga_trackingId") {
                trackingId = parser.nextText()
            }
        }
        return Tracker(trackingId)
    }

    companion object {
        /**
         * This builds a new instance on every call, whereas the library's getInstance returns one
         * shared instance.
         */
        @JvmStatic
        fun getInstance(context: Context) = GoogleAnalytics(context.applicationContext)
    }
}

class Tracker internal constructor(private val trackingId: String) {
    private var screenName: String? = null

    fun setScreenName(screenName: String?) {
        this.screenName = screenName
    }

    fun send(hit: Map<String, String>) {
        Log.i("Tracker", "$trackingId $hit screen=$screenName")
    }
}

class HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("&t" to "screenview")
    }
}
