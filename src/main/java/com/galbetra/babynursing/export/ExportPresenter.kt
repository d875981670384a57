/*
 * Supplies a fixed list of sixteen export entry types, led by an All entry.
 */
package com.galbetra.babynursing.export

import com.galbetra.babynursing.model.Export

class ExportPresenter {
    fun createEntryTypes(): ArrayList<Export> {
        // Each call builds a new list of new Export objects, each created with false, so a caller
        // can change entries without affecting the list returned by a later call.
        val rtn = ArrayList<Export>()

        rtn.add(Export("All", false))
        rtn.add(Export("Nursing", false))
        rtn.add(Export("Pumping", false))
        rtn.add(Export("Bottle", false))
        rtn.add(Export("Diapers", false))
        rtn.add(Export("Sleeping", false))
        rtn.add(Export("Solids", false))
        rtn.add(Export("Weight", false))
        rtn.add(Export("Height", false))
        rtn.add(Export("Head Size", false))
        rtn.add(Export("Diary", false))
        rtn.add(Export("Bath Time", false))
        rtn.add(Export("Doctor Visits", false))
        rtn.add(Export("Medication", false))
        rtn.add(Export("Vaccinations", false))
        rtn.add(Export("Activities", false))

        return rtn
    }
}
