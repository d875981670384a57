/*
 * A free-text diary entry for a baby. The baby-id constructor stores the id in diaryBaby and
 * trackingBabyModel and stamps the start time, while the no-argument constructor leaves the baby
 * empty.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import java.util.Date

class Diary : GeneralTracking {
    var diary: String = ""
    var diaryBaby: String

    constructor() {
        this.diaryBaby = ""
    }

    constructor(BabyId: String) : super() {
        this.diaryBaby = BabyId
        this.trackingBabyModel = BabyId
        this.startTime = Date()
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_DIARY_RECORD.name
    }

}
