/*
 * Wraps a single title string that can be changed after construction.
 */
package com.galbetra.babynursing.doctor

class VisitsHeader(var title: String)
