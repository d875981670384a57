/*
 * Collapse and expand flags, each settable and queryable, for table view rows.
 */
package com.galbetra.babynursing.shared

interface TableViewItem {
    fun setCollapse(willCollapse: Boolean)
    fun setExpand(willExpand: Boolean)
    fun willCollapse(): Boolean
    fun willExpand(): Boolean
}
