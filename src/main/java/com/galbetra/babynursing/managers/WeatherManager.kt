/*
 * Fetches a one-day weather forecast for a location over HTTP and publishes it to
 * java.util.Observable observers. getWeatherDataFromLocation does nothing unless
 * willRequestWeather is true; otherwise it builds a forecast URL for today's date and starts a
 * WeatherJsonTask. The task reads the response body on a background thread, then parses it on the
 * main thread into a Weather and notifies observers. A failed request, or a response without the
 * expected fields, is only logged, and observers are not notified.
 */
package com.galbetra.babynursing.managers

import android.os.AsyncTask
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.galbetra.babynursing.model.Weather
import com.galbetra.babynursing.utils.DateUtility
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.Observable
import org.json.JSONException
import timber.log.Timber

object WeatherManager: Observable() {
    private val WEATHER_API_KEY = "YOUR_WEATHER_API_KEY"
    /**
     * The host part can be replaced through the web.base.url system property; the format takes the
     * key, a date and the location, in that order.
     */
    private val WEATHER_API_FORECAST_URL_FORMAT get() = System.getProperty("web.base.url", "https://api.weatherapi.com") + "/v1/forecast.json?aqi=no&key=%s&dt=%s&q=%s"
    private val WEATHER_API_PAST_URL_FORMAT get() = System.getProperty("web.base.url", "https://api.weatherapi.com") + "/v1/history.json?aqi=no&key=%s&dt=%s&end_dt=%s&q=%s"

    var willRequestWeather: Boolean = false

    private fun buildUrl(location: String): String {
        return buildUrl(location, DateUtility.getTodaysDate())
    }

    private fun buildUrl(location: String, date: Date): String {
        // The location is URL-encoded, so a place such as New York is sent as New+York, and the
        // date is formatted as yyyy-MM-dd.
        return String.format(WEATHER_API_FORECAST_URL_FORMAT, WEATHER_API_KEY, DateUtility.dateString(date, "yyyy-MM-dd"), URLEncoder.encode(location, "UTF-8"));
    }

    fun getWeatherDataFromLocation(location: String) {
        if (willRequestWeather) {
            val jsonTask = WeatherJsonTask()
            jsonTask.execute(buildUrl(location))
        }
    }

    class WeatherJsonTask: AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String?): String {
            var connection: HttpURLConnection? = null
            var reader: BufferedReader? = null
            try {
                val url = URL(params[0])
                connection = url.openConnection() as HttpURLConnection
                reader = BufferedReader(InputStreamReader(connection.inputStream))
                val stringBuffer = StringBuffer()
                // Lines are joined without separators, which leaves the meaning of a JSON body
                // unchanged.
                val lineArray = reader.readLines()
                for (line in lineArray)
                    stringBuffer.append(line)
                return stringBuffer.toString()
            } catch (e: Exception) {
                Timber.e(e)
                e.printStackTrace()
            } finally {
                if (connection != null) connection.disconnect()
                try {
                    if (reader != null) reader.close()
                } catch (e: IOException) {
                    Timber.e(e)
                    e.printStackTrace()
                }
            }
            // An empty string signals failure; in onPostExecute it parses to a JSON null, so
            // asJsonObject throws IllegalStateException, which is logged, and no observer is
            // notified.
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val weather = Weather()
            try {
                val rootJson = JsonParser.parseString(result).asJsonObject
                // A missing object along this path returns null, and the next call then throws
                // NullPointerException, which is caught below.
                val forecastJson = rootJson.getAsJsonObject("forecast")
                val forecastDayJson = forecastJson.getAsJsonArray("forecastday")
                // Only the first forecast day is read, matching the single date placed in the URL.
                val firstForecastDayJson = forecastDayJson.get(0).asJsonObject
                val dayJson = firstForecastDayJson.getAsJsonObject("day")
                // asInt drops the fraction of a temperature, so 75.6 becomes 75.
                weather.maxF = dayJson.getAsJsonPrimitive("maxtemp_f").asInt
                weather.minF = dayJson.getAsJsonPrimitive("mintemp_f").asInt
                val conditionJson = dayJson.getAsJsonObject("condition")
                weather.weatherDescription = conditionJson.getAsJsonPrimitive("text").asString
                weather.onlineWeatherCode = conditionJson.getAsJsonPrimitive("code").asInt
                // notifyObservers does nothing unless setChanged was called first.
                setChanged()
                notifyObservers(weather)
            } catch (je: JSONException) {
                Timber.e(je)
            } catch (ne: NullPointerException) {
                Timber.e(ne)
            } catch (ie: IllegalStateException) {
                Timber.e(ie)
            } catch (pe: JsonParseException) {
                Timber.e(pe)
            }
        }
    }
}
