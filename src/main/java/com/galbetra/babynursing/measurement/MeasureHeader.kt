/*
 * Holds the changeable title text for a measurement header.
 */
package com.galbetra.babynursing.measurement

class MeasureHeader(var title: String)
