/*
 * Declares the one callback that hands a screen its rebuilt table sections.
 */
package com.galbetra.babynursing.shared

import com.galbetra.babynursing.sections.TableViewSection

interface MapActivityListener {
    fun updateRecyclerView(tableSections: ArrayList<TableViewSection>)
}
