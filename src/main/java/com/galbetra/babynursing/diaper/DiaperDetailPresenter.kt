/*
 * Drives a screen for creating or editing one diaper entry. The constructor picks the Diaper,
 * pushes its fields to the listener, loads inventory models and starts a background scan of past
 * descriptions. Setters change the Diaper only in memory until saveAll. saveAll validates, inserts
 * a new entry, takes one diaper from the selected inventory and saves everything; deleteModel
 * gives that diaper back. isEditing is fixed in the constructor and decides which of these
 * inventory changes happen.
 */
package com.galbetra.babynursing.diaper

import android.content.Context
import android.view.View
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.DiaperInventory
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.types.SoiledType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Calendar
import java.util.Date
import timber.log.Timber

class DiaperDetailPresenter {
    var mDiaper: Diaper?
    var inventoryList: ArrayList<DiaperInventory> =
        ArrayList(UserSettings.instance.diaperInventory.size)
    var recentsList: ArrayList<String> = ArrayList()
    /**
     * The setter reads selectedInventory after field is assigned, so it copies the new inventory's
     * brand and size into the diaper and marks it tracked; null gives brand "" and size "0".
     */
    var selectedInventory: DiaperInventory? = null
        set(value) {
            field = value
            mDiaper?.inventoryTracked = true
            mDiaper?.brand = selectedInventory?.brand ?: ""
            val size = selectedInventory?.size ?: "0"
            mDiaper?.diaperSize = size
        }
    var mActivityListener: DiaperActivityListener
    var additionalInfoPresenter: AdditionalInfoPresenter

    // While editing, only entries that were tracked against the inventory count as inventory-enabled
    val isDiaperInventoryEnabled: Boolean
        get() = if (UserSettings.instance.hasDiaperInventory && isEditing) {
            mDiaper?.inventoryTracked == true
        } else {
            UserSettings.instance.hasDiaperInventory &&
                    UserSettings.instance.diaperInventory.isNotEmpty()
        }

    var isEditing = true
    var title = "Editing Diaper"

    fun saveAll(): Boolean {
        // Both checks apply only when the inventory is enabled, and the brand/size check fails
        // only when both are empty.
        if ((mDiaper?.soiledType ?: "").isEmpty() && isDiaperInventoryEnabled) {
            mActivityListener.showDialog("", "Please select how the diaper is soiled.")
            return false
        } else if ((mDiaper?.brand ?: "").isEmpty() && (mDiaper?.diaperSize ?: "").isEmpty() &&
            isDiaperInventoryEnabled
        ) {
            mActivityListener.showDialog("", "Please select a diaper brand and size.")
            return false
        }

        // An empty id means the entry was never stored; the Diaper returned by insertDiaper
        // replaces mDiaper so the later save uses it.
        if (mDiaper!!.id.isEmpty()) {
            mDiaper = DiaperCouchMgr.insertDiaper(mDiaper!!)
        }

        // A new entry takes one diaper from the selected inventory, never going below zero
        if (isDiaperInventoryEnabled && !isEditing) {
            if (selectedInventory?.amount ?: 0 < 1) {
                selectedInventory?.amount = selectedInventory?.amount ?: 0
            } else {
                // For example, an amount of 3 becomes 2, while 0 stays 0 through the branch above.
                selectedInventory?.amount = (selectedInventory?.amount ?: 0) - 1
            }
        }
        ModelMgr.save(selectedInventory)
        ModelMgr.save(mDiaper)
        // Additional info is saved after the diaper and inventory, and saveAll reports success
        // only after all three.
        additionalInfoPresenter.saveAll()
        return true

    }

    fun setDiaperBrand(diaperBrand: String) {
        mDiaper?.brand = diaperBrand
    }

    val brand: String
        get() = mDiaper?.brand ?: ""

    fun setDiaperSize(diaperSize: String) {
        mDiaper?.diaperSize = diaperSize
    }

    fun setSoiledType(soiledType: SoiledType) {
        // The listener is refreshed with the stored string form, not the enum value.
        mDiaper!!.soiledType = soiledType.toString()

        mActivityListener.updateSoiledType(mDiaper!!.soiledType)
    }

    fun deleteModel() {
        additionalInfoPresenter.deleteAll()
        // Deleting a tracked entry gives its diaper back to the inventory
        if (isEditing && mDiaper?.inventoryTracked == true) {
            // For example, an amount of 4 becomes 5; new entries never reach this because
            // isEditing is false for them.
            selectedInventory?.amount = (selectedInventory?.amount ?: 0) + 1
        }
        ModelMgr.save(selectedInventory)
        ModelMgr.deleteModel(mDiaper)
    }

    /**
     * The constructor always assigns a non-null diaper, so these non-null assertions hold unless
     * mDiaper is later set to null.
     */
    val day: Int
        get() = DateUtility.getDay(mDiaper!!.startTime)
    val description: String
        get() = mDiaper?.diaperDescription ?: ""
    val hour: Int
        get() = DateUtility.getHour(mDiaper!!.startTime)
    val min: Int
        get() = DateUtility.getMinute(mDiaper!!.startTime)
    val month: Int
        get() = DateUtility.getMonth(mDiaper!!.startTime)
    val size: String
        get() = mDiaper?.diaperSize ?: ""
    val startTime: Date
        get() = mDiaper?.startTime ?: Date()
    val year: Int
        get() = DateUtility.getYear(mDiaper!!.startTime)

    fun setAlarm(context: Context) {
        val cal = Calendar.getInstance()
        // The reminder is scheduled relative to the entry's start time, and its text joins a
        // string resource with the current baby's name.
        cal.time = mDiaper?.startTime
        AlarmMgr.scheduleReminder(
            context, cal, TrackingType.TrackingTypeDiaper,
            context.getString(R.string.alarm_diaper) + " " + CurrentBaby.instance.name + "'s diaper?"
        )
    }

    fun setTime(date: Date) {
        mDiaper?.startTime = date
    }

    /**
     * setDeleteButtonVisibility and updateNotesTextView, used by the constructor, come from the
     * inherited AdditionalInfoActivityListener.
     */
    interface DiaperActivityListener : AdditionalInfoPresenter.AdditionalInfoActivityListener {
        fun updateDescriptionTextView(text: String)
        fun updateSoiledType(soiledType: String?)
        fun updateSizeTextView(text: String)
        fun updateBrandTextView(text: String)
        fun updateTimeTextView(text: String)
        fun updateDateTextView(text: String)
        fun updateInventoryTextView(inventoryText: String)
        fun showDialog(title: String, message: String)
        fun showOverlappedTimesDialog(overlappedEntry: GeneralTracking)
    }

    /**
     * The parameter shadows the property, so the later checks on mDiaper == null test what the
     * caller passed. They stay true for a new entry even after this.mDiaper is assigned.
     */
    constructor(mDiaper: Diaper?, mActivityListener: DiaperActivityListener) {
        this.mDiaper = mDiaper
        this.mActivityListener = mActivityListener

        // Priority: a passed diaper, then a copy of the latest diaper if prefill is on and one
        // exists, otherwise a blank diaper for the current baby.
        val diaper: Diaper = mDiaper ?: if (UserSettings.instance.prefillWithLatest) {
            val latestDiaper = DiaperCouchMgr.latestDiaper(
                CurrentBaby.instance.id,
                CurrentBaby.instance.birthday,
                Date()
            )
            if (latestDiaper != null) {
                Diaper(latestDiaper)
            } else {
                Diaper(CurrentBaby.instance.id)
            }
        } else {
            Diaper(CurrentBaby.instance.id)
        }
        this.mDiaper = diaper

        if (mDiaper == null) {
            title = "New Diaper"
            // A new entry is marked tracked whenever the inventory feature is on, even if no
            // inventory items exist.
            if (UserSettings.instance.hasDiaperInventory) diaper.inventoryTracked = true
            isEditing = false
            mActivityListener.setDeleteButtonVisibility(View.INVISIBLE)
        }

        // A new entry always starts without a soiled type selected
        mActivityListener.updateSoiledType(if (mDiaper == null) null else diaper.soiledType)
        mActivityListener.updateTimeTextView(DateUtility.timeFormat.format(diaper.startTime))
        mActivityListener.updateDateTextView(DateUtility.dateFormat.format(diaper.startTime))
        mActivityListener.updateBrandTextView(diaper.brand)
        mActivityListener.updateDescriptionTextView(diaper.diaperDescription)
        mActivityListener.updateSizeTextView(diaper.diaperSize)
        mActivityListener.updateNotesTextView(diaper.notes)


        setupInventoryList()
        buildRecentsList()
        // Assigning selectedInventory runs its setter, which overwrites the edited diaper's brand
        // and size with the matched inventory's values.
        if (isEditing && this.mDiaper?.inventoryTracked == true) {
            val matchedInventory = inventoryList.find { it.equals(this.mDiaper) }
            if (matchedInventory != null) {
                mActivityListener.updateInventoryTextView(matchedInventory.getDiaperInventoryString())
                selectedInventory = matchedInventory
            }
        }
        // This must be assigned before the constructor ends because the property is non-null and
        // saveAll and deleteModel call it.
        additionalInfoPresenter = AdditionalInfoPresenter(mActivityListener, diaper)
    }

    private fun buildRecentsList() {
        // This runs on a background thread and replaces recentsList only when done, so a read soon
        // after construction can see the empty initial list.
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(Runnable {
            val trackings: List<GeneralTracking> = DiaperCouchMgr.diapers(
                CurrentBaby.instance.id,
                CurrentBaby.instance.birthday,
                Date()
            )
            val tempRecents: MutableMap<String, String> = HashMap()
            for (g in trackings) {
                if (g is Diaper) {
                    val diaperVersion = g
                    // Descriptions are comma separated; for example "wet, rash,wet" yields the
                    // keys "wet" and "rash", and the map removes duplicates but not in any fixed
                    // order.
                    val diaperDescriptions = diaperVersion.diaperDescription.trim()
                        .split(Regex("[,]"))
                    for (d in diaperDescriptions) {
                        if (d.isNotEmpty()) tempRecents[d.trim()] = ""
                    }
                }
            }
            recentsList = ArrayList(tempRecents.keys.size)
            recentsList.addAll(tempRecents.keys)
        })
    }


    private fun setupInventoryList() {
        // Ids with no stored model are logged and skipped, so inventoryList can be shorter than
        // the settings list.
        for (inventoryId in UserSettings.instance.diaperInventory) {
            val inventory = ModelMgr.modelForId(inventoryId, DiaperInventory::class.java)
            if (inventory != null) {
                inventoryList.add(inventory)
            } else Timber.e("diaperDetail: cannot find model given id $inventoryId")
        }
    }
}
