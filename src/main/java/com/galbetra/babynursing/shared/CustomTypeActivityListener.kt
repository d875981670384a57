/*
 * Callback given to a presenter through setListener for reporting the chosen custom type.
 */
package com.galbetra.babynursing.shared

import com.galbetra.babynursing.model.CustomType

interface CustomTypeActivityListener {

    fun onPositionTapped(customType: CustomType)
}
