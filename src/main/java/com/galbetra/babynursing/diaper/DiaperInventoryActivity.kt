/*
 * Edits one diaper inventory entry, either loaded by id from the launching intent or newly created
 * when no stored model comes back. The activity owns the views and passes every edit to the inner
 * presenter, which wraps the model object. Brand and size come back from CustomTypeActivity
 * through onActivityResult, and the amount comes from a text watcher on each change. Done checks
 * brand, size and amount, saves, and returns RESULT_OK with the inventory id. Delete asks for
 * confirmation, removes the model and returns RESULT_CANCELED with that id.
 */
package com.galbetra.babynursing.diaper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.DiaperInventory
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.types.Extra

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import timber.log.Timber

class DiaperInventoryActivity : AppCompatActivity(), ToolbarInterface {

    lateinit var presenter : DiaperInventoryPresenter

    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to the views this
     * activity inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun finish() {
        super.finish()
        // Plays the slide-right exit animation on every finish, so done, cancel and delete all
        // leave the same way.
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as backing out of the picker, leaves the current brand and size
        // as they are.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Request codes are enum ordinals, matching the codes passed in
                // onDiaperBrandTapped and onDiaperSizeTapped.
                Extra.REQ_CODE_DIAPER_BRAND.ordinal -> {
                    val diaperBrand = data?.extras?.get(Extra.KEY_CUSTOM_TYPE.name)
                    if (diaperBrand == null || !(diaperBrand is String)) {
                        Timber.e("diaperBrand: null/not string")
                        return
                    }
                    // Writes to the model first, then mirrors the value in the label so the screen
                    // and the presenter agree.
                    presenter.setDiaperBrand(diaperBrand)
                    findViewById<TextView>(R.id.diaperBrandTextView).text = diaperBrand
                }
                Extra.REQ_CODE_DIAPER_SIZE.ordinal -> {
                    val diaperSize = data?.extras?.get(Extra.KEY_CUSTOM_TYPE.name)
                    if (diaperSize == null || !(diaperSize is String)) {
                        Timber.e("diaperSize: null/not string")
                        return
                    }
                    presenter.setDiaperSize(diaperSize)
                    findViewById<TextView>(R.id.diaperSizeTextView).text = diaperSize
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back press cancels with no extras, while delete also cancels but puts the inventory id
        // in the result.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    override fun onCancelClick(v: View?) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the toolbar and presenter look up their views.
        setContentView(R.layout.activity_diaper_inventory)
        setupToolbar()
        setupPresenter()
        // The watcher is attached after setupPresenter has filled the field, so pre-filling the
        // amount does not write back through the watcher.
        findViewById<EditText>(R.id.diaperAmountEditText).addTextChangedListener(textListener)
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)
    }

    private fun setupPresenter() {
        // A missing or non-string extra gives a null id. When no model is returned, the presenter
        // creates a fresh DiaperInventory.
        val diaperInventory = ModelMgr.modelForId(
            intent?.extras?.get(Extra.KEY_DIAPER_INVENTORY.name) as? String,
            DiaperInventory::class.java
        )
        presenter = DiaperInventoryPresenter(diaperInventory)
        // With no stored inventory there is nothing to delete or pre-fill, so the button is hidden
        // and the fields keep their layout defaults.
        if (diaperInventory == null) {
            findViewById<Button>(R.id.diaperDeleteButton).visibility = View.INVISIBLE
            return
        }
        findViewById<Button>(R.id.diaperDeleteButton).visibility = View.VISIBLE
        findViewById<TextView>(R.id.diaperBrandTextView).text = presenter.getDiaperBrand()
        findViewById<TextView>(R.id.diaperSizeTextView).text = presenter.getDiaperSize()
        findViewById<EditText>(R.id.diaperAmountEditText).setText(presenter.getDiaperAmountString())
    }

    /**
     * On Delete, the result carries the inventory id under KEY_DIAPER_INVENTORY. The id is read
     * before deleteInventory runs, and the activity then closes.
     */
    fun onDeleteTapped(v: View) {
        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle("Deleting")
            .setMessage("Are you sure?")
            .setPositiveButton("Delete", {dialogInterface, i ->
                setResult(Activity.RESULT_CANCELED,
                    intent.putExtra(Extra.KEY_DIAPER_INVENTORY.name,
                        presenter.getDiaperInventory()?.id))
                presenter.deleteInventory()
                finish()

            })
            .setNegativeButton("Cancel", {dialogInterface, i -> dialogInterface.dismiss()})
        dialogBuilder.show()
    }

    fun onDiaperBrandTapped(v: View) {
        // Opens the shared custom-type screen in brand mode and passes the current brand as its
        // description. The choice returns through onActivityResult under REQ_CODE_DIAPER_BRAND.
        startActivityForResult(Intent(this, CustomTypeActivity::class.java)
            .putExtra(Extra.KEY_CUSTOM_TYPE.name,
            CustomTypes.DiaperBrand.name)
            .putExtra(Extra.KEY_DESCRIPTION.name,
                presenter.getDiaperBrand()),
            Extra.REQ_CODE_DIAPER_BRAND.ordinal)
    }

    fun onDiaperSizeTapped(v: View) {
        // Same flow as the brand picker, but for sizes, returning under REQ_CODE_DIAPER_SIZE.
        startActivityForResult(Intent(this, CustomTypeActivity::class.java)
            .putExtra(Extra.KEY_CUSTOM_TYPE.name,
                CustomTypes.DiaperSize.name)
            .putExtra(Extra.KEY_DESCRIPTION.name,
                presenter.getDiaperSize()),
            Extra.REQ_CODE_DIAPER_SIZE.ordinal)
    }

    /**
     * Checks run in order: brand, then size, then amount, and only the first failing message is
     * shown. A null amount counts as 0. For example, clearing the amount field makes the watcher
     * store 0, which gives the amount message.
     */
    fun onDoneClick(v: View) {
        var message = ""

        if (presenter.getDiaperBrand().isEmpty()) {
            message = "Please select or enter the diaper brand."
        } else if (presenter.getDiaperSize().isEmpty()) {
            message = "Please select or enter the diaper size."
        } else if ((presenter.getDiaperAmount() ?: 0) < 1) {
            message = "Diaper amount must be greater than 0."
        } else {
            presenter.saveInventory()
            setResult(Activity.RESULT_OK, intent.putExtra(Extra.KEY_DIAPER_INVENTORY.name, presenter.getDiaperInventory()?.id))
            finish()
            // Returning here skips the error dialog after a successful save.
            return
        }
        SharedPresenter.buildDialogWith(this, "", message).show()
    }

    override fun setToolbarTitle(title: String) {
        (findViewById(R.id.toolbarTitleTextView) as TextView).text = title
    }

    private fun setupToolbar() {
        setToolbarTitle(getString(R.string.diaper_inventory_title))
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.toolbarCancelTextView).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.VISIBLE
    }


    /**
     * Runs on every edit. Non-empty text is parsed with toInt, and empty text stores 0, so the
     * presenter always holds the field's current number.
     */
    private val textListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val amount = s.toString()
            if (amount.isNotEmpty()) {
                presenter.setDiaperAmount(amount.toInt())
            } else {
                presenter.setDiaperAmount(0)
            }
        }
        override fun afterTextChanged(s: Editable?) { }
    }

    /**
     * Wraps one DiaperInventory and reads and writes it through null-safe calls. mIsEditing is
     * true when a stored inventory was passed in and false when init had to create one.
     * saveInventory uses it to decide whether to insert.
     */
    class DiaperInventoryPresenter(diaperInventory: DiaperInventory?) {

        private var mDiaperInventory = diaperInventory
        private var mIsEditing = true

        init {
            if (mDiaperInventory == null) {
                mDiaperInventory = DiaperInventory()
                mIsEditing = false
            }
        }

        fun getDiaperAmount() : Int? {
            return mDiaperInventory?.amount
        }

        fun getDiaperAmountString() : String {
            return mDiaperInventory?.amount.toString()
        }

        /**
         * A null brand becomes an empty string, which onDoneClick treats as not chosen.
         */
        fun getDiaperBrand() : String {
            return mDiaperInventory?.brand ?: ""
        }

        fun getDiaperInventory(): DiaperInventory? {
            return mDiaperInventory
        }

        fun getDiaperSize() : String {
            return mDiaperInventory?.size ?: ""
        }

        fun isEditing() : Boolean {
            return mIsEditing
        }

        /**
         * A new inventory is inserted and its id appended to the user's inventory list. After
         * that, or straight away for an existing one, both the settings and the inventory are
         * saved. Returns the inventory id.
         */
        fun saveInventory() : String? {
            if (!mIsEditing) {
                DiaperCouchMgr.insertDiaperInventory(mDiaperInventory!!)
                UserSettings.getInstance().diaperInventory.add(mDiaperInventory!!.id)
            }
            ModelMgr.save(UserSettings.getInstance())
            ModelMgr.save(mDiaperInventory)
            return mDiaperInventory?.id
        }

        /**
         * Deletes the model, drops its id from the user settings list and saves the settings. The
         * presenter still holds the deleted object afterwards.
         */
        fun deleteInventory() {
            ModelMgr.deleteModel(mDiaperInventory)
            UserSettings.getInstance().diaperInventory.remove(mDiaperInventory?.id)
            ModelMgr.save(UserSettings.getInstance())
            Timber.d("deleted inventory ${mDiaperInventory?.id}, new list ${UserSettings.getInstance().diaperInventory}")
        }

        fun setDiaperAmount(amount: Int) {
            mDiaperInventory?.amount = amount
        }

        fun setDiaperBrand(diaperBrand: String) {
            mDiaperInventory?.brand = diaperBrand
        }

        /**
         * Replaces the wrapped object without touching mIsEditing, so a caller swapping in a new
         * or stored inventory must also call setEditing.
         */
        fun setDiaperInventory(diaperInventory: DiaperInventory?) {
            mDiaperInventory = diaperInventory
        }

        fun setDiaperSize(diaperSize: String) {
            mDiaperInventory?.size = diaperSize
        }

        fun setEditing(isEditing: Boolean) {
            mIsEditing = isEditing
        }

    }
}
