/*
 * Shows the splash layout, colours the status bar and, 500 ms after onCreate, starts the launch
 * routing. setDelay posts loadBaby to the main looper. loadBaby then moves to a background
 * executor, gets the CouchLiteMgr instance and loads the current baby. Back on the UI thread it
 * picks the next screen. If the load fails it goes to SetupActivity1. Otherwise the saved
 * checkpoint preference chooses the screen. The splash then finishes itself.
 */
package com.galbetra.babynursing.setup

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.Checkpoint
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import timber.log.Timber

class SplashActivity : AppCompatActivity() {
	/**
	 * Milliseconds that setDelay waits before posting loadBaby.
	 */
	val delay = 500L

	/**
	 * Wraps the base context so that views inflated by this activity go through ViewPump's
	 * inflation interceptors.
	 */
	override fun attachBaseContext(newBase: Context) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
	}

	fun loadBaby() {
		var activity = this
		val executor = DefaultExecutorSupplier.getInstance()
		executor.forBackgroundTasks().execute({
			// Called before the baby is loaded so the manager instance exists with the application
			// context; the returned instance is not kept.
			CouchLiteMgr.getInstance(StartApp.context)
			overridePendingTransition(R.animator.animator_hold, R.animator.animator_hold)
			// load the baby on the background thread, then navigate on the UI thread
			val loaded = CurrentBaby.instance.load()
			runOnUiThread({
				if (loaded) {
					activity.let {
						// Skips navigation if the splash was already finishing while the
						// background load ran.
						if (!it.isFinishing) {
							// When no checkpoint is saved, the default is MainActivity.
							// SetupActivity5 maps to SetupActivity5, MainActivity maps to
							// MainActivity, and any other stored name falls back to
							// SetupActivity1.
							val chk = SharedPreferencesMgr.getPreferences(it).getString(Checkpoint.CheckPointKey.name, Checkpoint.MainActivity.name)
							startActivity(
									// do we know what checkpoint we are
									if (chk == Checkpoint.SetupActivity5.name) Intent(it, SetupActivity5::class.java) else
										if (chk == Checkpoint.MainActivity.name) Intent(it, MainActivity::class.java) else
											Intent(it, SetupActivity1::class.java)
							)
							// Removes the splash so Back from the next screen does not return to
							// it.
							it.finish()
						}
					}
				} else {
					activity.let {
						if (!it.isFinishing) {
							// A failed load always restarts setup at the first step, whatever
							// checkpoint is saved.
							startActivity(Intent(it, SetupActivity1::class.java))
							it.finish()
						}
					}
				}
			})
		})
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)
		Timber.d("#################################################################################")
		Timber.d("--------------------------------- Baby Nursing ----------------------------------")
		Timber.d("#################################################################################")
		// statusBarColor takes effect only with system-bar backgrounds drawn and translucent
		// status cleared, so these two flags come first.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
		window.statusBarColor = Color.parseColor("#F28181")
		setDelay()
	}

	fun setDelay() {
		// The handler runs on the main looper, so loadBaby starts on the UI thread and moves its
		// own work to the background.
		val h = Handler(mainLooper)
		h.postDelayed({ loadBaby() }, delay)
	}
}
