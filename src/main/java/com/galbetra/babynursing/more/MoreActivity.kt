/*
 * Shows the More screen, which holds a bottom navigation bar, a list of the developer's other
 * store apps, and buttons for feedback, rating, sharing, privacy, the website and a hidden
 * generate row. During onCreate the activity asks PlayStoreMgr for the app list and passes it
 * playStoreListener. The list comes back either from the cached file or from a background
 * download. The listener stores it, caches downloaded lists, and builds one tappable row per app.
 * Tapping the open target six times reveals a hidden row by animating its height, and the close
 * target can reverse that animation.
 */
package com.galbetra.babynursing.more

import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.export.ExportActivity
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.model.App
import com.galbetra.babynursing.settings.SettingsActivity
import com.galbetra.babynursing.sync.SyncActivity
import com.squareup.picasso.Picasso

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import timber.log.Timber

class MoreActivity : AppCompatActivity() {
    /**
     * Counts taps on the open target and is never reset, so once it passes 5 every later open tap
     * can show the hidden row again.
     */
    private var clicks = 0
    // increment in on click
    private var expandingRowAnimator: ValueAnimator = ValueAnimator()
    /**
     * Apps shown as rows; the listener replaces the whole list rather than changing it in place.
     */
    private var mAppsList: ArrayList<App> = ArrayList()
    /**
     * True while the hidden row is collapsed; the open and close handlers flip it, so each acts
     * only in the opposite state.
     */
    private var closed = true

    /**
     * Called on the main thread in both cases: synchronously from getPlayStoreData for a cached
     * list, and from onPostExecute for a downloaded one.
     */
    val playStoreListener: PlayStoreMgr.PlayStoreListener = object : PlayStoreMgr.PlayStoreListener {
        override fun onAppListLiveDataCreated(appList: ArrayList<App>?, willWriteToStorage: Boolean) {
            // Only downloaded lists arrive with true, so the cache is rewritten after a download
            // but not after it was just read.
            if (willWriteToStorage) {
                PlayStoreMgr.writePlayStoreAppsToFile(this@MoreActivity, appList)
            }
            // A null list becomes empty, so createAppsLayout adds no rows but still hides the
            // loading views.
            if (appList == null) {
                mAppsList = ArrayList()
            } else {
                mAppsList = appList
            }
            createAppsLayout()
        }
    }

    /**
     * Hides the loading indicators and appends one inflated row per app to appsListLayout, in
     * mAppsList order; rows already in the layout are kept.
     */
    private fun createAppsLayout() {
        findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
        findViewById<TextView>(R.id.loadingTextView).visibility = View.GONE

        for (i in 0 until mAppsList.size) {

            val inflaterService = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val inflatedLayout = inflaterService.inflate(R.layout.layout_more, null)
            inflatedLayout.findViewById<TextView>(R.id.moreTextView).text = mAppsList[i].appName
            // Picasso fetches the icon asynchronously and fills the row's image view when it
            // arrives.
            Picasso.with(this).load(mAppsList[i].imageUrl).into(inflatedLayout.findViewById<ImageView>(R.id.moreImageView))
            inflatedLayout.setOnClickListener {
                // The market scheme opens the store app; if no activity handles it, startActivity
                // throws ActivityNotFoundException and the catch opens the same listing as a web
                // page.
                val uri = Uri.parse("market://details?id=" + mAppsList[i].packageName)
                Timber.d("Opened: $uri")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in a task of its own.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mAppsList[i].packageName)))
                }
            }

            findViewById<LinearLayout>(R.id.appsListLayout).addView(inflatedLayout)
        }
    }

    private fun getMoreAppsLiveData() {
        // The page address is the web.base.url system property, or the Play site when it is unset,
        // plus the developer page path; the result arrives in playStoreListener.
        PlayStoreMgr.getPlayStoreData(applicationContext, playStoreListener, System.getProperty("web.base.url", "https://play.google.com") + "/store/apps/developer?id=ExampleDeveloper")
    }

    private fun setupBottomBar() {
        overridePendingTransition(0, 0)
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            if (item.itemId != R.id.nav_more) {
                finish()
            }
            val i: Intent
            when (item.itemId) {
                R.id.nav_home -> {
                    i = Intent(this, MainActivity::class.java)
                    startActivity(i)

                }

                R.id.nav_sync -> {
                    i = Intent(this, SyncActivity::class.java)
                    startActivity(i)
                }

                R.id.nav_export -> {
                    i = Intent(this, ExportActivity::class.java)
                    startActivity(i)
                }

                R.id.nav_settings -> {
                    i = Intent(this, SettingsActivity::class.java)
                    startActivity(i)


                }

            }
            // Returning true lets the tapped item show as selected.
            true
        }

        // Marks More as the current tab; its case in the listener neither finishes nor starts
        // anything.
        bottomNavigationView.selectedItemId = R.id.nav_more
    }

    private fun setupToolbar() {
        val title = findViewById<TextView>(R.id.toolbarTitleTextView)
        // Shows the activity title in the shared toolbar; INVISIBLE on the cancel and done
        // controls keeps their space, so the title does not shift.
        title.text = this.title

        findViewById<TextView>(R.id.toolbarCancelTextView).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.INVISIBLE
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context with ViewPump routes view inflation in this activity through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more)
        Timber.d("*** More Activity ***")

        // Must follow setContentView because it looks up views; getMoreAppsLiveData can call back
        // at once with a cached list, and createAppsLayout then needs the loaded layout.
        setupBottomBar()
        getMoreAppsLiveData()

        setupToolbar()
        // Zero animations remove the transition into this screen.
        overridePendingTransition(0, 0)
    }

    /**
     * Collapses the hidden row by reversing the animator, but only after more than 5 open taps and
     * while the row is open; any other tap is ignored.
     */
    fun onEasterCloseClick(v: View) {
        //<editor-fold desc="Easter Closing Animation">
        if (clicks > 5 && !closed) {
            this.expandingRowAnimator.reverse()
            closed = !closed
        }
        //</editor-fold>
    }

    //<editor-fold desc="Easter Opening Animation">
    fun onEasterOpenClick(v: View) {
        // Example: taps 1 to 5 only count. On tap 6, clicks is 6 > 5 and closed is true, so the
        // row opens, the animator is built and it starts. After a close, a later open tap (clicks
        // 7 or more) skips building and restarts the same animator.
        clicks += 1

        if (clicks > 5 && closed) {
            closed = !closed

            // The row is made visible before the animation grows its height from zero.
            findViewById<LinearLayout>(R.id.generateLayout).visibility = View.VISIBLE
            if (clicks < 7) {
                this.expandingRowAnimator = ValueAnimator.ofFloat(0f, 1f)
                this.expandingRowAnimator.addUpdateListener { animation ->
                    val generateLayout = findViewById<LinearLayout>(R.id.generateLayout)
                    val value = animation.animatedValue as Float
                    val layoutParams = generateLayout.layoutParams
                    // The height scales from 0 to the row's minimum height; at value 0.5 with a
                    // minimum of 120 px it is 60 px.
                    layoutParams.height = (value * generateLayout.minimumHeight).toInt()
                    generateLayout.requestLayout()
                }
            }

            this.expandingRowAnimator.start()
        }
    }
    //</editor-fold>

    fun onFeedbackClick(view: View) {
        //<editor-fold desc="Send Feedback">
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Baby Nursing")
        // The body starts with three blank lines, so the user writes above the appended lines for
        // app version, manufacturer and model, and SDK level.
        val deviceInfo = String.format("Device: %s %s", Build.MANUFACTURER, Build.MODEL)
        val osCode = String.format("OS Version: %s", Build.VERSION.SDK_INT)
        var versionString: String
        try {
            // Looks up this app's own package; any failure puts Error in place of the version.
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            versionString = String.format("App Version: %s", pInfo.versionName)
            } catch (e: Exception) {
            versionString = String.format("App Version: %s", "Error")
        }
        val text = "\n\n\n" + versionString + "\n" + deviceInfo + "\n" + osCode
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The chooser lists any app that accepts a plain-text ACTION_SEND, not only email clients.
        startActivity(Intent.createChooser(intent, "Send Email"))
        //</editor-fold>
    }

    fun onGenerateClick(view: View) {
        //<editor-fold desc="Generate Data">
        val myIntent = Intent(this, GenerateActivity::class.java)
        startActivity(myIntent)

        //</editor-fold>
    }

    fun onLogoClick(view: View) {
        //<editor-fold desc="Open Website">
        val myIntent = Intent(Intent.ACTION_VIEW)
        myIntent.data = Uri.parse("http://www.company.example/")
        startActivity(myIntent)
        //</editor-fold>
    }

    override fun onPause() {
        // Called before super so the zero-animation setting covers leaving this screen.
        overridePendingTransition(0, 0)
        super.onPause()
    }

    fun onPrivacyClick(view: View) {
        val myIntent = Intent(Intent.ACTION_VIEW)
        myIntent.data = Uri.parse("https://www.company.example/privacy")
        startActivity(myIntent)
    }

    fun onRateClick(view: View) {
        //<editor-fold desc="Rate App">
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
        //</editor-fold>
    }

    override fun onResume() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Re-selects More each time the activity resumes, so the bar highlights this screen.
        bottomNavigationView.selectedItemId = R.id.nav_more
        overridePendingTransition(0, 0)
        super.onResume()
    }

    fun onShareClick(view: View) {
        //<editor-fold desc="Share App">
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            // The subject is the app's label, and the text carries a store link built from this
            // package name.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, applicationInfo.loadLabel(packageManager).toString())
            val shareMessage = "Check out this application\nhttps://play.google.com/store/apps/details?id=$packageName"
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(shareIntent, "choose one"))
        } catch (e: Exception) {
            Timber.e(e.message)
        }

        //</editor-fold>
    }


}
