/*
 * Holds a titled list of row objects for one table section, along with its expansion state and
 * recycler position. The companion builders create an untitled section that holds either one row
 * or the contents of a given list.
 */
package com.galbetra.babynursing.sections

import com.galbetra.babynursing.utils.DateUtility
import java.util.Date

open class TableViewSection {
    var sectionTag: Any? = null
    var title: String
    var sectionData: ArrayList<Any>
    var expanded: Boolean? = false
    /**
     * This property delegates to expanded, so reading or writing either one uses the same stored
     * value. The setter is renamed because both properties would otherwise produce a JVM setter
     * named setExpanded.
     */
    @set:JvmName("assignExpanded") var isExpanded by this::expanded
    var recyclerIndex: Int

    constructor() {
        this.title = ""
        this.sectionData = ArrayList()
        this.recyclerIndex = 0
    }

    constructor(title: String) {
        this.title = title
        this.sectionData = ArrayList()
        this.recyclerIndex = 0
    }

    protected fun formatDateLabel(date: Date): String {
        // Dates from today or yesterday get a fixed word; any other date is formatted with the
        // pattern "EEE, dd".
        return if (DateUtility.isToday(date)) "Today" else if (DateUtility.isYesterday(date)) "Yesterday" else DateUtility.dateString(date, "EEE, dd")
    }

    companion object {
        fun tableViewSection(rowData: Any): TableViewSection {
            val section = TableViewSection()
            section.sectionData.add(rowData)
            return section
        }

        fun tableViewSection(rowData: ArrayList<Any>): TableViewSection {
            val section = TableViewSection()
            // addAll copies the element references, so changing the caller's list later does not
            // change this section.
            section.sectionData.addAll(rowData)
            return section
        }
    }
}
