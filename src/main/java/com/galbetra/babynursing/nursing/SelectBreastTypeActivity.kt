/*
 * Shows a choice of both, left or right breast and returns it to the activity that started it. The
 * incoming breast value gets a check mark. A tap puts the chosen value back under the same extra
 * key on the launching intent and finishes with RESULT_OK, while the toolbar's Back finishes with
 * result 0. Both entry and exit slide, the exit through the overridden finish.
 */
package com.galbetra.babynursing.nursing

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.types.Extra

class SelectBreastTypeActivity : AppCompatActivity(), ToolbarInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_breast)

        val extras = intent.getExtras()
        if (extras != null) {
            // The extra comes back boxed, and comparing it with each Int value marks at most one
            // breast; an unknown value marks none.
            val selectedBreast = extras.get(Extra.KEY_NURSING_BREAST.name)
            if (selectedBreast == BreastType.Both.value) {
                (findViewById<View>(R.id.bothBreastCheckImageView) as ImageView).visibility = View.VISIBLE
            } else if (selectedBreast == BreastType.Left.value) {
                (findViewById<View>(R.id.leftBreastCheckImageView) as ImageView).visibility = View.VISIBLE
            } else if (selectedBreast == BreastType.Right.value) {
                (findViewById<View>(R.id.rightBreastCheckImageView) as ImageView).visibility = View.VISIBLE
            }
        }

        (findViewById<TextView>(R.id.toolbarCancelTextView)).text = "Back"
        // Only Back is offered, since a breast tap itself finishes the screen.
        findViewById<View>(R.id.toolbarDoneTextView).visibility = View.GONE
        setToolbarTitle("")

        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish, so every exit, whether Back or a breast tap, slides out the
        // same way.
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    override fun setToolbarTitle(title: String) {
        (findViewById<View>(R.id.toolbarTitleTextView) as TextView).text = title
    }

    override fun onCancelClick(v: View?) {
        // 0 equals RESULT_CANCELED, so the caller ignores this result and keeps its breast value.
        setResult(0)
        finish()
    }

    fun bothTapped(v: View) {
        breastSelected(BreastType.Both.value)
    }

    fun leftTapped(v: View) {
        breastSelected(BreastType.Left.value)
    }

    fun rightTapped(v: View) {
        breastSelected(BreastType.Right.value)
    }

    fun breastSelected(breastType: Int) {
        // Reuses the incoming intent and overwrites the value passed in; the caller reads this key
        // in onActivityResult.
        intent.putExtra(Extra.KEY_NURSING_BREAST.name, breastType)
        setResult(RESULT_OK, intent)
        finish()
    }
}
