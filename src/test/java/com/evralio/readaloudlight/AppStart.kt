/*
 * Launches the app under Robolectric and prints one line per row of the list screen (level number,
 * title, subtitle, progress, and a locked mark when the row's lock image is visible), then whether
 * the share button is shown; it asserts nothing.
 */
package com.evralio.readaloudlight

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app in its host, Robolectric, and prints what the list screen shows. Not part of the test run. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launchApp().get()
        println("${activity.title}: ${activity.javaClass.simpleName}")
        for (row in rows(activity)) {
            val locked = if (row.findViewById<View>(R.id.lockImageView).visibility == View.VISIBLE) "  [locked]" else ""
            // The format gives the number 3 columns, left-aligns the title in 14 and the subtitle
            // in 20, and right-aligns progress in 5, so the rows line up.
            println("%3s  %-14s %-20s %5s%s".format(text(row, R.id.levelNumber), text(row, R.id.title),
                text(row, R.id.subtitle), text(row, R.id.progressTextView), locked))
        }
        val share = activity.findViewById<View>(R.id.shareBttn).visibility == View.VISIBLE
        println("Share button: " + if (share) "shown" else "hidden")
    }
}
