/*
 * Supplies the recent-description screen for diapers with a fixed title and colour resource, the
 * caller's recent list, and a fixed lettered default list.
 */
package com.galbetra.babynursing.diaper

import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.RecentDescriptionActivity

class DiaperDescriptionPresenter(var recentsList: ArrayList<String>) : RecentDescriptionActivity.RecentDescriptionPresenterInterface {

    val defaultList = ArrayList<Any>()

    val charList = ArrayList<Char>(4)

    override val letterList: ArrayList<Char>
        get() = charList

    override val allList: ArrayList<Any>
        get() = defaultList

    override val primaryColor: Int = R.color.colorPrimaryDiaper

    override val recentList: ArrayList<String>
        get() = recentsList

    override val title: String = "Diaper Description"

    init {
        // Each letter is placed before the word that starts with it, and charList holds the same
        // letters in the same order.
        defaultList.addAll(listOf('B', "Brown", 'G', "Green", 'S', "Seedy", 'Y', "Yellowish"))
        charList.addAll(listOf('B', 'G', 'S', 'Y'))
    }
}
