/*
 * Holds one weather reading and turns its numeric online weather code into an image name.
 * getImageName is the entry point: codes of 1000 and above become "day_" followed by the code.
 * Lower codes go through the private weatherCode2 getter, which picks a WeatherCode and stores it
 * in weatherCode as a side effect. A second when then picks a file name, which is cut off at its
 * extension and has its hyphens turned into underscores.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import java.util.Date

/**
 * Extends BaseModel directly, unlike Vaccine, and supplies the weather document type through
 * docType.
 */
class Weather : BaseModel() {

    var date           : Date?        = null
    /**
     * This is the only input getImageName reads; the default 0 matches no branch of the mapping,
     * so an unset reading yields the unknown image.
     */
    var onlineWeatherCode          = 0
    /**
     * Stays null until weatherCode2 is first read and then holds the last mapped value; it is left
     * unchanged when getImageName takes the 1000-and-above branch.
     */
    internal var weatherCode       : WeatherCode?      = null
    var temperatures               : MutableList<Int>  = mutableListOf()
    var weatherCodes               : MutableList<Int>  = mutableListOf()
    var weatherDescription         = ""
    var maxF                       = 0
    var minF                       = 0
    var imageId                    = -1
    var temperature                = 77

    // Maps the online weather code to a WeatherCode and stores it in weatherCode
    private val weatherCode2: WeatherCode
        get() {
            val result: WeatherCode
            // Several numbers share one branch, so 176, 284, 299, 302 and 359 all give
            // DarkModerateRain; any number not listed, negative or above 395 included, gives
            // Unknown.
            when (onlineWeatherCode) {
                200 -> result = WeatherCode.SLWeatherCode_ThunderNoRain
                113 -> result = WeatherCode.SLWeatherCode_Sunny
                116 -> result = WeatherCode.SLWeatherCode_CloudySunny
                119 -> result = WeatherCode.SLWeatherCode_Cloudy
                122 -> result = WeatherCode.SLWeatherCode_CloudDirty
                143 -> result = WeatherCode.SLWeatherCode_SnowScatterCloud
                176, 284, 299, 302, 359 -> result = WeatherCode.SLWeatherCode_DarkModerateRain
                179, 335, 338 -> result = WeatherCode.SLWeatherCode_Snow
                185, 362, 368, 374, 377 -> result = WeatherCode.SLWeatherCode_RainSnow
                227, 230 -> result = WeatherCode.SLWeatherCode_SnowFlake
                248, 260 -> result = WeatherCode.SLWeatherCode_SnowScatter
                263, 266, 293, 296 -> result = WeatherCode.SLWeatherCode_LittleRain
                281, 311, 353 -> result = WeatherCode.SLWeatherCode_DarkLittleRain
                305, 308, 314, 356 -> result = WeatherCode.SLWeatherCode_DarkHeavyRain
                317, 323, 326, 329, 332 -> result = WeatherCode.SLWeatherCode_LightSnow
                320, 350, 365, 371 -> result = WeatherCode.SLWeatherCode_DarkRainSnow
                386, 389 -> result = WeatherCode.SLWeatherCode_LightThunderStorm
                392 -> result = WeatherCode.SLWeatherCode_ThunderSnow
                395 -> result = WeatherCode.SLWeatherCode_HeavySnow
                else -> result = WeatherCode.SLWeatherCode_Unknown
            }

            // Runs on every read, so anything that reads weatherCode2 also refreshes the stored
            // weatherCode.
            this.weatherCode = result

            return result
        }

    /**
     * Names the document kind through the name of the DocType.WEATHER constant.
     */
    override fun docType(): String {
        return DocType.WEATHER.name
    }

    /**
     * Returns an image name without an extension, built either straight from the code or from the
     * WeatherCode that weatherCode2 chooses.
     */
    fun getImageName(): String {
        // For example, 1003 returns "day_1003" at once and skips the mapping.
        if (onlineWeatherCode >= 1000) {
            return "day_$onlineWeatherCode"
        }
        val imgName: String
        // Reading the getter here is what updates the weatherCode field.
        val weatherCode = weatherCode2

        // For example, code 113 maps to Sunny and picks "weather-06.png"; WeatherCode values with
        // no branch, Unknown among them, fall through to "weather-unknown.png".
        when (weatherCode) {
            WeatherCode.SLWeatherCode_Cloudy -> imgName = "weather-01.png"
            WeatherCode.SLWeatherCode_DarkCloudy -> imgName = "weather-02.png"
            WeatherCode.SLWeatherCode_MoreCloudySunny -> imgName = "weather-03.png"
            WeatherCode.SLWeatherCode_CloudySunny -> imgName = "weather-04.png"
            WeatherCode.SLWeatherCode_CloudyMoreSunny -> imgName = "weather-05.png"
            WeatherCode.SLWeatherCode_Sunny -> imgName = "weather-06.png"
            WeatherCode.SLWeatherCode_HotSunny -> imgName = "weather-07.png"
            WeatherCode.SLWeatherCode_StrongWindy -> imgName = "weather-08.png"
            WeatherCode.SLWeatherCode_Windy -> imgName = "weather-09.png"
            WeatherCode.SLWeatherCode_CalmWindy -> imgName = "weather-10.png"
            WeatherCode.SLWeatherCode_LittleRain -> imgName = "weather-11.png"
            WeatherCode.SLWeatherCode_DarkLittleRain -> imgName = "weather-12.png"
            WeatherCode.SLWeatherCode_LittleRainSunny -> imgName = "weather-13.png"
            WeatherCode.SLWeatherCode_ModerateRainSunny -> imgName = "weather-14.png"
            WeatherCode.SLWeatherCode_DarkModerateRain -> imgName = "weather-15.png"
            WeatherCode.SLWeatherCode_DarkHeavyRain -> imgName = "weather-16.png"
            WeatherCode.SLWeatherCode_LightThunderStorm -> imgName = "weather-17.png"
            WeatherCode.SLWeatherCode_HeavyThunderStorm -> imgName = "weather-18.png"
            WeatherCode.SLWeatherCode_ThunderNoRainSunny -> imgName = "weather-19.png"
            WeatherCode.SLWeatherCode_ModerateRainThunderSunny -> imgName = "weather-20.png"
            WeatherCode.SLWeatherCode_LightSnow -> imgName = "weather-21.png"
            WeatherCode.SLWeatherCode_LightSnowSunny -> imgName = "weather-22.png"
            WeatherCode.SLWeatherCode_Snow -> imgName = "weather-23.png"
            WeatherCode.SLWeatherCode_RainSnow -> imgName = "weather-24.png"
            WeatherCode.SLWeatherCode_DarkRainSnow -> imgName = "weather-25.png"
            WeatherCode.SLWeatherCode_DarkRainSnowSunny -> imgName = "weather-26.png"
            WeatherCode.SLWeatherCode_HeavySnow -> imgName = "weather-27.png"
            WeatherCode.SLWeatherCode_ThunderSnow -> imgName = "weather-28.png"
            WeatherCode.SLWeatherCode_ThunderNoRain -> imgName = "weather-29.png"
            WeatherCode.SLWeatherCode_HeavyThunderNoRain -> imgName = "weather-30.png"
            WeatherCode.SLWeatherCode_SnowScatterCloud -> imgName = "weather-31.png"
            WeatherCode.SLWeatherCode_SnowFlake -> imgName = "weather-34.png"
            WeatherCode.SLWeatherCode_SnowScatter -> imgName = "weather-35.png"
            WeatherCode.SLWeatherCode_ClearNight -> imgName = "weather-36.png"
            WeatherCode.SLWeatherCode_CloudyNight -> imgName = "weather-37.png"
            WeatherCode.SLWeatherCode_DarkCloudyNight -> imgName = "weather-38.png"
            WeatherCode.SLWeatherCode_CloudDirty -> imgName = "weather-55.png"
            else -> imgName = "weather-unknown.png"
        }

        // Cuts the name at its first '.' and swaps hyphens for underscores, so "weather-06.png"
        // becomes "weather_06" and "weather-unknown.png" becomes "weather_unknown". Every name in
        // the when must contain a '.', because indexOf otherwise returns -1 and substring then
        // throws.
        return imgName.substring(0, imgName.indexOf('.')).replace('-', '_')
    }

    /**
     * Lists the possible mapped conditions; weatherCode2 and getImageName select values by name in
     * their when blocks, so neither depends on the order listed here.
     */
    enum class WeatherCode {
        SLWeatherCode_Unknown,
        SLWeatherCode_Cloudy,
        SLWeatherCode_DarkCloudy,
        SLWeatherCode_MoreCloudySunny,
        SLWeatherCode_CloudySunny,
        SLWeatherCode_CloudyMoreSunny,
        SLWeatherCode_Sunny,
        SLWeatherCode_HotSunny,
        SLWeatherCode_StrongWindy,
        SLWeatherCode_Windy,
        SLWeatherCode_CalmWindy,
        SLWeatherCode_LittleRain,
        SLWeatherCode_DarkLittleRain,
        SLWeatherCode_LittleRainSunny,
        SLWeatherCode_ModerateRainSunny,
        SLWeatherCode_DarkModerateRain,
        SLWeatherCode_DarkHeavyRain,
        SLWeatherCode_LightThunderStorm,
        SLWeatherCode_HeavyThunderStorm,
        SLWeatherCode_ThunderNoRainSunny,
        SLWeatherCode_ModerateRainThunderSunny,
        SLWeatherCode_LightSnow,
        SLWeatherCode_LightSnowSunny,
        SLWeatherCode_Snow,
        SLWeatherCode_RainSnow,
        SLWeatherCode_DarkRainSnow,
        SLWeatherCode_DarkRainSnowSunny,
        SLWeatherCode_HeavySnow,
        SLWeatherCode_ThunderSnow,
        SLWeatherCode_ThunderNoRain,
        SLWeatherCode_HeavyThunderNoRain,
        SLWeatherCode_ClearNight,
        SLWeatherCode_CloudyNight,
        SLWeatherCode_DarkCloudyNight,
        SLWeatherCode_SnowScatter,
        SLWeatherCode_SnowFlake,
        SLWeatherCode_SnowScatterCloud,
        SLWeatherCode_CloudDirty,
    }
}
