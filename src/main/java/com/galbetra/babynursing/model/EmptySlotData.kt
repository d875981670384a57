/*
 * A placeholder row for a time slot that has no record in a table view. It should be built with
 * emptySlotData(date), because date is lateinit and reading dateString before it is set throws.
 * The collapse and expand flags are only stored and read back through the TableViewItem methods.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.shared.TableViewItem
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date

class EmptySlotData : TableViewItem {
    lateinit var date: Date

    var willCollapse: Boolean = false
        set(value) {
            field = value
        }
    var willExpand: Boolean = false
        set(value) {
            field = value
        }

    companion object {

        fun emptySlotData(date: Date): EmptySlotData {
            val data = EmptySlotData()
            data.date = date
            return data
        }
    }

    val dateString: String?
        get() {
            // Formats with the shared time format, then lowercases the whole result, so any
            // letters in it appear in lower case.
            val dateString = DateUtility.timeFormat.format(date)
            return dateString.lowercase()
        }

    override fun setCollapse(willCollapse: Boolean) {
        this.willCollapse = willCollapse
    }

    override fun setExpand(willExpand: Boolean) {
        this.willExpand = willExpand
    }

    override fun willCollapse(): Boolean {
        return willCollapse
    }

    override fun willExpand(): Boolean {
        return willExpand
    }
}
