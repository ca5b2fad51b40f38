/*
 * Helpers shared by the Robolectric tests. They start activities the way the system would, and
 * read and write the default shared preferences that hold lesson progress. They also read text
 * from the list screen's rows, drain the main looper, and capture what the share button sends.
 * Tests call launchApp or startActivity first, because the other helpers act on an activity that
 * has already been created.
 */
package com.evralio.readaloudlight

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the activity that the manifest names as launcher, as the home screen does. */
fun launchApp(): ActivityController<out Activity> {
    val context = RuntimeEnvironment.getApplication()
    // The !! fails the test at once if the manifest names no launcher activity.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return startActivity(intent)
}

/** Starts the activity that an intent names, as the system does with the intent that an activity sends. */
@Suppress("UNCHECKED_CAST")
fun startActivity(intent: Intent): ActivityController<out Activity> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

/**
 * Every helper and screen here uses this one default preferences file, so progress written through
 * it is what an activity reads when it is created later.
 */
fun preferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

/** Stores how far a lesson has come, as the reading screen does. */
fun storeProgress(level: Int, completedTexts: Int, texts: Int) {
    // Keys use the zero-based level, so level 3 gives lesson_3_completedTextIndex. commit writes
    // synchronously, so an activity started next already sees the values.
    preferences().edit().putInt("lesson_${level}_completedTextIndex", completedTexts)
        .putInt("lesson_${level}_textToReadSize", texts).commit()
}

/**
 * Returns the layout's direct children in order, so index n is the row for level n (index 0 is the
 * first lesson, shown as 1).
 */
fun rows(list: Activity): List<View> = list.findViewById<ViewGroup>(R.id.listLayout).let { layout ->
    (0 until layout.childCount).map { layout.getChildAt(it) }
}

fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

/**
 * Runs every task queued on the main looper, so work queued by a click happens before the test
 * checks its effects.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Taps the list's share button and returns the text that the chooser is sent. */
fun sharedText(list: Activity): String {
    list.findViewById<View>(R.id.shareBttn).performClick()
    // nextStartedActivity removes the intent from Robolectric's queue, so a second call gives the
    // next intent or null.
    val chooser = shadowOf(list).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The share must be an ACTION_SEND wrapped in a chooser; the !! fails the test if the wrapped
    // intent or its text is missing.
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    return send.getStringExtra(Intent.EXTRA_TEXT)!!
}
