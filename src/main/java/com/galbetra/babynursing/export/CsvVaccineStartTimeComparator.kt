/*
 * Orders vaccines by startTime, earliest first; compareValues puts a null startTime first.
 */
package com.galbetra.babynursing.export

import com.galbetra.babynursing.model.Vaccine

class CsvVaccineStartTimeComparator : Comparator<Vaccine> {
    override fun compare(o1: Vaccine, o2: Vaccine): Int {
        return compareValues(o1.startTime, o2.startTime)
    }
}
