/*
 * Decodes a stored integer into a summary kind by matching it against each constant's ordinal.
 */
package com.galbetra.babynursing.types

import timber.log.Timber

enum class SummaryType {
    Unknown,
    TodaysAvg,
    TodaysTotal,
    MostRecent,
    TimeSince;

    companion object {
        fun summaryTypeFromInt(type: Int): SummaryType {
            var st =
                Unknown
            // 0 to 4 map without logging, so 3 gives MostRecent. Any other value, such as 5, logs
            // an error through Timber and returns Unknown.
            when (type) {
                Unknown.ordinal ->
                    st = Unknown
                TodaysAvg.ordinal ->
                    st = TodaysAvg
                TodaysTotal.ordinal ->
                    st = TodaysTotal
                MostRecent.ordinal ->
                    st = MostRecent
                TimeSince.ordinal ->
                    st = TimeSince
                else -> Timber.e("returning UNKNOWN Summary Type... invalid int input, is this data from sync?")
            }
            return st
        }
    }
}
