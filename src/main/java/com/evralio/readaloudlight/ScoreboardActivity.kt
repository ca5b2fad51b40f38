/*
 * Shows one colored row per lesson, with titles and subtitles looked up by resource name and a
 * progress percentage read from shared preferences. While the rows are built, getProgressInfo also
 * adds to the words-learned and lessons-completed totals. Those totals decide whether the share
 * button is shown and fill its message, so they must be zeroed before any rebuild, as onRestart
 * does. Tapping a row below index 30 opens MainActivity for that lesson, or first offers a restart
 * when it shows 100%. Higher rows open a dialog that links to a store listing.
 */
package com.evralio.readaloudlight

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.preference.PreferenceManager

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

class ScoreboardActivity : AppCompatActivity() {


    private lateinit var layout: LinearLayout
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var shareBttn: View
    private lateinit var mTracker: Tracker
    /**
     * Both totals are filled only as a side effect of getProgressInfo during drawLessons.
     */
    private var totalNumberOfWordsLearned: Int = 0
    private var totalNumberOfLessonsCompleted: Int = 0

    private val logTag = "ScoreboardActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_score_board)


        layout = findViewById(R.id.listLayout)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        val application = this.application as AnalyticsApplication
        // defaultTracker builds a new tracker on each access, so the activity keeps its own copy
        // here.
        mTracker = application.defaultTracker


        drawLessons()

        shareBttn = findViewById(R.id.shareBttn)
        shareBttn.setOnClickListener {
            // Built at click time from the totals of the latest drawLessons. For example, 1 lesson
            // gives "lesson" and 3 give "lessons".
            var message = "Check out my accomplishments on Read Aloud!" + "\n" + "I have learned " + totalNumberOfWordsLearned + " words"
            if (totalNumberOfLessonsCompleted > 0) {
                message += ", " + "\n" + "and I have completed " + totalNumberOfLessonsCompleted + " lesson"
                if (totalNumberOfLessonsCompleted > 1) {
                    message += "s"
                }
            }
            message += ".\n" + "Isn't that awesome?"


            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT, message)
            shareIntent.type = "text/plain"

            startActivity(Intent.createChooser(shareIntent, null))

        }

        // This check runs after drawLessons, so the totals are already filled.
        if (totalNumberOfWordsLearned > 0) {
            shareBttn.visibility = View.VISIBLE
        } else {
            shareBttn.visibility = View.GONE
        }

    }

    @Throws(Exception::class)
    private fun drawLessons() {

        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The resource id is found by reflection on the field name. Its value is fetched as a
        // string and parsed later with toInt.
        val numberOfLessons = getString(R.integer::class.java.getField("number_of_lessons").getInt(null))


        // Indices run from 0 through numberOfLessons inclusive, so a value of 5 gives 6 rows. The
        // break below stops at the same last index.
        for (x in 0 until numberOfLessons.toInt() + 1) {
            val v = inflater.inflate(R.layout.score_row, null)

            val rowLayout = v.findViewById<LinearLayout>(R.id.score_row)

            val heading = v.findViewById<TextView>(R.id.levelNumber)
            val title = v.findViewById<TextView>(R.id.title)
            val subTitle = v.findViewById<TextView>(R.id.subtitle)
            heading.text = (x + 1).toString()
            val progressTextView = v.findViewById<TextView>(R.id.progressTextView)

            val lockImageView = v.findViewById<ImageView>(R.id.lockImageView)

            rowLayout.setBackgroundColor(ColorPalette.getColor(x))
            // A title_x and subtitle_x field must exist for every index, or getField throws and
            // the exception leaves drawLessons.
            title.text = getString(R.string::class.java.getField("title_$x").getInt(null))
            subTitle.text = getString(R.string::class.java.getField("subtitle_$x").getInt(null))


            // This also adds the lesson's words to the running totals, so each row is counted once
            // per draw.
            progressTextView.text = getProgressInfo(x)
            if (x < 30) {
                lockImageView.visibility = View.GONE
                v.setOnClickListener {
                    // The check compares the displayed text, so only an exact "100%" offers a
                    // restart. A lesson at 99.9 shows "99%" and opens directly.
                    if (progressTextView.text.toString() == "100%") {
                        displayStartAgainDialog(v, x)
                    } else {
                        goToMainActivity(v, x)
                    }
                }
            } else {
                v.setOnClickListener { displayGetFullVersionDialog() }
            }

            layout.addView(v)
            if (x == numberOfLessons.toInt()) {
                break
            }
        }

    }


    private fun goToMainActivity(v: View, x: Int) {
        val intent = Intent(this@ScoreboardActivity, MainActivity::class.java)
        intent.putExtra("LEVEL", x)

        // Shares the tapped row as a scene-transition element, using the name read from a new
        // MainActivity instance.
        val activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this@ScoreboardActivity, Pair(v, MainActivity().VIEW_NAME_HEADER_LAYOUT))
        ActivityCompat.startActivity(this@ScoreboardActivity, intent, activityOptionsCompat.toBundle())

    }

    private fun displayStartAgainDialog(v: View, x: Int) {
        Log.i(logTag, "Displaying You completed this lesson already dialog")
        val alertDialog = AlertDialog.Builder(this@ScoreboardActivity).create()
        alertDialog.setTitle("You completed this lesson already!")
        alertDialog.setMessage("Do you want to practice this lesson again?")
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES") { dialog, which ->
            dialog.dismiss()

            val editor = sharedPreferences.edit()
            // Setting the index to 0 restarts the lesson, and its row reads 0% on the next
            // rebuild.
            editor.putInt("lesson_" + x + "_completedTextIndex", 0)
            editor.apply()
            goToMainActivity(v, x)
        }
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO") { dialog, which -> dialog.dismiss() }

        alertDialog.show()
    }

    private fun displayGetFullVersionDialog() {
        this.let {
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle("Get The Full Version")
            alertDialog.setMessage("Access all of the lessons and improve your reading speed and pronunciation greatly by getting the full version of the app.")
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Not now") { dialog, which -> dialog.dismiss() }
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Get the app") { dialog, which ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.readaloud")
                // Limits the intent to the Play Store package.
                intent.setPackage("com.android.vending")
                startActivity(intent)
                dialog.dismiss()
            }

            alertDialog.show()
        }
    }

    private fun getProgressInfo(x: Int): String {

        // Missing keys read as 0.
        val textIndex = sharedPreferences.getInt("lesson_" + x + "_completedTextIndex", 0)
        val textToReadSize = sharedPreferences.getInt("lesson_" + x + "_textToReadSize", 0)
        var percentComplete = 0.0
        // A size of 0 skips the division, so the row reports 0%.
        if (textToReadSize > 0) {
            percentComplete = textIndex.toDouble() / textToReadSize.toDouble()
        }

        percentComplete *= 100.0


        // The fraction is cut at the decimal point, not rounded. For example, 37 of 40 gives 92.5,
        // which shows as "92%".
        var percentCompleteDisplay = percentComplete.toString()
        val indexOfDecimal = percentCompleteDisplay.indexOf('.')
        if (indexOfDecimal > 0) {
            percentCompleteDisplay = percentCompleteDisplay.substring(0, indexOfDecimal) + "%"
        } else {
            percentCompleteDisplay += "%"
        }


        totalNumberOfWordsLearned += textIndex
        // Anything above 99 counts as completed. A lesson at 99.5 adds to the total while its row
        // still shows "99%".
        if (percentComplete > 99) {
            totalNumberOfLessonsCompleted++
        }
        return percentCompleteDisplay
    }

    override fun onRestart() {
        super.onRestart()

        // Without clearing the views and zeroing the totals, a rebuild would append duplicate rows
        // and double the counts.
        layout.removeAllViews()
        totalNumberOfLessonsCompleted = 0
        totalNumberOfWordsLearned = 0
        drawLessons()
        if (totalNumberOfWordsLearned > 0) {
            shareBttn.visibility = View.VISIBLE
        } else {
            shareBttn.visibility = View.GONE
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        Log.i(logTag, "Setting screen name: ScoreboardActivity")
        mTracker.setScreenName("Image~ScoreBoardActivity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())


    }
}
