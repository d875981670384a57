/*
 * Sets up process-wide services once per app process, before any screen runs. It stores the
 * application context in a static field for other managers, installs a default font for inflated
 * views, configures image loading, starts the ad SDKs and kicks off remote config defaults and
 * fetching. On termination it notifies the database manager and then releases billing.
 */
package com.galbetra.babynursing

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.amazon.device.ads.AdRegistration
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.BillingMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.smaato.sdk.core.SmaatoSdk

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

class StartApp : Application() {

    /**
     * The context is assigned in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException. It holds the application context, not an Activity.
     */
    companion object {
        //======================= MEMBER VARIABLES =======================
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }

    //======================= OVERRIDDEN METHODS =======================
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs after super.attachBaseContext because MultiDex needs the base context
        // attached. It runs before onCreate so classes in secondary dex files can load when
        // onCreate code needs them.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // This is assigned first so managers that read StartApp.context, such as CouchLiteMgr,
        // work for the rest of startup and afterwards.
        context = applicationContext

        // Setup for Calligraphy fonts
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/TrebuchetMS.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )

        // Initialize loading images
        val config = ImagePipelineConfig.newBuilder(this)
            .setProgressiveJpegConfig(SimpleProgressiveJpegConfig())
            .setResizeAndRotateEnabledForNetwork(true)
            .setDownsampleEnabled(true)
            .build()
        // Fresco must be initialized before any Drawee view is inflated, so this has to stay in
        // onCreate.
        Fresco.initialize(this, config)

        // Initialize AdMob
        AdmobMgr.getInstance(applicationContext)

        // Initialize Amazon APS
        AdRegistration.getInstance("YOUR_AMAZON_APP_KEY", this)
        AdRegistration.useGeoLocation(true)
        AdRegistration.enableTesting(false)
        AdRegistration.enableLogging(true)

        // Initialize Smaato SDK
        SmaatoSdk.init(this, "YOUR_SMAATO_PUBLISHER_ID")
        SmaatoSdk.setGPSEnabled(true)

        // Add remote config defaults from file.
        try {
            val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
            val configSettings = remoteConfigSettings {
                // With 3600 seconds, fetches within an hour of the last successful one are served
                // from the cache.
                minimumFetchIntervalInSeconds = 3600
            }
            // These three calls return tasks that are not awaited. The catch only covers
            // exceptions thrown while starting them, not failures reported later by the tasks.
            remoteConfig.setConfigSettingsAsync(configSettings)
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
            remoteConfig.fetchAndActivate()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTerminate() {
        // The database manager is notified before billing is destroyed, and both run before
        // super.onTerminate.
        CouchLiteMgr.getInstance(context).onAppTerminate()
        BillingMgr.destroy()
        super.onTerminate()
    }
}
