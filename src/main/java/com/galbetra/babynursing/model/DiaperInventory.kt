/*
 * A stock count for one brand and size of diaper, kept as its own document.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType

class DiaperInventory : BaseModel() {

    var brand: String? = null
    var size: String? = null
    var amount: Int? = 0

    /**
     * Matches on brand and diaperSize. A null diaper matches only when this brand and size are
     * also null. These equals methods are overloads, not overrides of Any.equals.
     */
    fun equals(mDiaper: Diaper?): Boolean {
        return if (this.brand == mDiaper?.brand && this.size == mDiaper?.diaperSize) {
            true
        } else {
            false
        }
    }

    fun equals(diaperInventory: DiaperInventory): Boolean {
        return this.id == diaperInventory.id
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_DIAPER_INVENTORY.name
    }

    fun getDiaperInventoryString(): String {
        // For example, brand "X", size "3" and amount 12 give "X - 3 (12 left)". Null fields print
        // as "null".
        return brand + " - " + size + " (" + amount + " left)"
    }

    fun getDiaperInventoryStringForDetailsScreen(): String {
        return brand + " - " + size
    }
}
