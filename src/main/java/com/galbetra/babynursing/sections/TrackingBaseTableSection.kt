/*
 * Adds daily-summary figures to a table section. Subclasses fill the count, average and total in
 * calculateDailySummary, and dataType holds a DataType ordinal.
 */
package com.galbetra.babynursing.sections

import com.galbetra.babynursing.types.SummaryType

abstract class TrackingBaseTableSection : TableViewSection() {
    var amountType: String? = null
    var countAmount: Float = 0.toFloat()
    var averageAmount: Float = 0.toFloat()
    var totalAmount: Float = 0.toFloat()
    var dataType: Int? = null
    var summaryType: SummaryType? = null
    var sectionIndex: Int? = null
    var countPHText: String? = null

    abstract fun calculateDailySummary()
}
