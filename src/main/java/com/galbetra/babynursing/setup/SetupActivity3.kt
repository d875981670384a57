/*
 * Asks for the baby's sex as the third setup step and stores the choice as true or false in
 * CurrentBaby.instance.isBoy. The heading is built from the name saved by SetupActivity2. When
 * isBoy is already set, the matching option is highlighted and continue is shown. Tapping either
 * option records it and moves straight to SetupActivity4; continue moves on keeping the stored
 * value, and back returns to SetupActivity2.
 */
package com.galbetra.babynursing.setup

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.Extra
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import timber.log.Timber

class SetupActivity3 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup3)

        Timber.d(" *** Setup Activity 3 - Sex ***")
        val genderTextView = findViewById<View>(R.id.genderTextView) as TextView
        // Uses whatever name SetupActivity2 left in CurrentBaby; an empty name leaves the text as
        // " is a ...".
        genderTextView.text = "${CurrentBaby.instance.name} is a ..."
        slide()
        showExisting()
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
        // If the user hits the back button we want to show the chosen sex
        CurrentBaby.instance.isBoy?.let {
            val button = findViewById<View>(R.id.continueButton) as Button
            button.visibility = View.VISIBLE
            // true selects the boy button and false the girl button; inside let the value is
            // already known to be non-null.
            val boyView: TextView = if (CurrentBaby.instance.isBoy == true) {
                findViewById<View>(R.id.boyButton) as TextView
            } else {
                findViewById<View>(R.id.girlButton) as TextView
            }
            setSelected(boyView)
        }
    }

    /**
     * Marks a view as chosen with the primary-colour tint and white text. There is no reverse
     * step, because a choice finishes the screen straight away.
     */
    private fun setSelected(view: TextView) {
        view.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
        view.setTextColor(Color.WHITE)
    }

    fun onContinueClick(view: View) {
        startActivity(
            Intent(this, SetupActivity4::class.java).putExtra(
                Extra.KEY_SETUP_SLIDE.name,
                "Left"
            )
        )
        finish()
    }

    fun onBackClick(view: View?) {
        startActivity(
            Intent(this, SetupActivity2::class.java).putExtra(
                Extra.KEY_SETUP_SLIDE.name,
                "Right"
            )
        )
        finish()
    }

    override fun onBackPressed() {
        onBackClick(null)
    }

    fun onBoyClick(view: View) {
        // The choice is stored before leaving, so coming back here later through back shows it via
        // showExisting.
        CurrentBaby.instance.isBoy = true
        setSelected(findViewById<View>(R.id.boyButton) as TextView)
        startActivity(
            Intent(this, SetupActivity4::class.java).putExtra(
                Extra.KEY_SETUP_SLIDE.name,
                "Left"
            )
        )
        finish()
    }

    fun onGirlClick(view: View) {
        CurrentBaby.instance.isBoy = false
        setSelected(findViewById<View>(R.id.girlButton) as TextView)
        startActivity(
            Intent(this, SetupActivity4::class.java).putExtra(
                Extra.KEY_SETUP_SLIDE.name,
                "Left"
            )
        )
        finish()
    }
}
