/*
 * Builds and holds the additional-info presenter for the vaccine detail screen, using the screen
 * as listener and the record being edited.
 */
package com.galbetra.babynursing.vaccine

import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.shared.AdditionalInfoPresenter

class VaccineDetailPresenter {
    /**
     * Unset until setupAdditionalInfoPresenter runs; reading it earlier throws.
     */
    lateinit var additionalInfoPresenter: AdditionalInfoPresenter

    // ====================================================
    //                      SETUP
    // ====================================================

    fun setupAdditionalInfoPresenter(listener: AdditionalInfoPresenter.AdditionalInfoActivityListener, diary: GeneralTracking) {
        additionalInfoPresenter = AdditionalInfoPresenter(listener, diary)
    }
}
