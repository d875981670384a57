/*
 * Declares four checkpoint constants; only their names and ordinals carry meaning.
 */
package com.galbetra.babynursing.types

enum class Checkpoint {
    CheckPointKey,
    SetupActivity1,
    SetupActivity5,
    MainActivity
}
