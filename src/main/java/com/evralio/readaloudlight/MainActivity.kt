/*
 * Runs a read-aloud exercise for one reading level. It loads a list of display texts and a
 * parallel list of expected spoken forms from string resources named by level and index, and shows
 * one text at a time. Pressing the read button starts a SpeechRecognizer session, and onResults
 * checks each candidate transcription against the expected form. A match plays cheers, advances a
 * per-level progress count kept in SharedPreferences, and turns the read button into a next
 * button; a third miss on a text reveals a help button that speaks the text through TextToSpeech.
 * getTheTextToRead must fill the lists before any index into them, and updateProgressInfo resets
 * currentText from preferences on every create and resume.
 */
package com.evralio.readaloudlight

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.preference.PreferenceManager
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.Vector
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

/**
 * The activity registers itself as the recognizer's listener, so all speech session events arrive
 * on the RecognitionListener overrides below.
 */
class MainActivity : AppCompatActivity(), RecognitionListener {

    private lateinit var spacerView: View
    /**
     * Sound type codes: 0 is try again, 1 is great job and 2 is all done; playSound and
     * activateHelpButton branch on them.
     */
    private val audioGreatJob = 1
    private val audioAllDone = 2
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var speech: SpeechRecognizer
    private lateinit var recognizerIntent: Intent
    private lateinit var timerTask: TimerTask
    private lateinit var timer: Timer
    /**
     * textToRead and textToSound are parallel: index i of each comes from item_<level>_<i> and
     * sound_<level>_<i>, and onResults compares recognized speech with textToSound at currentText.
     */
    private var textToRead =  Vector<String>()
    private var textToSound =  Vector<String>()
    private lateinit var readThis: TextView
    lateinit var readButton: ImageButton
    private lateinit var helpButton: ImageButton
    private lateinit var progress: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Failed attempts on the current text; it is reset to 0 when Next moves to another text.
     */
    private var numberOfErrors = 0
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Selects the read button's mode: when true, the next press acts as Next instead of starting
     * recognition.
     */
    private var isAnsweredCorrectly = false
    /**
     * Toggles between 0 and 1 so consecutive sounds of the same kind alternate between two clips.
     */
    private var clipIndex = 0
    /**
     * Count of texts completed in order, which is also the index of the first unfinished text; it
     * is persisted per level.
     */
    private var completedTextIndex = 0
    private var currentText = 0
    private val audioTryAgain = 0
    private lateinit var viewKonfetti : KonfettiView
    private val logTag = "MainActivity"
    /**
     * Stays -1 when the launching intent carries no extras.
     */
    private var readingLevel = -1
    /**
     * Transition name given to the header layout so it can take part in a shared-element
     * transition.
     */
    val VIEW_NAME_HEADER_LAYOUT = "main:header:layout"
    /**
     * isActionOn gates auto-listening after Next, isAudioOn gates all sounds, isCheerOn gates
     * cheers and konfetti, and isBooOn gates try-again clips.
     */
    private var isActionOn: Boolean = true
    private var isAudioOn: Boolean = true
    private var isCheerOn: Boolean = true
    private var  isBooOn: Boolean = true
    /**
     * Set only after the record-audio permission is confirmed; until then a read press goes
     * through the permission request.
     */
    private var isPermissionGrantedForRecording = false

    private lateinit var tts: TextToSpeech

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val layout = findViewById<LinearLayout>(R.id.main_layout)

        readThis = findViewById(R.id.textView2)
        progress = findViewById(R.id.progressTextView)

        progress.text = "0%"
        progressBar = findViewById(R.id.progressBar)

        readButton = findViewById(R.id.readButton)
        helpButton = findViewById(R.id.helpButton)
        helpButton.visibility = View.GONE
        spacerView = findViewById(R.id.view6)
        spacerView.visibility = View.GONE
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val extras = intent.extras
        if (extras != null) {
            readingLevel = extras.getInt("LEVEL")
            val title = findViewById<TextView>(R.id.title)
            val subtitle = findViewById<TextView>(R.id.subtitle)
            val levelNumber = findViewById<TextView>(R.id.levelNumber)
            val headerLayout = findViewById<LinearLayout>(R.id.statusBarLayout)
            ViewCompat.setTransitionName(headerLayout, VIEW_NAME_HEADER_LAYOUT)
            // Levels are zero-based in code and shown one-based, so level 0 is displayed as 1.
            levelNumber.text = "" + (readingLevel + 1)
            layout.setBackgroundColor(ColorPalette.getColor(readingLevel))
            // Reflection on the generated R.string class finds the id by name, for example title_2
            // for level 2; getInt(null) reads the static field, and a missing field throws.
            val titleId = R.string::class.java.getField("title_$readingLevel").getInt(null)
            title.text= getString(titleId)
            val subtitleId =  R.string::class.java.getField("subtitle_$readingLevel").getInt(null)
            subtitle.text = getString(subtitleId)
         }
        viewKonfetti = findViewById(R.id.viewKonfetti)

        getTheTextToRead(readingLevel)

        // The restored index holds only until updateProgressInfo replaces it at the end of
        // onCreate.
        if (savedInstanceState != null){
            currentText = savedInstanceState.getInt("currentText", 0)
        }
        readThis.text = textToRead[currentText]

        // Language, rate and pitch are applied only after the engine reports a non-error init, so
        // speech requested earlier uses the engine defaults.
        tts = TextToSpeech(
            applicationContext,
            TextToSpeech.OnInitListener { status ->
                if (status != TextToSpeech.ERROR){
                    tts.language = Locale.US
                    tts.setSpeechRate(.3f)
                    tts.setPitch(1.5f)
                }
            })

        helpButton.setOnClickListener{
            val toSpeak = readThis.text.toString()
            // API 21 and later use the overload that takes an utterance id; older versions use the
            // three-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, null)
            } else {
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null)
            }
        }

        progressBar.visibility = View.INVISIBLE
        // This one intent is reused for every session and asks for up to three candidate
        // transcriptions, each of which onResults checks.
        recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        recognizerIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
            "en"
        )
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,3)
        recognizerIntent.putExtra("calling_package", packageName)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, false)
        speech = SpeechRecognizer.createSpeechRecognizer(this)
        speech.setRecognitionListener(this)

        // The read button has two modes chosen by isAnsweredCorrectly: Next, or start recognition.
        readButton.setOnClickListener{
            Log.i(logTag,"is answered correctly? $isAnsweredCorrectly")
            if (isAnsweredCorrectly) {
                Log.i(logTag,"NEXT button is pressed")
                isAnsweredCorrectly= false
                readButton.setImageResource(R.drawable.read_button_states)
                readButton.invalidate()
                stopPlayback()
                // Advancing happens only when another text exists; on the last text the index
                // stays put, but listening still restarts.
                if (textToRead.size - 1 > currentText) {
                    currentText++
                    readThis.text = textToRead[currentText]
                    helpButton.visibility = View.GONE
                    spacerView.visibility = View.GONE
                    numberOfErrors = 0
                }
                if (isActionOn) {
                    startListening()
                }
            }else {
                Log.i(logTag,"READ button is pressed")
                // Without the permission this press only asks for it, and listening begins from
                // requestAudioPermissions or onRequestPermissionsResult.
                if (!isPermissionGrantedForRecording){
                    requestAudioPermissions()
                } else {
                    //check if already listening
                    if (progressBar.visibility == View.VISIBLE) {
                        Log.i(logTag,"Progress bar is visible")
                        return@setOnClickListener
                    }
                    startListening()
                }
            }
        }
        Log.i(logTag,"onCreate - currentText is: $currentText")
        Log.i(logTag,"onCreate - completedTextIndex is: $completedTextIndex")
        // Runs after any saved index was applied and overrides it with the stored progress.
        updateProgressInfo()
        startShaking(readButton)
    }

    /**
     * Shows the mic icon and an indeterminate bar, hides help, then starts a session whose outcome
     * arrives through the listener callbacks.
     */
    private fun startListening() {
        readButton.setImageResource(R.drawable.mic_button_states)
        readButton.invalidate()
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        helpButton.visibility = View.GONE
        spacerView.visibility = View.GONE
        speech.startListening(recognizerIntent)
        readThis.text = textToRead[currentText]
    }

    fun startShaking(button: ImageButton){
        // No shake while a session is active, which also silences the periodic timer shakes.
        if (progressBar.visibility == View.VISIBLE)
            return
        val animation = AnimationUtils.loadAnimation(this, R.anim.shake)
        button.startAnimation(animation)
    }

    private fun updateProgressInfo() {
        // This replaces currentText with the stored completed index, including any value restored
        // from the saved state, so the learner lands on the first unfinished text, or on the last
        // text once all are done.
        currentText = sharedPreferences.getInt("lesson_${readingLevel}_completedTextIndex",0)
        completedTextIndex = currentText
        // Clamps once every text is done, for example 5 texts and a stored 5 give index 4.
        currentText = minOf(currentText, textToRead.size - 1)
        readThis.text = textToRead[currentText]
        // This also writes the values back to preferences.
        updateProgressReport()
    }

    /**
     * The size_<level> resource holds the last index, not the count: the inclusive loop turns "4"
     * into 5 items. A missing or non-numeric size is swallowed and leaves size 0, so one item is
     * loaded.
     */
    private fun getTheTextToRead(level: Int) {
        var size = 0
        try {
            val id = R.string::class.java.getField("size_$level").getInt(null)
            size = getString(id).toInt()
        }catch (e: Exception){
        }
        if (size < 0) {
            return
        }
        // A missing item or sound resource for any index throws out of this method.
        for (i in 0..size) {
            val id =  R.string::class.java.getField("item_${level}_${i}").getInt(null)
            val item = getString(id)
            textToRead.add(item)
            val id2 =  R.string::class.java.getField("sound_${level}_${i}").getInt(null)
            val sound = getString(id2)
            textToSound.add(sound)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(logTag,"Resuming MainActivity")
        Log.i(logTag,"currentText is: $currentText")
        Log.i(logTag,"completedTextIndex is: $completedTextIndex")
        // Each resume reloads progress from preferences and schedules a fresh timer.
        updateProgressInfo()
        startTimer()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        Log.i(logTag,"onSaveInstanceState MainActivity")
        outState.putInt("currentText", currentText)
        super.onSaveInstanceState(outState, outPersistentState)
    }
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        Log.i(logTag,"onRestoreInstanceState MainActivity")
        super.onRestoreInstanceState(savedInstanceState)
        // Runs before onResume, whose updateProgressInfo then replaces both values from
        // preferences.
        currentText = savedInstanceState.getInt("currentText")
        completedTextIndex = currentText
        readThis.text = textToRead[currentText]
    }

    /**
     * The task first fires after 5 s and then every 8 s; it runs on the timer's thread, so it
     * posts the shake to the UI thread.
     */
    private fun startTimer(){
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                runOnUiThread { startShaking(readButton) }
            }
        }
        timer.schedule(timerTask, 5000, 8000)
    }

    override fun onStop() {
        Log.i(logTag,"onStop MainActivity")
        tts.stop()
        // A cancelled Timer cannot be reused, which is why startTimer builds a new one on every
        // resume.
        timer.cancel()
        super.onStop()
    }

    override fun onReadyForSpeech(params: Bundle?) {
        Log.i(logTag,"onReadyForSpeech")
    }

    override fun onBeginningOfSpeech() {
        // A determinate bar with max 10 turns RMS dB levels into fill, and the bar clamps values
        // outside 0 to 10.
        progressBar.isIndeterminate = false
        progressBar.max = 10
    }

    override fun onRmsChanged(rmsdB: Float) {
        Log.i(logTag,"onRMSChanged...")
        progressBar.progress = rmsdB.toInt()
    }

    override fun onBufferReceived(buffer: ByteArray?) {
        TODO("Not yet implemented")
    }

    override fun onEndOfSpeech() {
        progressBar.isIndeterminate = true
    }

    /**
     * Only ERROR_NO_MATCH counts as a failed attempt; other errors just reset the button and bar.
     */
    override fun onError(errorCode: Int) {
        val errorMessage = getErrorText(errorCode)
        Log.e(logTag,"----FAILED---$errorMessage")
        if (errorCode == SpeechRecognizer.ERROR_NO_MATCH){
            if (isAudioOn) {
                playSound(audioTryAgain)
                activateHelpButton(audioTryAgain)
            }
        }
        readButton.setImageResource(R.drawable.read_button_states)
        progressBar.isIndeterminate = false
        progressBar.visibility = View.GONE
    }

    override fun onResults(bundle: Bundle) {
        Log.i(logTag,"---onResults")
        readButton.setImageResource(R.drawable.read_button_states)
        progressBar.isIndeterminate = false
        progressBar.visibility = View.GONE
        var wasFound = false
        var toPlay = audioTryAgain
        val matches: ArrayList<String>? = bundle
            .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        // The first candidate that matches textToSound, ignoring case, wins, and the loop stops
        // there.
        for (result in matches!!) {
            Log.i(logTag, "...... $result")
            if (result.equals(textToSound[currentText], ignoreCase = true)) {
                toPlay = audioGreatJob
                // Progress grows only when the first unfinished text is read. For example, with 5
                // texts and both indexes at 4, the count becomes 5, equal to the size, so the
                // all-done sound and dialog follow. Rereading an earlier text adds nothing.
                if (currentText == completedTextIndex) {
                    completedTextIndex++
                    if (completedTextIndex == textToRead.size){
                        toPlay = audioAllDone
                        displayYouAreDoneDialog()
                    }
                }
                isAnsweredCorrectly = true
                readButton.setImageResource(R.drawable.next_button_states)
                updateProgressReport()
                wasFound = true
                break
            }
        }
        // A sound plays even on a miss, because toPlay stays at try again.
        if (isAudioOn)
            playSound(toPlay)
        // A miss is passed as try again, so it counts toward showing help.
        if (!wasFound) {
            activateHelpButton(toPlay)
        }
    }

    override fun onPartialResults(partialResults: Bundle?) {
        TODO("Not yet implemented")
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
        TODO("Not yet implemented")
    }

    private fun displayYouAreDoneDialog(){
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Great job!")
        alertDialog.setMessage("You are ready to go to next lesson.")
        alertDialog.setButton(
            AlertDialog.BUTTON_NEUTRAL, "OK"
        ) { dialog, which ->
            dialog.dismiss()
            // OK closes the dialog and leaves the activity through the back action.
            onBackPressed()
        }
        alertDialog.show()
    }

    /**
     * The percentage is cut at the decimal point: 2 of 3 gives 66.666… and shows 66%, and 3 of 3
     * gives 100.0 and shows 100%.
     */
    private fun updateProgressReport() {
        var progressString =
            (completedTextIndex.toDouble() / textToRead.size.toDouble() * 100.0).toString()
        val dotPosition = progressString.indexOf('.')
        progressString =progressString.substring(0,dotPosition) + "%"

        progress.text = progressString
        val editor = sharedPreferences.edit()
        // The per-level keys hold the completed count and the list size, and updateProgressInfo
        // reads the first of them back.
        editor.putInt("lesson_${readingLevel}_completedTextIndex",completedTextIndex)
        editor.putInt("lesson_${readingLevel}_textToReadSize",textToRead.size)
        editor.apply()
    }

    private fun activateHelpButton(soundType: Int) {
        if (soundType == audioTryAgain) {
            numberOfErrors++
        }
        Log.i(logTag,"-- activating helpButton - $numberOfErrors")
        // Help appears on the third counted miss, since the counter reaches 3.
        if (numberOfErrors > 2) {
            helpButton.visibility = View.VISIBLE
            startShaking(helpButton)
        }
    }

    private fun playSound(soundType: Int) {
        var soundResource = -1
        // The toggle happens before selection: starting from 0 the first call picks clip 2, the
        // next picks clip 1, and so on.
        clipIndex++
        if (clipIndex > 1)
            clipIndex = 0

        if (soundType == audioTryAgain){
            if (isBooOn){
                if (clipIndex == 0){
                    soundResource = R.raw.bad_answer_1
                }else{
                    soundResource = R.raw.bad_answer_2
                }
            }
        } else if (soundType == audioGreatJob) {
            if (isCheerOn) {
                throwKonfetti()
                if (clipIndex == 0){
                    soundResource = R.raw.applause
                }else{
                    soundResource = R.raw.happy_kids
                }
            }
        } else if (soundType == audioAllDone){
            // The all-done clip ignores isCheerOn and isBooOn.
            soundResource  = R.raw.claps3
        }

        // -1 means no clip was chosen, for example when the matching boo or cheer flag is off.
        if (soundResource == -1)
            return
        try {
            // The previous player is released before a new one is created, so only one is held at
            // a time.
            if (::mediaPlayer.isInitialized) mediaPlayer.release()
            mediaPlayer = MediaPlayer.create(this, soundResource)
            mediaPlayer.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun throwKonfetti(){
        // Emits for 2000 ms from a band 50 px above the view that reaches 50 px past each side, in
        // every direction.
        viewKonfetti.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
            .setDirection(0.0, 359.0)
            .setSpeed(1f, 5f)
            .setFadeOutEnabled(true)
            .setTimeToLive(2000L)
            .addShapes(Shape.Square, Shape.Circle)
            .addSizes(Size(12))
            .setPosition(-50f, viewKonfetti.width + 50f, -50f, -50f)
            .streamFor(300, 2000L)
    }

    /**
     * Stops the current clip and konfetti before moving to the next text. Exceptions are
     * swallowed, including the one from reading mediaPlayer before any clip has played.
     */
    private fun stopPlayback() {
        try {
            mediaPlayer.stop()
            viewKonfetti.stopGracefully()
        } catch (e: Exception) {
        }
    }

    /**
     * Releases the recognizer, the speech engine and any media player held by the activity.
     */
    override fun onDestroy() {
        speech.destroy()
        tts.shutdown()
        if (::mediaPlayer.isInitialized) mediaPlayer.release()
        super.onDestroy()
    }

    /**
     * If the permission is missing, the request's outcome arrives in onRequestPermissionsResult;
     * if it is held already, listening starts at once.
     */
    private fun requestAudioPermissions(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            Log.i(logTag,"We do not have the recording permission.")
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(this, "Please grant permission to record audio", Toast.LENGTH_LONG).show()
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO),
                    MY_PERMISSIONS_RECORD_AUDIO)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO),
                    MY_PERMISSIONS_RECORD_AUDIO)
            }
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            Log.i(logTag,"We already have the recording permission.")
            isPermissionGrantedForRecording = true
            startListening()
        }
    }

    /**
     * Request code that links requestPermissions to the matching branch in
     * onRequestPermissionsResult.
     */
    private val MY_PERMISSIONS_RECORD_AUDIO = 1

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_RECORD_AUDIO -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // After a grant, listening starts right away and the stored progress and shake
                    // are refreshed.
                    isPermissionGrantedForRecording = true
                    startListening()
                    updateProgressInfo()
                    startShaking(readButton)
                }
                else {
                    // permission denied
                    Toast.makeText(this, "Permission is denied to record audio", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Maps recognizer error codes to text that is used only in the error log.
     */
    private fun getErrorText(errorCode: Int): String {
        return when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
            SpeechRecognizer.ERROR_CLIENT -> "Client side error"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
            SpeechRecognizer.ERROR_NETWORK -> "Network error"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
            SpeechRecognizer.ERROR_NO_MATCH -> "No match"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Recognizer Service is busy"
            SpeechRecognizer.ERROR_SERVER -> "Server error"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input"
            else -> "Didn't understand, please try again."
        }
    }
}
