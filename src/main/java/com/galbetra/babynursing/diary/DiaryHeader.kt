/*
 * Holds a diary section title together with its count of entries.
 */
package com.galbetra.babynursing.diary

class DiaryHeader(var title: String, var entries: Int)
