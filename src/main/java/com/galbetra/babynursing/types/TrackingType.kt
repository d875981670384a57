/*
 * Enumerates tracking categories and converts between three encodings: constant names, stored
 * integer ordinals and document type names. docTypeToOrdinal turns a DocType name into an ordinal,
 * ordinalToName turns that ordinal into a constant name, and nameToType turns the name back into a
 * constant. A bottle document therefore goes to 5, then "TrackingTypeBottle", then
 * TrackingTypeBottle. The conversions compare and return ordinals, so they depend on declaration
 * order, and inserting or moving a constant changes the number each category gets.
 */
package com.galbetra.babynursing.types

enum class TrackingType {
    TrackingTypeUnknown,
    TrackingTypeNursing,
    TrackingTypeDiaper,
    TrackingTypePumping,
    TrackingTypeDiary,
    TrackingTypeBottle,
    TrackingTypeSize,
    TrackingTypeSolids,
    TrackingTypeSleeping,
    TrackingTypeHealth,
    TrackingTypeDrVisit,
    TrackingTypeMedication,
    TrackingTypeVaccination,
    TrackingTypeBath,
    TrackingTypeActivity,
    TrackingTypePhoto,
    TrackingTypeDoctor,
    SizeHeight,
    SizeWeight,
    SizeHeadSize,
    DrVisitUpcoming,
    Birth;
    companion object {
        /**
         * Matches the exact, case-sensitive constant name for the sixteen categories from
         * TrackingTypeNursing to TrackingTypeDoctor. The names SizeHeight, SizeWeight,
         * SizeHeadSize, DrVisitUpcoming and Birth fall through and return TrackingTypeUnknown, as
         * does any unknown string.
         */
        fun nameToType(name: String): TrackingType {
            var type = TrackingTypeUnknown
            when (name) {
                TrackingTypeNursing.name ->
                    type =
                        TrackingTypeNursing
                TrackingTypeDiaper.name ->
                    type =
                        TrackingTypeDiaper
                TrackingTypePumping.name ->
                    type =
                        TrackingTypePumping
                TrackingTypeDiary.name ->
                    type =
                        TrackingTypeDiary
                TrackingTypeBottle.name ->
                    type =
                        TrackingTypeBottle
                TrackingTypeSize.name ->
                    type =
                        TrackingTypeSize
                TrackingTypeSolids.name ->
                    type =
                        TrackingTypeSolids
                TrackingTypeSleeping.name ->
                    type =
                        TrackingTypeSleeping
                TrackingTypeHealth.name ->
                    type =
                        TrackingTypeHealth
                TrackingTypeDrVisit.name ->
                    type =
                        TrackingTypeDrVisit
                TrackingTypeMedication.name ->
                    type =
                        TrackingTypeMedication
                TrackingTypeVaccination.name ->
                    type =
                        TrackingTypeVaccination
                TrackingTypeBath.name ->
                    type =
                        TrackingTypeBath
                TrackingTypeActivity.name ->
                    type =
                        TrackingTypeActivity
                TrackingTypePhoto.name ->
                    type =
                        TrackingTypePhoto
                TrackingTypeDoctor.name ->
                    type =
                        TrackingTypeDoctor
            }
            return type
        }
        /**
         * Compares the string with the name of each of twelve DocType constants in turn and
         * returns the ordinal of the matching category. A name equal to DocType.DOC_TYPE_BOTTLE's
         * gives 5, and an unmatched string gives 4.
         */
        fun docTypeToOrdinal(docType: String): Int {
            // Every branch, including the final else, reassigns this, so the Nursing start value
            // is never returned by default.
            var uiType = TrackingTypeNursing
            if(docType == DocType.DOC_TYPE_NURSING.name)
                uiType = TrackingTypeNursing
            else if(docType == DocType.DOC_TYPE_BOTTLE.name)
                uiType = TrackingTypeBottle
            else if(docType == DocType.DOC_TYPE_PUMPING.name)
                uiType = TrackingTypePumping
            else if(docType == DocType.DOC_TYPE_DIAPER.name)
                uiType = TrackingTypeDiaper
            else if(docType == DocType.DOC_TYPE_BABY_SIZE.name)
                uiType = TrackingTypeSize
            else if(docType == DocType.DOC_TYPE_BATH_TIME.name)
                uiType = TrackingTypeBath
            else if(docType == DocType.DOC_TYPE_MEDICATION.name)
                uiType = TrackingTypeMedication
            else if(docType == DocType.DOC_TYPE_SLEEPING.name)
                uiType = TrackingTypeSleeping
            else if(docType == DocType.DOC_TYPE_SOLIDS.name)
                uiType = TrackingTypeSolids
            else if(docType == DocType.DOC_TYPE_ACTIVITY.name)
                uiType = TrackingTypeActivity
            else if(docType == DocType.DOC_TYPE_VACCINE.name)
                uiType = TrackingTypeVaccination
            else if(docType == DocType.DOC_TYPE_DR_VISIT.name)
                uiType = TrackingTypeDrVisit
            // Diary records and any other doc type map to Diary
            else
                uiType = TrackingTypeDiary

            // Health, Photo, Doctor and Unknown are never returned here, and neither are the
            // constants after Doctor.
            return uiType.ordinal

        }
        /**
         * Maps an ordinal back to a constant name for fifteen categories. Any other index returns
         * "TrackingTypeUnknown", for example 0, 9 (TrackingTypeHealth) or anything from 17 up.
         * Every ordinal docTypeToOrdinal can return is covered here, so its results always convert
         * back to a name that nameToType recognises.
         */
        fun ordinalToName(index: Int): String {
            var type =
                TrackingTypeUnknown
            when (index) {
                TrackingTypeDiary.ordinal ->
                    type =
                        TrackingTypeDiary
                TrackingTypeSize.ordinal ->
                    type =
                        TrackingTypeSize
                TrackingTypeNursing.ordinal ->
                    type =
                        TrackingTypeNursing
                TrackingTypePumping.ordinal ->
                    type =
                        TrackingTypePumping
                TrackingTypeBottle.ordinal ->
                    type =
                        TrackingTypeBottle
                TrackingTypeDiaper.ordinal ->
                    type =
                        TrackingTypeDiaper
                TrackingTypeSleeping.ordinal ->
                    type =
                        TrackingTypeSleeping
                TrackingTypeSolids.ordinal ->
                    type =
                        TrackingTypeSolids
                TrackingTypeBath.ordinal ->
                    type =
                        TrackingTypeBath
                TrackingTypeDoctor.ordinal ->
                    type =
                        TrackingTypeDoctor
                TrackingTypeDrVisit.ordinal ->
                    type =
                        TrackingTypeDrVisit
                TrackingTypeMedication.ordinal ->
                    type =
                        TrackingTypeMedication
                TrackingTypeVaccination.ordinal ->
                    type =
                        TrackingTypeVaccination
                TrackingTypeActivity.ordinal ->
                    type =
                        TrackingTypeActivity
                TrackingTypePhoto.ordinal ->
                    type =
                        TrackingTypePhoto
            }
            return type.name
        }

    }
}
