/*
 * Runs passcode entry as a three-step state machine. onCreate picks the first Step from the mode
 * extra. A TextWatcher passes each completed four-character entry to onEntered, which moves
 * between CHECK, NEW and CONFIRM and writes to Pref only when a confirmation matches. RESULT_OK is
 * set when the lock passes or a new passcode is stored. The back key either closes the screen or
 * sends the task to the background, depending on PASSCODE_CANCELABLE.
 */
package com.normelor.paletto

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.normelor.paletto.core.MODE_PASSCODE_CHANGE
import com.normelor.paletto.core.MODE_PASSCODE_NEW
import com.normelor.paletto.core.PASSCODE_CANCELABLE
import com.normelor.paletto.core.PASSCODE_MODE
import com.normelor.paletto.util.Pref

/**
 * Without PASSCODE_MODE it is the lock: the stored passcode lets the app through, a wrong one is
 * refused. MODE_PASSCODE_NEW takes a new passcode twice; MODE_PASSCODE_CHANGE first asks the old one.
 * A passcode is four digits, checked as soon as the fourth is typed.
 */
class PasscodeActivity : AppCompatActivity() {
    private enum class Step { CHECK, NEW, CONFIRM }

    private val PASSCODE_KEY = "pref_key_str_passcode"
    private val PASSCODE_LENGTH = 4

    /**
     * A change request starts in CHECK and moves to NEW only after the old passcode matches.
     */
    private lateinit var step: Step
    /**
     * Holds the NEW entry until CONFIRM compares against it. A mismatch sends the flow back to
     * NEW, where this value is overwritten.
     */
    private var firstEntry = ""

    private val prompt by lazy { findViewById<TextView>(R.id.passcode_prompt) }
    private val input by lazy { findViewById<EditText>(R.id.passcode_input) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode)

        val mode = intent.getStringExtra(PASSCODE_MODE)
        step = if (mode == MODE_PASSCODE_NEW) Step.NEW else Step.CHECK
        prompt.setText(when (mode) {
            MODE_PASSCODE_NEW -> R.string.passcode_enter_new
            MODE_PASSCODE_CHANGE -> R.string.passcode_enter_current
            else -> R.string.passcode_enter
        })

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.length == PASSCODE_LENGTH) {
                    val entered = s.toString()
                    // The field is cleared before handling, so it is empty for the next entry. The
                    // callback this triggers sees length 0 and does nothing.
                    s.clear()
                    onEntered(entered)
                }
            }
        })
    }

    private fun onEntered(entered: String) {
        when (step) {
            Step.CHECK -> when {
                // A wrong entry only changes the prompt. The step stays CHECK, so the next four
                // characters are checked again.
                entered != Pref.load(this, PASSCODE_KEY, null) -> prompt.setText(R.string.passcode_wrong)
                intent.getStringExtra(PASSCODE_MODE) == MODE_PASSCODE_CHANGE -> {
                    step = Step.NEW
                    prompt.setText(R.string.passcode_enter_new)
                }
                else -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            Step.NEW -> {
                firstEntry = entered
                step = Step.CONFIRM
                prompt.setText(R.string.passcode_confirm)
            }
            // For example, NEW gets 1234 and CONFIRM gets 1243, so the step returns to NEW and
            // both entries must be typed again.
            Step.CONFIRM -> if (entered == firstEntry) {
                Pref.save(this, PASSCODE_KEY, entered)
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                step = Step.NEW
                prompt.setText(R.string.passcode_mismatch)
            }
        }
    }

    override fun onBackPressed() {
        // SettingActivity passes true here, so back just closes the screen with no result. Without
        // the extra the default is false, which gives the lock behaviour.
        if (intent.getBooleanExtra(PASSCODE_CANCELABLE, false)) {
            super.onBackPressed()
        } else {
            // The lock stays on top of the app's task, so coming back still asks for the passcode.
            moveTaskToBack(true)
        }
    }
}
