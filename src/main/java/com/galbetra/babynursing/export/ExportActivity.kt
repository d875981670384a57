/*
 * This screen lets the user choose which entry types to export, an optional date and time range,
 * and HTML or CSV output, and then runs the export. onCreate loads the shared UserSettings
 * singleton and the type list from ExportPresenter, then wires the list, the range switch and its
 * expand animation, and the toolbar. Row taps change the selected flags on mTypesList and copy
 * them into userSettings by position. The picker dialogs write text views that are parsed back
 * into userSettings start and end dates. Validating shows a blurred loading overlay, and when its
 * slide-in ends the export runs on a background executor and the overlay slides away.
 */
package com.galbetra.babynursing.export

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Export
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.more.MoreActivity
import com.galbetra.babynursing.settings.SettingsActivity
import com.galbetra.babynursing.sync.SyncActivity
import com.galbetra.babynursing.utils.BlurBuilder

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_export.*

import timber.log.Timber

class ExportActivity : AppCompatActivity() {

    /**
     * sdtf's pattern is sdf and stf joined by a space, so setStartDate and setEndDate can parse
     * the two text views back; "03/14/2021" + " " + "09:05 PM" parses as one Date.
     */
    private val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)
    private val stf = SimpleDateFormat("hh:mm a", Locale.US)
    private val sdtf = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US)

    /**
     * Both lateinit fields are set in onCreate, through getData and setupRecycler; touching them
     * earlier throws.
     */
    private lateinit var recyclerAdapter: RecyclerAdapter
    private lateinit var mTypesList: ArrayList<Export>
    private val exportPresenter = ExportPresenter()

    /**
     * The starting instance has no values; setupSwitchAnimator replaces it before the switch
     * listener can call start or reverse.
     */
    private var expandingRowAnimator = ValueAnimator()

    private lateinit var userSettings: UserSettings

    /**
     * runExport checks only for the exact text "HTML"; any other value takes the CSV path.
     */
    private var exportFormat = "HTML"

    /**
     * Copies each row's selected flag into a UserSettings field chosen by list position, so the
     * order from createEntryTypes must match this mapping; selecting row 3 sets exportBottle. Rows
     * past 15 are ignored, and a shorter list leaves the remaining fields unchanged.
     */
    private fun arrayToSettings() {
        for (index in mTypesList.indices) {
            when (index) {
                0 -> userSettings.exportAllEntries = mTypesList[index].selected
                1 -> userSettings.exportNursing = mTypesList[index].selected
                2 -> userSettings.exportPumping = mTypesList[index].selected
                3 -> userSettings.exportBottle = mTypesList[index].selected
                4 -> userSettings.exportDiaper = mTypesList[index].selected
                5 -> userSettings.exportSleeping = mTypesList[index].selected
                6 -> userSettings.exportSolids = mTypesList[index].selected
                7 -> userSettings.exportWeight = mTypesList[index].selected
                8 -> userSettings.exportHeight = mTypesList[index].selected
                9 -> userSettings.exportHeadSize = mTypesList[index].selected
                10 -> userSettings.exportDiary = mTypesList[index].selected
                11 -> userSettings.exportBathTime = mTypesList[index].selected
                12 -> userSettings.exportDrVisit = mTypesList[index].selected
                13 -> userSettings.exportMedication = mTypesList[index].selected
                14 -> userSettings.exportVaccination = mTypesList[index].selected
                15 -> userSettings.exportActivity = mTypesList[index].selected
            }
        }
    }

    /**
     * Must run before setupRecycler and setupSwitchListener, which read mTypesList and
     * userSettings; all-dates is forced on to match the switch, which starts checked.
     */
    private fun getData() {
        userSettings = UserSettings.instance
        userSettings.exportAllDateRange = true // default: true
        mTypesList = exportPresenter.createEntryTypes()
        exportFormatTextView.text = exportFormat
    }

    fun dialogOk(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Called from the background export thread, so the UI work is posted with runOnUiThread. Touch
     * input comes back only in onAnimationEnd, after the label has slid fully off screen.
     */
    fun hideLoadingScreen() {
        runOnUiThread {
            val display = windowManager.defaultDisplay
            val screenHeight = Point()
            display.getSize(screenHeight)
            // The label sits at translation 0 after showLoadingScreen, so adding the display
            // height moves it back below the screen.
            loadingTextView.animate().translationYBy(screenHeight.y.toFloat())
                .setInterpolator(DecelerateInterpolator()).setListener(
                    object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            loadingTextView.visibility = View.INVISIBLE
                            exportProgressBar.visibility = View.INVISIBLE
                            loadImageView.visibility = View.INVISIBLE
                        }

                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    }).start()
        }
    }

    /**
     * Runs on the background executor and hands the exporter the same userSettings object that the
     * UI changes.
     */
    private fun runExport() {
        if (exportFormat == "HTML") ExportHtml.export(
            this,
            userSettings
        ) else ExportCsv.export(
            this,
            userSettings
        )
    }

    /**
     * The text views are empty until the switch is first turned off or a picker is used, so
     * parsing can fail; the end date then falls back to the current time.
     */
    private fun setEndDate() {
        val dateString = toDateTextView.text.toString() + " " + toTimeTextView.text
        try {
            userSettings.exportEndDate = sdtf.parse(dateString)
        } catch (e: Exception) {
            Timber.e("Parsing Error: " + e.message)
            userSettings.exportEndDate = Date()
        }
        Timber.d("End Date set at " + userSettings.exportEndDate)
    }

    /**
     * On a parse failure the start falls back to the baby's birthday, the same default the switch
     * listener uses.
     */
    private fun setStartDate() {
        val dateString = fromDateTextView.text.toString() + " " + fromTimeTextView.text
        try {
            userSettings.exportStartDate = sdtf.parse(dateString)
        } catch (e: Exception) {
            Timber.e("Parsing Error: " + e.message)
            userSettings.exportStartDate = CurrentBaby.instance.birthday
        }
        Timber.d("Start Date set at " + userSettings.exportStartDate)
    }

    private fun setupBottomBar() {
        // Passing 0 for both animations turns off the activity transition; onCreate and onPause do
        // the same.
        overridePendingTransition(0, 0)
        // Any tab other than export finishes this screen before the new one starts. Choosing the
        // export tab returns true with no intent, so it does nothing.
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            if (item.itemId != R.id.nav_export) finish()
            var intent: Intent? = null
            when (item.itemId) {
                R.id.nav_home -> intent = Intent(this, MainActivity::class.java)
                R.id.nav_more -> intent = Intent(this, MoreActivity::class.java)
                R.id.nav_settings -> intent = Intent(this, SettingsActivity::class.java)
                R.id.nav_sync -> intent = Intent(this, SyncActivity::class.java)
            }
            if (intent != null) startActivity(intent)
            true
        }
        // Marks the export tab as current; the listener treats that id as a no-op.
        bottomNavigationView.selectedItemId = R.id.nav_export
    }

    private fun setupRecycler() {
        // The adapter holds the same list object as mTypesList, so changes made in
        // RecyclerHolder.onClick show up on the next bind.
        recyclerAdapter = RecyclerAdapter(mTypesList)
        recyclerView.layoutManager =
            LinearLayoutManager(this)
        recyclerView.adapter = recyclerAdapter
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
    }

    /**
     * The animated value runs from 0 to 1 and scales each row's height by its minimumHeight; with
     * a minimumHeight of 120 px, the value 0.5 gives a 60 px row. start expands the rows and
     * reverse collapses them.
     */
    private fun setupSwitchAnimator() {
        expandingRowAnimator = ValueAnimator.ofFloat(0f, 1f)
        expandingRowAnimator.addUpdateListener { valueAnimator ->
            // from date
            fromRelativeLayout.layoutParams.height = (fromRelativeLayout.minimumHeight *
                    (valueAnimator.animatedValue as Float)).toInt()
            fromRelativeLayout.requestLayout()
            // to date
            toRelativeLayout.layoutParams.height = (toRelativeLayout.minimumHeight *
                    (valueAnimator.animatedValue as Float)).toInt()
            toRelativeLayout.requestLayout()
        }
    }

    private fun setupSwitchListener() {
        // Starts checked, matching the exportAllDateRange = true set in getData.
        allDateRangeSwitchButton.isChecked = true
        // Turning the switch off resets the range to birthday through now and fills all four text
        // views, so later parses in setStartDate and setEndDate have valid text. Turning it on
        // only collapses the rows and leaves the stored dates as they were.
        allDateRangeSwitchButton.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                expandingRowAnimator.reverse()
                userSettings.exportAllDateRange = true
            } else {
                expandingRowAnimator.start()
                userSettings.exportAllDateRange = false
                userSettings.exportStartDate = CurrentBaby.instance.birthday
                userSettings.exportEndDate = Date()
                fromDateTextView.text = sdf.format(CurrentBaby.instance.birthday)
                fromTimeTextView.text = stf.format(CurrentBaby.instance.birthday)
                toDateTextView.text = sdf.format(Date())
                toTimeTextView.text = stf.format(Date())
                fromRelativeLayout.visibility = View.VISIBLE
                toRelativeLayout.visibility = View.VISIBLE
            }
        }
    }

    private fun setupToolbar() {
        toolbarTitleTextView.text = CurrentBaby.instance.name
        toolbarCancelTextView.visibility = View.INVISIBLE
        toolbarCancelButton.visibility = View.INVISIBLE
        toolbarDoneTextView.text = getString(R.string.export_toolbar).capitalize()
    }

    /**
     * FLAG_NOT_TOUCHABLE blocks input for the whole export; hideLoadingScreen clears it. The label
     * is placed one display height below the screen and animated up to 0, while loadImageView
     * shows the bitmap returned by BlurBuilder.blur.
     */
    private fun showLoadingScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        loadingTextView.visibility = View.VISIBLE
        exportProgressBar.visibility = View.VISIBLE
        loadImageView.visibility = View.VISIBLE
        val display = windowManager.defaultDisplay
        val screenHeight = Point()
        display.getSize(screenHeight)
        loadingTextView.translationY = screenHeight.y.toFloat()
        loadingTextView.visibility = View.VISIBLE
        loadImageView.setImageBitmap(
            BlurBuilder.blur(
                this,
                -1f
            )
        )

        // run export
        loadingTextView.animate().translationY(0f)
            .setInterpolator(DecelerateInterpolator()).setListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        // The export starts only after the slide-in finishes, on a background
                        // executor, so the UI thread stays free; the screen hides once it is done.
                        DefaultExecutorSupplier.getInstance()
                            .forBackgroundTasks()
                            .execute { runExport(); hideLoadingScreen() }
                    }

                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                }).start()
    }

    /**
     * The overlay and export start only if at least one row is selected; otherwise a dialog asks
     * for a selection and nothing runs.
     */
    private fun validate() {
        var selection = false
        for (index in mTypesList.indices) {
            if (mTypesList[index].selected) selection = true
        }
        when {
            selection -> showLoadingScreen()
            else -> dialogOk("Please select at least one entry type.")
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so that views inflated for this activity pass through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * The order matters: getData must come before setupRecycler and setupSwitchListener, and
     * setupSwitchAnimator must run before the switch can fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export)
        Timber.d("*** Export Activity ***")
        setupBottomBar()
        getData()
        setupRecycler()
        setupSwitchAnimator()
        setupSwitchListener()
        setupToolbar()
        overridePendingTransition(0, 0)
    }

    /**
     * Has the View-parameter signature used by XML onClick handlers; it takes the same validate
     * path as onExportClick.
     */
    fun onDoneClick(view: View) {
        validate()
    }

    fun onExportClick(view: View) {
        validate()
    }

    /**
     * Picker index 0 means HTML and 1 means CSV. The picker starts from the current label, and
     * only OK updates both the label and exportFormat, so Cancel leaves them unchanged.
     */
    fun onFormatClick(view: View) {
        val inflater = layoutInflater
        val numberPickerView =
            inflater.inflate(R.layout.dialog_single_number_picker, null)
        val picker = numberPickerView.findViewById<View>(R.id.numberPicker) as NumberPicker
        val choices = arrayOf("HTML", "CSV")
        picker.displayedValues = choices
        picker.maxValue = choices.size - 1
        picker.value = if (exportFormatTextView.text.toString() == "CSV") 1 else 0
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
            .setView(numberPickerView)
            .setTitle("Export Format")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                exportFormatTextView.text = choices[picker.value]
                exportFormat = choices[picker.value]
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    fun onFromDateClick(view: View) {
        // Seeding the calendar with the birthday opens the picker on that day; the minDate below
        // then blocks earlier days.
        val calendar = Calendar.getInstance()
        calendar.time = CurrentBaby.instance.birthday
        val dialog = DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth ->
            calendar[year, monthOfYear] = dayOfMonth
            fromDateTextView.text = sdf.format(calendar.time)
            // setStartDate joins this date text with the time already in fromTimeTextView.
            setStartDate()
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE])
        dialog.datePicker.minDate = calendar.timeInMillis
        dialog.datePicker.maxDate
        dialog.show()
    }

    fun onFromTimeClick(view: View) {
        val calendar = Calendar.getInstance()
        calendar.time = CurrentBaby.instance.birthday
        // Only the hour and minute change; the text gets the time part, and setStartDate combines
        // it with fromDateTextView.
        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
            fromTimeTextView.text = stf.format(calendar.time)
            setStartDate()
        }
        // The last argument, false, opens the picker in 12-hour mode.
        TimePickerDialog(
            this,
            timeSetListener,
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            false
        ).show()
    }

    override fun onPause() {
        overridePendingTransition(0, 0)
        super.onPause()
    }

    override fun onResume() {
        // Marks the export tab again when the screen resumes, so the bottom bar matches the
        // visible screen.
        bottomNavigationView.selectedItemId = R.id.nav_export
        super.onResume()
    }

    fun onToDateClick(view: View) {
        // The calendar starts at the current moment, and maxDate below blocks days after today.
        val calendar = Calendar.getInstance()
        val dialog = DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth ->
            calendar[year, monthOfYear] = dayOfMonth
            toDateTextView.text = sdf.format(calendar.time)
            setEndDate()
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE])
        dialog.datePicker.minDate
        dialog.datePicker.maxDate = calendar.timeInMillis
        dialog.show()
    }

    /**
     * The picker opens in 24-hour mode, but stf still writes the text as hh:mm a, so setEndDate
     * can parse it with sdtf.
     */
    fun onToTimeClick(view: View) {
        val calendar = Calendar.getInstance()
        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
            toTimeTextView.text = stf.format(calendar.time)
            setEndDate()
        }
        TimePickerDialog(
            this,
            timeSetListener,
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            true
        ).show()
    }

    private inner class RecyclerAdapter(var itemList: ArrayList<Export>) :
        RecyclerView.Adapter<RecyclerHolder>() {
        override fun getItemCount(): Int {
            return itemList.size
        }

        override fun onBindViewHolder(recyclerHolder: RecyclerHolder, position: Int) {
            recyclerHolder.entryTextView.text = itemList[position].module
            // Views are recycled, so the check image is cleared first; otherwise a reused row
            // could keep a tick from an earlier item.
            recyclerHolder.checkImageView.setImageResource(0)
            if (itemList[position].selected) recyclerHolder.checkImageView.setImageResource(R.drawable.ic_check_blue_48dp)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.recycler_export, parent, false)
            return RecyclerHolder(view)
        }
    }

    /**
     * Each row is clickable as a whole, and clicks change the shared mTypesList.
     */
    private inner class RecyclerHolder internal constructor(holder: View) :
        RecyclerView.ViewHolder(holder), View.OnClickListener {
        val entryTextView: TextView = holder.findViewById(R.id.entryTextView)
        val checkImageView: ImageView = holder.findViewById(R.id.checkImageView)

        init {
            holder.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val pos = adapterPosition
            // adapterPosition is -1 when the holder is not bound to a row, and such clicks are
            // ignored.
            if (pos > -1) {
                // The old state is read before any flags are cleared, so the tapped row toggles
                // from its previous value.
                val isSelected = mTypesList[pos].selected
                // Row 0 and the other rows exclude each other. If rows 2 and 5 are selected,
                // tapping row 0 clears them and selects row 0; tapping row 3 then clears row 0 and
                // selects row 3.
                if (pos == 0) {
                    for (index in 1 until mTypesList.size) {
                        mTypesList[index].selected = false
                    }
                } else {
                    mTypesList[0].selected = false
                }
                mTypesList[pos].selected = !isSelected
                // Settings are updated on every tap, so userSettings always matches the checkmarks
                // before export.
                arrayToSettings()
                recyclerAdapter.itemList = mTypesList
                // Rebinds every row, because a single tap can change the flags of many rows.
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }
}
