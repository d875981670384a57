/*
 * Collects the baby's name as the second setup step and writes it into CurrentBaby.instance before
 * moving to SetupActivity3. On creation it plays the entry slide, fills in the field when a name
 * is already held, opens the soft keyboard on the field and only then attaches the text watcher.
 * The continue button, the Enter key and both back paths all end by starting another step and
 * finishing this one. The name therefore survives only through the shared CurrentBaby object.
 */
package com.galbetra.babynursing.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.Extra
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import timber.log.Timber

class SetupActivity2 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup2)

        Timber.d(" *** Setup Activity 2 - Name ***")
        slide()
        // This runs before editChangeListener is attached, so filling in the field does not
        // trigger the watcher. That is why showExisting makes the continue button visible itself.
        showExisting()
        popupKeyboard()
        editChangeListener()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            ViewPumpContextWrapper.wrap(newBase)
        )
    }

    fun slide() {
        val dir = intent.getStringExtra(Extra.KEY_SETUP_SLIDE.name) ?: "Left"
        if (dir == "Left") {
            overridePendingTransition(
                R.animator.animator_slide_left,
                R.animator.animator_slide_left_half
            )
        } else {
            overridePendingTransition(
                R.animator.animator_slide_right_start,
                R.animator.animator_slide_right
            )
        }
    }

    fun showExisting() {
        // If the user hits the back button we want to show the name
        if (CurrentBaby.instance.name != "") {
            val button = findViewById<View>(R.id.continueButton) as Button
            button.visibility = View.VISIBLE
            val nameEditText = findViewById<View>(R.id.nameEditText) as EditText
            nameEditText.setText(CurrentBaby.instance.name)
        }
    }

    fun popupKeyboard() {
        val nameEditText = findViewById<View>(R.id.nameEditText) as EditText
        nameEditText.requestFocus()
        // ALWAYS_VISIBLE asks for the keyboard to be shown when the window gains focus, working
        // with the focus request above.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    fun onContinueClick(view: View) {
        val nameEditText = findViewById<View>(R.id.nameEditText) as EditText
        // The trimmed text is stored even when it is blank, so an entry of only spaces replaces
        // any earlier name with an empty string.
        CurrentBaby.instance.name = nameEditText.text.toString().trim()
        if (!CurrentBaby.instance.name.isBlank()) {
            startActivity(
                Intent(this, SetupActivity3::class.java).putExtra(
                    Extra.KEY_SETUP_SLIDE.name,
                    "Left"
                )
            )
            finish()
        } else {
            val textView: View = findViewById(R.id.errorTextView)
            textView.visibility = View.VISIBLE
        }
    }

    fun onBackClick(view: View?) {
        startActivity(
            Intent(this, SetupActivity1::class.java).putExtra(
                Extra.KEY_SETUP_SLIDE.name,
                "Right"
            )
        )
        finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val nameEditText = findViewById<View>(R.id.nameEditText) as EditText
        // Pressing Enter on the focused field repeats onContinueClick's check. This launch carries
        // no slide extra, which SetupActivity3 treats as "Left".
        if (nameEditText.isFocused && event.keyCode == KeyEvent.KEYCODE_ENTER) {
            CurrentBaby.instance.name = nameEditText.text.toString().trim()
            if (!CurrentBaby.instance.name.isBlank()) {
                startActivity(Intent(this, SetupActivity3::class.java))
                finish()
            } else {
                val textView: View = findViewById(R.id.errorTextView)
                textView.visibility = View.VISIBLE
            }
        }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * System back uses the same relaunch as the on-screen back button, sliding SetupActivity1 in
     * from the "Right".
     */
    override fun onBackPressed() {
        onBackClick(null)
    }

    fun editChangeListener() {
        findViewById<EditText>(R.id.nameEditText).addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Any edit hides the error that a blank submit showed.
                findViewById<TextView>(R.id.errorTextView).visibility = View.INVISIBLE
                // The test is on the raw text, so a lone space still shows the button;
                // onContinueClick then rejects it as blank.
                val buttonVisibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
                findViewById<Button>(R.id.continueButton).visibility = buttonVisibility
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
    }
}
