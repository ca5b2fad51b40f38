/*
 * Drives the reading screen as a user would. Each test opens a lesson by tapping its row on the
 * list and starting the intent that the list sent. It then feeds the speech recognizer fake
 * results or errors and checks the text, progress, button image, sounds, stored progress and
 * dialogs. Media players are recorded as they are created, so the order of the sounds can be
 * checked. The lesson is torn down after each test.
 */
package com.evralio.readaloudlight

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Filled by the create listener in hearSounds, in creation order, so sounds() lists resource
     * ids in the order the screen made its players.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private lateinit var list: ActivityController<*>
    /**
     * Set only by open, which is why leave checks isInitialized before using it.
     */
    private lateinit var lesson: ActivityController<*>
    /**
     * A getter, so each access reaches the live MainActivity held by lesson.
     */
    private val screen get() = lesson.get() as MainActivity

    @Before
    fun hearSounds() {
        // Gives every data source a default MediaInfo, so players made from any sound resource can
        // be set up and played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    @After
    fun leave() {
        // Skips tests that never opened a lesson and those that already destroyed it, so destroy
        // runs at most once.
        if (::lesson.isInitialized && !screen.isDestroyed) lesson.pause().stop().destroy()
    }

    private fun sounds() = players.map { it.sourceResId }

    /** Opens a lesson from the list with the intent that the list sends. */
    private fun open(level: Int) {
        list = launchApp()
        rows(list.get())[level].performClick()
        // Pausing and stopping the list mirrors it going to the background; one test later
        // restarts it from this state.
        list.pause().stop()
        // The intent sent by the row click names MainActivity and carries the LEVEL extra.
        lesson = startActivity(shadowOf(list.get()).nextStartedActivity)
    }

    private fun openWithMicrophone(level: Int) {
        // Granting the permission first means read() starts listening at once, with no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open(level)
        read()
    }

    private fun read() = screen.readButton.performClick()

    private fun hear(vararg candidates: String) {
        val results = Bundle()
        // Each string is one recognition candidate.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*candidates))
        recognizer().triggerOnResults(results)
    }

    /**
     * The latest recognizer the screen created; triggered results and errors reach the screen's
     * listener.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun shown() = text(screen.window.decorView, R.id.textView2)

    private fun progress() = text(screen.window.decorView, R.id.progressTextView)

    /**
     * Tells the read button's state by the drawable resource it was set from.
     */
    private fun button() = shadowOf(screen.readButton.drawable).createdFromResId

    private fun view(id: Int) = screen.findViewById<View>(id)

    @Test
    fun theReadingScreenShowsTheLessonAndResumesAtTheFirstUnfinishedText() {
        // Level 3 has 1 of its 2 texts done, so the screen opens on the second text and shows 50%;
        // the header shows level plus one, here 4.
        storeProgress(3, 1, 2)
        open(3)

        assertEquals("4", text(screen.window.decorView, R.id.levelNumber))
        assertEquals("At Home", text(screen.window.decorView, R.id.title))
        assertEquals("My family", text(screen.window.decorView, R.id.subtitle))
        assertEquals(ColorPalette.getColor(3), (view(R.id.main_layout).background as ColorDrawable).color)
        assertEquals("Dad can cook.", shown())
        assertEquals("50%", progress())
    }

    @Test
    fun readAsksForTheMicrophoneAndListensOnceItIsGranted() {
        open(1)
        read()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Nothing listens until the permission request is answered.
        assertNull(recognizer().lastRecognizerIntent)

        // A denial only shows a toast; the granted answer with the same request code then starts
        // listening and shows the progress bar and the mic image.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission is denied to record audio", ShadowToast.getTextOfLatestToast())
        assertNull(recognizer().lastRecognizerIntent)

        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(recognizer().lastRecognizerIntent)
        assertEquals(View.VISIBLE, view(R.id.progressBar).visibility)
        assertEquals(R.drawable.mic_button_states, button())
    }

    @Test
    fun aRightReadingCheersShowsNextAndStoresTheProgress() {
        openWithMicrophone(1)
        // Only the second candidate matches, and it differs in case and lacks the full stop, so a
        // later candidate can count and case and punctuation are ignored.
        hear("I see a hat", "I SEE A CAT")

        // Either cheer may play, so the test accepts both.
        assertTrue(sounds().single() in listOf(R.raw.applause, R.raw.happy_kids))
        assertEquals(R.drawable.next_button_states, button())
        // One of the lesson's two texts is done, which gives 50% and a stored completedTextIndex
        // of 1.
        assertEquals("50%", progress())
        assertEquals(1, preferences().getInt("lesson_1_completedTextIndex", -1))
    }

    @Test
    fun wrongReadingsSayTryAgainAndTheThirdBringsHelp() {
        openWithMicrophone(1)
        hear("I see a hat")
        read()
        hear("I see a bat")
        assertEquals(View.GONE, view(R.id.helpButton).visibility)
        read()
        hear("I see")

        // Three misses played these sounds in this order.
        assertEquals(listOf(R.raw.bad_answer_2, R.raw.bad_answer_1, R.raw.bad_answer_2), sounds())
        // The two earlier players are in the END state, so only the newest one is left unreleased.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.dropLast(1).map { it.state })
        // Help appears only after the third miss; after two misses it was still GONE.
        assertEquals(View.VISIBLE, view(R.id.helpButton).visibility)
        assertEquals("0%", progress())
    }

    @Test
    fun helpSpeaksTheCurrentTextAlsoAfterTheAppComesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open(5)
        // Level 5 opens on its first text, which help speaks through TextToSpeech.
        view(R.id.helpButton).performClick()
        assertEquals("Let us play tag.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        // After the screen goes to the background and comes back, help must still speak and read
        // must still start a recognizer that is not destroyed.
        lesson.pause().stop().restart().resume()
        view(R.id.helpButton).performClick()
        // The last instance holds both utterances, so the same TextToSpeech instance spoke both
        // times.
        assertEquals(listOf("Let us play tag.", "Let us play tag."), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        read()
        assertFalse(recognizer().isDestroyed)
        assertNotNull(recognizer().lastRecognizerIntent)
    }

    @Test
    fun nextShowsTheNextTextAndListensAgain() {
        openWithMicrophone(1)
        hear("i see a cat")
        // After a right reading the button shows next; pressing it shows the second text and
        // starts listening at once.
        read()

        assertEquals("The dog can run.", shown())
        assertEquals(R.drawable.mic_button_states, button())
        assertEquals(View.VISIBLE, view(R.id.progressBar).visibility)
    }

    @Test
    fun theLastRightReadingFinishesTheLessonAndTheListShowsIt() {
        // Level 0 is one text short of done, so this right reading finishes the lesson: claps3
        // plays instead of a cheer, and the Great job dialog opens.
        storeProgress(0, 1, 2)
        openWithMicrophone(0)
        hear("i am sam")

        assertEquals(listOf(R.raw.claps3), sounds())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Great job!", shadowOf(dialog).title)
        // A pause and resume while the dialog is open keeps the last text and 100%.
        lesson.pause().resume()
        assertEquals("I am Sam.", shown())
        assertEquals("100%", progress())
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The neutral button's effect runs only once the looper is idled, and then the screen is
        // finishing.
        idle()
        assertTrue(screen.isFinishing)

        lesson.pause().stop().destroy()
        // Restarted as on return, the list reads the progress again and counts the finished lesson
        // in its share text.
        list.restart().resume()
        assertEquals("100%", text(rows(list.get())[0], R.id.progressTextView))
        assertTrue(sharedText(list.get()).contains("completed 1 lesson."))
    }

    @Test
    fun recognizerErrorsResetTheButtonAndANoMatchSaysTryAgain() {
        openWithMicrophone(1)
        // A network error only resets the button and hides the progress bar, with no sound; a
        // no-match error plays a try-again sound.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals(R.drawable.read_button_states, button())
        assertEquals(View.GONE, view(R.id.progressBar).visibility)
        assertTrue(sounds().isEmpty())

        read()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(listOf(R.raw.bad_answer_2), sounds())
    }
}
