/*
 * Two export format constants, Html and CSV, with no further logic.
 */
package com.galbetra.babynursing.types

enum class ExportFormat {
    Html,
    CSV
}
