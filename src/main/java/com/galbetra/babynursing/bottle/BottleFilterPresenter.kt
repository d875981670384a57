/*
 * Loads the saved bottle custom types and inserts an "All Bottle Types" entry at index 0, so it
 * becomes the filter list's first row.
 */
package com.galbetra.babynursing.bottle

import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.types.CustomTypes

import java.util.ArrayList

class BottleFilterPresenter {
    val bottleTypes: ArrayList<CustomType> = CustomTypesCouchMgr.customTypes(CustomTypes.BottleType.ordinal)

    init {
        bottleTypes.add(0, CustomType("All Bottle Types"))
    }
}
