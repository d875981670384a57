/*
 * Turns a bundled XML vaccination schedule into Vaccine records for the current baby and persists
 * them, and also deletes given records by id. generate calls xmlParser, stamps each record with
 * the current time and the sync channel ids, and saves it through ModelMgr. The parser starts a
 * new Vaccine at each dict start tag, fills its fields as child elements close, and adds it when
 * the dict closes.
 */
package com.galbetra.babynursing.vaccine

import android.content.Context
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Vaccine
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import timber.log.Timber
import java.util.Date

class VaccineImportMgr {

    companion object {
        /**
         * The activity calls this before generate so the imported schedule replaces the baby's
         * upcoming entries instead of adding to them.
         */
        fun clearUpcomingRecords(records: ArrayList<Vaccine>) {
            for (i in 0..(records.size-1)) {
                ModelMgr.deleteModel(records[i].id)
            }
        }

        fun generate(context: Context, xmlFile: String)  {
            val records = xmlParser(context,xmlFile)
            Timber.d("Parsed out ${records.size} records")
            for (i in 0..(records.size-1)) {
                Timber.d("Parsed out ${records[i].name}, desc=${records[i].vaccineDescription}, age=${records[i].ageValue} ${records[i].ageType}")
                // All records from one import share the import moment as startTime; the age fields
                // keep their parsed values.
                records[i].startTime = Date()
                records[i].cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
                ModelMgr.save(records[i])
            }
        }

        /**
         * Only dict, Name, Description, AgeValue and AgeType are read, and other elements are
         * ignored. For example, <AgeValue>2</AgeValue><AgeType>months</AgeType> gives ageValue 2
         * and ageType 4. Fields closed outside any dict are written to the Vaccine made on the
         * next line, which is never added.
         */
        fun xmlParser(context: Context, xmlFile: String): List<Vaccine> {
            var vacc = Vaccine(CurrentBaby.getInstance().id)
            val records = ArrayList<Vaccine>()

            val stream = context.assets.open(xmlFile)
            val xmlPullParserFactory = XmlPullParserFactory.newInstance()
            xmlPullParserFactory.isNamespaceAware = true
            val xmlParser = xmlPullParserFactory.newPullParser()
            xmlParser.setInput(stream,null)

            var eventType = xmlParser.getEventType()
            var text = ""

            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagName = xmlParser.getName()
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // Clearing text on every start tag means an element with no text gives ""
                        // rather than the text of the element before it.
                        text = ""
                        if (tagName=="dict") {
                            vacc = Vaccine(CurrentBaby.getInstance().id)
                        }
                    }
                    XmlPullParser.TEXT -> text = xmlParser.text
                    // An empty AgeValue becomes 0; text that is not an integer makes toInt throw,
                    // which ends the parse.
                    XmlPullParser.END_TAG -> when (tagName) {
                        "dict" -> records.add(vacc)
                        "Name" -> vacc.name = text
                        "Description" -> vacc.vaccineDescription = text
                        "AgeValue" -> vacc.ageValue = if (text!="") text.toInt() else 0
                        // 4 = months, 3 = anything else
                        "AgeType" -> vacc.ageType = if (text=="months") 4 else 3
                    }
                }
                eventType = xmlParser.next()
            }
            return records
        }
    }
}
