/*
 * Pairs a title with a mutable start and end date range.
 */
package com.galbetra.babynursing.vaccine

import java.util.Date

class VaccineHeader(var title: String, var startRange: Date, var endRange: Date)
