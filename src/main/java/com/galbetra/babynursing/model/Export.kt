/*
 * Holds a module name and whether it is selected for export.
 */
package com.galbetra.babynursing.model

class Export
{
    var module = ""
    var selected = true
    constructor(module: String, selected: Boolean) {
        this.module = module
        this.selected = selected
    }
}
