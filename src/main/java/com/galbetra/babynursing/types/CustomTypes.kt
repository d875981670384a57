/*
 * Lists fifteen custom category constants, Unknown first at ordinal zero, with no conversion
 * logic.
 */
package com.galbetra.babynursing.types

enum class CustomTypes {
    Unknown,
    NursingPosition,
    BottleType,
    MealType,
    DiaperBrand,
    DiaperSize,
    DrVisit,
    BathTub,
    BathSoap,
    BathShampoo,
    BathConditioner,
    BathToy,
    BathLotion,
    ActivityType,
    Doctor
}
