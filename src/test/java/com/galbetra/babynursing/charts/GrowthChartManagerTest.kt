/*
 * Checks that GrowthChartManager reads the growth percentile curves from the app's assets in the
 * units set in UserSettings, here kilograms for weight and inches for height. Each result maps a
 * percentile label to a list of points, where "x" is the age in months and "y" is the measurement.
 * The expected values come from the WHO tables named in the comments.
 */
package com.galbetra.babynursing.charts

import com.galbetra.babynursing.managers.GrowthChartManager
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.HeightType
import com.galbetra.babynursing.types.WeightType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GrowthChartManagerTest {
    @Test
    fun percentileCurvesAreReadFromTheAssetsInTheUsersUnits() {
        val app = RuntimeEnvironment.getApplication()
        // The units are set before the data is read, so the curves come back in kilograms and
        // inches.
        UserSettings.instance.weightMetric = WeightType.Kg.typeName
        UserSettings.instance.heightMetric = HeightType.In.typeName

        // WHO girls' weight-for-age: median 3.2 kg at birth and 11.5 kg at 24 months, 3rd percentile 2.4 kg at birth.
        val weights = GrowthChartManager.getInstance().weightDataForIsBoy(false, app)
        // There are nine percentile curves, from the 3rd to the 97th.
        assertEquals(listOf(3, 5, 10, 25, 50, 75, 90, 95, 97), weights.keys.map { it.toInt() }.sorted())
        val median = weights["50"]!!
        // 25 points cover the months from 0 through 24.
        assertEquals(25, median.size)
        assertEquals(24f, median[24]["x"]!!, 0f)
        assertEquals(3.23f, median[0]["y"]!!, 0.01f)
        assertEquals(11.48f, median[24]["y"]!!, 0.01f)
        assertEquals(2.4f, weights["3"]!![0]["y"]!!, 0.05f)

        // WHO boys' length-for-age, kept in inches: median 49.9 cm (19.6 in) at birth.
        val lengths = GrowthChartManager.getInstance().heightDataForIsBoy(true, app)
        // 49.9 cm ÷ 2.54 is about 19.65 in, which falls within the 0.01 tolerance of 19.64.
        assertEquals(19.64f, lengths["50"]!![0]["y"]!!, 0.01f)
    }
}
