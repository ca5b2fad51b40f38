/*
 * Checks the lesson list that the app launches into. Each test writes progress into preferences
 * before launch, because the list reads it when it is created. The tests then inspect rows, tap
 * them and answer dialogs. Dialog clicks are followed by idle, so that their effects happen before
 * the checks.
 */
package com.evralio.readaloudlight

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScoreboardActivityTest {

    /**
     * Row colours are read from the row's ColorDrawable background.
     */
    private fun colour(row: View) = (row.background as ColorDrawable).color

    /**
     * Gives the latest dialog shown, or null when none has been shown in this test.
     */
    private fun tap(list: Activity, row: Int): AlertDialog? {
        rows(list)[row].performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun listShowsEveryLessonWithNumberTitleColourProgressAndLock() {
        // Level 1 at 1 of 2 texts shows 50%; the 31 rows are levels 0 to 30, and only the last is
        // locked.
        storeProgress(1, 1, 2)
        val rows = rows(launchApp().get())

        assertEquals(31, rows.size)
        assertEquals("2", text(rows[1], R.id.levelNumber))
        assertEquals("My Pets", text(rows[1], R.id.title))
        assertEquals("Cats and dogs", text(rows[1], R.id.subtitle))
        assertEquals("50%", text(rows[1], R.id.progressTextView))
        assertEquals(Color.parseColor("#eead1b"), colour(rows[1]))
        assertEquals(View.GONE, rows[29].findViewById<View>(R.id.lockImageView).visibility)
        assertEquals(View.VISIBLE, rows[30].findViewById<View>(R.id.lockImageView).visibility)
    }

    @Test
    fun progressIsTruncatedAndColoursWrapAroundThePalette() {
        // 2 of 3 is 66.6%, shown as 66%, so the percentage is truncated. Level 2 has a completed
        // index but no text count, and it shows 0%.
        storeProgress(0, 2, 3)
        preferences().edit().putInt("lesson_2_completedTextIndex", 1).commit()
        val rows = rows(launchApp().get())

        assertEquals("66%", text(rows[0], R.id.progressTextView))
        assertEquals("0%", text(rows[2], R.id.progressTextView))
        // Rows 2 and 14, and rows 1 and 25, share a colour, so the colours repeat with a period
        // that divides 12.
        assertEquals(colour(rows[2]), colour(rows[14]))
        assertEquals(colour(rows[1]), colour(rows[25]))
    }

    @Test
    fun tappingAnUnfinishedLessonOpensItsReadingScreen() {
        storeProgress(4, 1, 2)
        val list = launchApp().get()
        // An unfinished lesson opens with no dialog; the intent names MainActivity and carries the
        // zero-based level as LEVEL.
        assertNull(tap(list, 4))

        val intent = shadowOf(list).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(4, intent.getIntExtra("LEVEL", -1))
    }

    @Test
    fun aCompletedLessonAsksBeforeItStartsAgain() {
        storeProgress(2, 2, 2)
        val list = launchApp().get()

        var dialog = tap(list, 2)!!
        assertEquals("You completed this lesson already!", shadowOf(dialog).title)
        // Negative closes the dialog, starts nothing and keeps the progress; the lesson's 2 done
        // texts count as 2 words.
        click(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(list).nextStartedActivity)
        assertEquals(2, preferences().getInt("lesson_2_completedTextIndex", -1))
        assertTrue(sharedText(list).contains("I have learned 2 words, \nand I have completed 1 lesson.\n"))

        dialog = tap(list, 2)!!
        // Positive resets completedTextIndex to 0 and then opens the lesson.
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, preferences().getInt("lesson_2_completedTextIndex", -1))
        assertEquals(2, shadowOf(list).nextStartedActivity.getIntExtra("LEVEL", -1))
    }

    @Test
    fun aLockedLessonOffersTheFullVersionInTheStore() {
        val list = launchApp().get()
        val dialog = tap(list, 30)!!
        assertEquals("Get The Full Version", shadowOf(dialog).title)
        // Neutral starts one view intent aimed at the store app, and the row stays locked.
        click(dialog, AlertDialog.BUTTON_NEUTRAL)

        val intent = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.android.vending", intent.`package`)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.readaloud"), intent.data)
        assertNull(shadowOf(list).nextStartedActivity)
        assertEquals(View.VISIBLE, rows(list)[30].findViewById<View>(R.id.lockImageView).visibility)
    }

    @Test
    fun shareIsHiddenUntilAWordIsLearned() {
        val list = launchApp().get()
        assertEquals(View.GONE, list.findViewById<View>(R.id.shareBttn).visibility)
    }

    /**
     * Launches a new list on each call, so it reads the progress stored so far, and requires the
     * share button to be shown.
     */
    private fun sharedText(): String {
        val list = launchApp().get()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.shareBttn).visibility)
        return sharedText(list)
    }

    @Test
    fun shareCountsWordsAndLessons() {
        storeProgress(0, 1, 2)
        // Words are the sum of done texts (1, then 1+2=3, then 3+2=5), and a lesson counts once
        // all its texts are done; with no finished lesson the message has no lesson line.
        assertEquals("Check out my accomplishments on Read Aloud!\nI have learned 1 words.\nIsn't that awesome?", sharedText())

        storeProgress(1, 2, 2)
        assertTrue(sharedText().contains("I have learned 3 words, \nand I have completed 1 lesson.\n"))

        storeProgress(2, 2, 2)
        assertTrue(sharedText().contains("I have learned 5 words, \nand I have completed 2 lessons.\n"))
    }

    @Test
    fun theListSendsAScreenViewThroughTheApplicationsTracker() {
        launchApp()
        // The tracker logs each hit under the Tracker tag, so one launch logs exactly one screen
        // view with the list's screen name.
        val hits = ShadowLog.getLogsForTag("Tracker").map { it.msg }
        assertEquals(listOf("UA-00000000-1 {&t=screenview} screen=Image~ScoreBoardActivity"), hits)
    }
}
