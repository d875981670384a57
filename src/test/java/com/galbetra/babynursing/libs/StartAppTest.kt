/*
 * One Robolectric test that the application object is StartApp. It checks that start-up has
 * initialized Fresco and that remote config returns the asserted default for the ad unit key,
 * without any fetch in the test.
 */
package com.galbetra.babynursing.libs

import com.facebook.drawee.backends.pipeline.Fresco
import com.galbetra.babynursing.StartApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    @Test
    fun applicationStartsAndReadsRemoteConfigDefaults() {
        assertTrue(RuntimeEnvironment.getApplication() is StartApp)
        assertTrue(Fresco.hasBeenInitialized())
        assertEquals("YOUR_ADMOB_BANNER_AD_UNIT_ID", FirebaseRemoteConfig.getInstance().getString("REMOTE_CONFIG_AD_UNIT_ID"))
    }
}
