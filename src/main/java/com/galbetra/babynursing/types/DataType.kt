/*
 * Decodes a stored integer into one of four data kinds by comparing it with each constant's
 * ordinal, so declaration order fixes what each number means.
 */
package com.galbetra.babynursing.types

enum class DataType{
    Unknown,
    Time,
    Amount,
    Hours;

    companion object {
        fun dataTypeFromInt(type: Int):DataType {
            // Example: 2 gives Amount, while -1 gives Time.
            var dataType = Unknown
            when (type) {
                Unknown.ordinal ->
                    dataType = Unknown
                Time.ordinal ->
                    dataType = Time
                Amount.ordinal ->
                    dataType = Amount
                Hours.ordinal ->
                    dataType = Hours
                // Unrecognised values are treated as Time
                else ->
                    dataType = Time
            }
            return dataType
        }
    }
}
