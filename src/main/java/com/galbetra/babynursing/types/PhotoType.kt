/*
 * Four photo category constants, with Unknown first at ordinal zero.
 */
package com.galbetra.babynursing.types

enum class PhotoType {
    Unknown,
    Video,
    Photo,
    Profile
}
