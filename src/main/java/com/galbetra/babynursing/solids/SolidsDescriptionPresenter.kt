/*
 * Loads a comma-separated list of food names from an app asset and turns it into one list where
 * each run of names sharing a first character is preceded by that character as a header. All of
 * this runs once in the init block, which also fills characterList with the headers in the same
 * order. The RecentDescriptionActivity presenter interface then exposes these two lists, along
 * with the recents passed in, a color resource and a title.
 */
package com.galbetra.babynursing.solids

import android.content.Context
import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.RecentDescriptionActivity
import java.util.Scanner

class SolidsDescriptionPresenter(var recentsList: ArrayList<String>, context: Context) : RecentDescriptionActivity.RecentDescriptionPresenterInterface {
    val characterList = ArrayList<Char>()
    var defaultList: ArrayList<Any>

    init {
        // buildAllListWithHeader also adds to characterList, so characterList must be initialized
        // before this block runs, as its declaration above ensures.
        defaultList = buildAllListWithHeader(buildSolidsArray(context))
    }

    //building data
    private fun buildSolidsArray(context: Context): List<String> {
        var text = ""

        try {
            val inputStream = context.assets.open("Solids-en_US.txt")
            val scanner = Scanner(inputStream)
            while (scanner.hasNext()) {
                // Lines are joined with no separator, so entries that meet at a line end must
                // still be separated by a comma in the asset text.
                text += scanner.nextLine()
            }
            inputStream.close()
            scanner.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return text.split(",")
    }

    private fun buildAllListWithHeader(allStringList: List<String>): ArrayList<Any> {
        val allDescriptionList = ArrayList<Any>(allStringList.size)
        var currentChar: Char? = null
        for (s in allStringList) {
            if (currentChar != null) {
                // A header is added only when the first character changes, so the input must
                // already be grouped by letter, and the comparison is case-sensitive; for example,
                // "Apple,Avocado,Banana" becomes ['A', "Apple", "Avocado", 'B', "Banana"].
                if (currentChar != s[0]) {
                    currentChar = s[0]
                    characterList.add(currentChar)
                    allDescriptionList.add(currentChar)
                }
            } else {
                currentChar = s[0]
                characterList.add(currentChar)
                allDescriptionList.add(currentChar)
            }
            allDescriptionList.add(s)
        }

        return allDescriptionList
    }

    //protocol interface
    override val allList: ArrayList<Any>
        get() = defaultList

    override val recentList: ArrayList<String>
        get() = recentsList

    override val primaryColor: Int
        get() = R.color.colorPrimarySolids

    override val letterList: ArrayList<Char>
        get() = characterList

    override val title: String
        get() = "Meal"
}
