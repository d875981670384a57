/*
 * Callback through which LocationTask returns a resolved location string.
 */
package com.galbetra.babynursing.settings

interface WeatherSettingsListener {
     fun onLocationReceived(address: String)
}
