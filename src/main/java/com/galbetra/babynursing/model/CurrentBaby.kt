/*
 * Holds the selected baby as one shared instance: load() fetches every baby from CouchLiteMgr into
 * mBabyList, and update(Baby) copies one entry's fields into the flat properties that screens
 * read. save() writes two fields back through ModelMgr, then refetches the list and copies the
 * stored model again. As an Observer, each notification refetches the list and reloads the current
 * index.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date
import java.util.Observable
import java.util.Observer
import timber.log.Timber

class CurrentBaby : Observer {

    var selectedActivityType: String? = null
    var mBabyList: ArrayList<Baby> = ArrayList()
    /**
     * The getter only guards the upper bound. With 3 babies a stored 5 reads as 0, but the
     * starting -1 is below any size and still reads as -1.
     */
    var currIndex = -1
        get() = if (field < mBabyList.size) field else 0
    @get:JvmName("idValue")
    var id: String = ""
    var name: String = ""
    var isBoy: Boolean? = null
    var bloodType: String = "Unknown"
    var importVaccination: String = ""

    @get:JvmName("birthdayValue")
    var birthday: Date = DateUtility.epoch

    // Getter forms some callers use; Java sees the same names.
    fun getId(): String = id
    fun getBirthday(): Date = birthday

    fun load(): Boolean {
        mBabyList = CouchLiteMgr.getInstance(StartApp.context).allBabies
        // The index is set before update() so that the debug log shows 0.
        currIndex = 0
        if (!mBabyList.isEmpty()) {
            update(mBabyList[0])

            return true
        }
        return false
    }

    /**
     * The index is stored even when the check fails. For example, 7 with 3 babies keeps 7, which
     * reads back as 0, while the copied fields still belong to the earlier baby.
     */
    fun load(index: Int): Boolean {
        currIndex = index
        if (mBabyList.isNotEmpty() && mBabyList.size > index && index > -1) {
            update(mBabyList[index])
            return true
        }
        return false
    }

    fun loadIfNeeded() {
        // Fetches when the list is empty or the index still reads -1, which only load() resets.
        if (mBabyList.isEmpty() || currIndex == -1) {
            load()
        }
    }

    fun refreshList() {
        mBabyList = CouchLiteMgr.getInstance(StartApp.context).allBabies
    }

    fun save() {
        // If no stored model matches the current id, nothing is saved. Only selectedActivityType
        // and importVaccination go back to the store, so edits to name or birthday here are
        // overwritten by the update() call.
        val baby = ModelMgr.modelForId(id, Baby::class.java)
        if (baby != null) {
            baby.selectedActivityType = selectedActivityType
            baby.importVaccination = importVaccination
            ModelMgr.save(baby)
            refreshList()
            update(baby)
        }
    }

    fun update(baby: Baby) {
        this.id = baby.id
        this.name = baby.name
        this.birthday = baby.birthday
        this.bloodType = baby.bloodType
        this.isBoy = baby.isBoy
        this.selectedActivityType = baby.selectedActivityType
        this.importVaccination = baby.importVaccination
        Timber.d("CurrentBaby ID: $id\nCurrentIndex: $currIndex")
    }

    override fun update(o: Observable?, arg: Any?) {
        refreshList()
        // currIndex goes through its getter, so if the list shrank below the old index this
        // reloads entry 0. If the list is now empty, load() returns false and the old fields stay.
        load(currIndex)
    }

    companion object {
        @Volatile
        private var mInstance: CurrentBaby? = null
        private val lock = Any()

        @JvmStatic fun getInstance(): CurrentBaby = instance
        @get:JvmName("currentInstance")
        val instance: CurrentBaby
            get() {
                // This is double-checked locking. @Volatile on mInstance makes a finished instance
                // visible to threads that skip the lock.
                if (mInstance == null) {
                    synchronized(lock) {
                        if (mInstance == null) mInstance = CurrentBaby()
                    }
                }
                return mInstance!!
            }
    }
}
