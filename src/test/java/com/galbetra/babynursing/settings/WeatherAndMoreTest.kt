/*
 * Checks the weather settings, the dashboard cover's forecast and More's app list against a local
 * web server started before each test. until() alternates between idling the main looper and
 * sleeping, so that results posted by the app's HTTP work are delivered. startApp() goes through
 * the splash to the main screen the way a launch past setup does. assertCoverShowsForecast fetches
 * the same forecast from the server itself and compares the cover's high, low and icon with it.
 * The weather test follows a typed place from settings to the cover, changes it from the cover,
 * and then reopens the main screen to confirm the day's forecast was kept.
 */
package com.galbetra.babynursing.settings

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.birth.BirthActivity
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.managers.WeatherManager
import com.galbetra.babynursing.model.App
import com.galbetra.babynursing.model.Weather
import com.galbetra.babynursing.more.MoreActivity
import com.galbetra.babynursing.setup.SplashActivity
import com.galbetra.babynursing.types.Checkpoint
import com.galbetra.babynursing.types.Extra
import com.galbetra.standin.LocalWebServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.io.ObjectInputStream
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Weather settings, the cover's forecast and More's other apps, answered by the loopback stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WeatherAndMoreTest : ListScreenTest() {
    /**
     * The server's base URL. The tests use it to fetch the same forecast the app reads.
     */
    private lateinit var web: String

    @Before
    fun setUp() {
        // The server is started before the baby is set up, so any request the app makes has an
        // answer.
        web = LocalWebServer.start()
        startWithBaby()
        // the device's wall clock (Robolectric's starts behind) at the time the app's Date() reads
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    /** Runs the main looper while the app's HTTP tasks work, until [done] holds. */
    private fun until(done: () -> Boolean) {
        // Waits at most 10 seconds. When time runs out it returns without failing, and the
        // caller's assert reports the problem.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Results from background HTTP work are posted to the main looper, so idling it
            // delivers them.
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads time to finish their requests between rounds.
            Thread.sleep(20)
        }
        // One last idle, so the caller's assert sees anything posted after the final check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks "Enter My Location" in the menu just shown, types [place] and presses OK. */
    private fun enterLocation(place: String) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Lets the entry dialog open before it is looked up as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val entry = ShadowDialog.getLatestDialog() as AlertDialog
        entry.findViewById<EditText>(R.id.input)!!.setText(place)
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** The app started from its launcher, past the first-run setup: the splash, then the main screen it opens. */
    private fun startApp(): MainActivity {
        // The stored checkpoint makes the splash go straight on to the main screen instead of the
        // first-run setup.
        SharedPreferencesMgr.addToSharedPreferences(app, Checkpoint.CheckPointKey.name, Checkpoint.MainActivity.name)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waits until the splash has started its next screen, then builds that screen from the
        // same intent.
        until { shadowOf(splash).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // The weather area exists only once the main screen has finished laying out.
        until { main.findViewById<View>(R.id.weatherClickLayout) != null }
        return main
    }

    /** Waits for the cover's forecast and checks it is what the weather service answers today for [place]. */
    private fun assertCoverShowsForecast(main: MainActivity, place: String) {
        // Requests today's forecast for the place from the local server. The key query parameter
        // is a fixed value.
        val day = JSONObject(URL("$web/v1/forecast.json?key=k&dt=${LocalDate.now()}&q=${URLEncoder.encode(place, "UTF-8")}").readText())
            .getJSONObject("forecast").getJSONArray("forecastday").getJSONObject(0).getJSONObject("day")
        // The high is shown as a whole number followed by a degree sign. For example, 71.6 is cut
        // down to 71°.
        val expected = "${day.getDouble("maxtemp_f").toInt()}\u00B0"
        val high = { main.findViewById<TextView>(R.id.temperatureHighTextView).text.toString() }
        until { high() == expected }
        assertEquals(expected, high())
        assertEquals("${day.getDouble("mintemp_f").toInt()}\u00B0", main.findViewById<TextView>(R.id.temperatureLowTextView).text.toString())
        val image = shadowOf(main.findViewById<ImageView>(R.id.temperatureStatusImageView).drawable).createdFromResId
        // Turns the condition code into an image name through Weather, then compares it with the
        // resource name of the cover's drawable.
        val code = Weather().apply { onlineWeatherCode = day.getJSONObject("condition").getInt("code") }
        assertEquals(code.getImageName(), app.resources.getResourceEntryName(image))
    }

    @Test
    fun cityTypedInWeatherSettingsIsStoredAndTheCoverShowsItsForecast() {
        val dashboard = startApp()
        dashboard.findViewById<View>(R.id.nav_settings).performClick()
        // settle() lets Settings finish loading before its rows are tapped.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get().also { settle() }
        tapText(settings, app.getString(R.string.auto_weather))
        val weather = Robolectric.buildActivity(WeatherSettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // Reads true when the key is absent, so the first tap has to store false explicitly.
        val enabled = { SharedPreferencesMgr.getPreferences(app).getBoolean(Extra.KEY_WEATHER_ENABLED.name, true) }
        // Two taps turn weather off and then back on, and each change is written to preferences at
        // once.
        weather.findViewById<Switch>(R.id.showWeatherSwitch).performClick()
        assertFalse(enabled())
        weather.findViewById<Switch>(R.id.showWeatherSwitch).performClick()
        assertTrue(enabled())

        weather.findViewById<View>(R.id.locationTextView).performClick()
        enterLocation("chicago")
        val location = weather.findViewById<TextView>(R.id.locationTextView)
        // The typed place is looked up on the server, so the label fills in only after that
        // request returns.
        until { location.text.isNotEmpty() }
        // Typing chicago gives back the resolved name, which is both displayed and stored.
        assertEquals("Chicago, IL", location.text.toString())
        assertEquals("Chicago, IL", SharedPreferencesMgr.getPreferences(app).getString("WEATHER_LOCATION_STRING", null))

        // Settings' Home opens a new dashboard, which asks the weather for the stored place
        settings.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_home
        // The dashboard is built from the intent Settings started when Home was selected.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertCoverShowsForecast(main, "Chicago, IL")
        // the cover's pages stay on screen once the forecast is shown; its corner offers a typed place
        main.findViewById<ViewPager>(R.id.coverPhotoViewPager).getChildAt(0).performClick()
        follow(main, BirthActivity::class.java)
        // manual entry is offered once coarse location is allowed
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Tapping the cover's weather area opens the location menu, which includes manual entry.
        main.findViewById<View>(R.id.weatherClickLayout).performClick()
        enterLocation("San Francisco")
        assertCoverShowsForecast(main, "San Francisco")
        // The high is kept so the next start can be compared with it.
        val high = main.findViewById<TextView>(R.id.temperatureHighTextView).text.toString()

        // the day's forecast is stored: the next start shows it and asks for none
        val again = Robolectric.buildActivity(MainActivity::class.java, main.intent).setup().get()
        until { again.findViewById<TextView>(R.id.temperatureHighTextView)?.text?.isNotEmpty() == true }
        assertEquals(high, again.findViewById<TextView>(R.id.temperatureHighTextView).text.toString())
        // The manager does not mean to request weather, because today's forecast is already
        // stored.
        assertFalse(WeatherManager.willRequestWeather)
    }

    @Test
    fun moreListsTheAppsOfTheDeveloperPage() {
        // No apps are cached beforehand, so the list comes from the developer page that the local
        // server serves.
        val more = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        val apps = more.findViewById<ViewGroup>(R.id.appsListLayout)
        until { apps.childCount > 0 }

        val names = (0 until apps.childCount).map { apps.getChildAt(it).findViewById<TextView>(R.id.moreTextView).text.toString() }
        assertEquals(listOf("Baby Nursing", "Baby Sleep Sounds", "Feeding Timer", "Growth Chart", "Pregnancy Countdown"), names)
        // Reads App objects from the cache file until readObject fails at the end of the stream,
        // skipping any other object types.
        val cached = ObjectInputStream(File(app.filesDir, "PlayStore/AppObjects.data").inputStream()).use { input ->
            generateSequence { runCatching { input.readObject() }.getOrNull() }.filterIsInstance<App>().map { it.appName }.toList()
        }
        // The cache keeps the apps in the order the screen shows them.
        assertEquals(names, cached)

        apps.getChildAt(2).performClick()
        // The third row opens that app's store details page.
        assertEquals("market://details?id=com.galbetra.feeding", shadowOf(more).nextStartedActivity.dataString)
    }
}
