/*
 * Runs the first setup screen: the user either opens SyncActivity to log in or starts a new baby,
 * whose name, sex and birthday the following steps collect in the shared CurrentBaby.instance.
 * Creation marks the splash as shown, plays the slide picked by the caller's KEY_SETUP_SLIDE extra
 * and saves SetupActivity1 as the checkpoint.
 */
package com.galbetra.babynursing.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.babynursing.R
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.sync.SyncActivity
import com.galbetra.babynursing.types.Checkpoint
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.utils.DateUtility
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import timber.log.Timber

class SetupActivity1 : AppCompatActivity() {

    var clicks: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup1)
        Timber.d(" *** Setup Activity 1 - Create ***")
        MainActivity.hasShownSplash = true
        slide()
        // The value is stored as the enum's name string, under the name of CheckPointKey.
        SharedPreferencesMgr.addToSharedPreferences(
            this,
            Checkpoint.CheckPointKey.name,
            Checkpoint.SetupActivity1.name
        )
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            ViewPumpContextWrapper.wrap(newBase)
        )
    }

    fun onEasterEggClick(view: View) {
    }

    fun onLoginClick(view: View) {
        startActivity(Intent(this, SyncActivity::class.java).putExtra("fromSetup", true))
    }

    fun onCreateClick(view: View) {
        startActivity(
            Intent(this, SetupActivity2::class.java).putExtra(
                Extra.KEY_SETUP_SLIDE.name,
                "Left"
            )
        )
        // startActivity only queues the launch, so this reset completes before SetupActivity2
        // reads CurrentBaby, and that screen then shows an empty name.
        resetBaby()
        // Each step finishes itself, so going back means relaunching the previous step with
        // "Right".
        finish()
    }

    private fun resetBaby() {
        CurrentBaby.instance.name = ""
        CurrentBaby.instance.isBoy = null
        CurrentBaby.instance.birthday = DateUtility.epoch
    }

    /**
     * A missing extra counts as "Left", the forward slide; any other value plays the right-hand
     * pair.
     */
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
}
