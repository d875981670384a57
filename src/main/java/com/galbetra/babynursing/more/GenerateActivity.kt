/*
 * Generates months of sample baby-tracking records for the current baby and saves them, while
 * showing progress bars and a looping flying-icon animation. A tap on the generate button sets
 * trackingType and calls createData. On a background executor, createData runs createEntries,
 * which walks the shared calendar cal hour by hour and fills the shared generalTrackings list. It
 * then runs saveAllTrackings, which stamps location keys and notes on the queued records and saves
 * each with ModelMgr, then indexes the database and closes the activity. Progress text and bars
 * change only through runOnUiThread posts from the worker, and the month buttons pick how many
 * 28-day blocks are generated.
 */
package com.galbetra.babynursing.more

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galbetra.babynursing.R
import com.galbetra.babynursing.activity.ActivityCouchMgr
import com.galbetra.babynursing.bath.BathCouchMgr
import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.diaper.DiaperCouchMgr
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.sleeping.SleepingCouchMgr
import com.galbetra.babynursing.solids.SolidsCouchMgr
import com.galbetra.babynursing.sync.SyncCouchMgr
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.SoiledType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.utils.DateUtility
import kotlinx.android.synthetic.main.activity_generate.*
import timber.log.Timber
import java.io.InputStream
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.Scanner

class GenerateActivity : AppCompatActivity() {

  /**
   * Days generated per month block; a month here is always 28 days, whatever the calendar month's
   * length.
   */
  private val MAX_DAYS = 28
  /**
   * Hourly slots per generated day; under TrackingTypeUnknown each slot queues ten records, so
   * three months give 3 × 28 × 10 × 10 = 8400 records unless generation stops on reaching today.
   */
  private val MAX_DAILY_ENTRIES = 10
  private val handlerThread = HandlerThread("data_thread", 5)
  /**
   * Shared cursor that createEntries moves forward; every generated record takes its start time
   * from it.
   */
  var cal = Calendar.getInstance()
  /**
   * Filled by createEntries and drained by saveAllTrackings, both on the same background task; the
   * UI thread only reads its size.
   */
  private val generalTrackings = ArrayList<GeneralTracking>()
  var months = 3
    set(value) {
      // Stores the value as assigned, so the one-month button stores 1 and the six-month button
      // stores 6. The initializer value 3 bypasses the setter, so the default stays 3.
      field = value
    }
  /**
   * Built once when the activity is constructed, so every record uses the baby that CurrentBaby
   * held at that moment.
   */
  var mBaby: Baby = Baby(CurrentBaby.getInstance().id, CurrentBaby.getInstance().name, CurrentBaby.getInstance().birthday)
  private val handler: Handler

  /**
   * The thread must be started before its looper is read, which is why start() comes first.
   */
  init {
    handlerThread.start()
    handler = Handler(handlerThread.looper)
  }

  var listOfBabyIcons = ArrayList<ImageView>(10)
  /**
   * Counts runs of the animation loop; startAnim uses it to decide when to add another icon.
   */
  var babyIconCounter = 0
  /**
   * With the preference stored as true, or missing, which defaults to true, every "on" substring
   * in the button label becomes "off".
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_generate)
    val sharedPref = SharedPreferencesMgr.getPreferences(this)
    val flyingBabies = sharedPref.getBoolean("flyingBaby", true)
    if (flyingBabies) {
      flyingBabyButton.text = flyingBabyButton.text.replace("on".toRegex(), "off")
    }
  }

  /**
   * Reads the stored flag, stores its negation and rewrites the label by swapping "on" and "off"
   * substrings.
   */
  fun onFlyingBabyTapped(v: View) {
    val sharedPref = SharedPreferencesMgr.getPreferences(this)
    val flyingBabies = sharedPref.getBoolean("flyingBaby", true)
    SharedPreferencesMgr.addToSharedPreferences(this, "flyingBaby", !flyingBabies)
    if (!flyingBabies) flyingBabyButton.text = flyingBabyButton.text.replace("off".toRegex(), "on")
    else flyingBabyButton.text = flyingBabyButton.text.replace("on".toRegex(), "off")
  }

  /**
   * TrackingTypeUnknown makes createEntries queue every record kind in each slot. createData only
   * queues the background work, so "Generating..." posted later by createEntries replaces this
   * status text.
   */
  fun onGenerateAllTapped(v: View) {
    statusTextView.text = "Generating All Records..."
    trackingType = TrackingType.TrackingTypeUnknown
    createData(months)
    statusTextView.text = "Done !!!!"
  }

  /**
   * All four buttons are first reset to red so that only the tapped one ends up green.
   */
  fun onMonthTapped(v: View) {
    val red = ContextCompat.getColor(this, android.R.color.holo_red_dark)
    val green = ContextCompat.getColor(this, android.R.color.holo_green_dark)
    oneMonthButton.setTextColor(red)
    threeMonthButton.setTextColor(red)
    sixMonthButton.setTextColor(red)
    customButton.setTextColor(red)
    when (v.id) {
      R.id.oneMonthButton -> { oneMonthButton.setTextColor(green); months = 1 }
      R.id.threeMonthButton -> { threeMonthButton.setTextColor(green); months = 3 }
      R.id.sixMonthButton -> { sixMonthButton.setTextColor(green); months = 6 }
      // Returns without touching months, so the last chosen value, or the default 3, stays in
      // effect.
      R.id.customButton -> { customButton.setTextColor(green); Toast.makeText(this, "JUST KIDDING HAHAH", Toast.LENGTH_SHORT).show(); return }
    }
  }

  /**
   * Lines from the asset are joined with no separator, so a line break counts as a split point
   * only if the line ends with a comma. If the asset cannot be read, the empty string splits into
   * a single empty item, so the list is never empty.
   */
  private fun buildSolidsArray(mCtx: Context): List<String> {
    var solidsString = ""
    try {
      val inputStream: InputStream = mCtx.getAssets().open("Solids-en_US.txt")
      val s = Scanner(inputStream)
      while (s.hasNext()) {
        solidsString += s.nextLine()
      }
      inputStream.close()
      s.close()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    val paragraph = solidsString.split(",")
    return paragraph
  }

  /**
   * Appends max + 1 items, each followed by a comma; the index mixes the loop counter with the
   * text built so far. Example with five items where item 0 is "apple": i = 0 picks index 0 and
   * the text becomes "apple," (length 6), then i = 1 picks (1 + 6) % 5 = 2.
   */
  private fun buildSolidDescription(max: Int, solidsArray: List<String>): String {
    val sb = StringBuilder(max * 4)
    for (i in 0..max) {
      sb.append(solidsArray[Math.abs((i * i + sb.length) %
          (solidsArray.size))] + ",")
    }
    return sb.toString()
  }

  /**
   * Queued directly with a start time only; unlike most helpers it gets no end time or duration.
   */
  private fun insertDiary(entryTime: Date) {
    val diary = Diary(mBaby.id)
    diary.diary = "Dairy Entry #" + Random().nextInt()
    diary.startTime = entryTime
    diary.notes = ("Diary Notes")
    diary.locationKey = -1
    generalTrackings.add(diary)
  }

  /**
   * Reads the baby id from CurrentBaby at call time instead of mBaby.
   */
  private fun insertMeasureRecord(entryTime: Date) {
    val babySize = BabySize(CurrentBaby.getInstance().id)
    babySize.startTime = entryTime
    babySize.sizeType = 2
    babySize.locationKey = -1
    val measureType = Random().nextInt(3) + 1 // measureType must be 1,2, or 3 only
    val int1 = Random().nextInt(9) + 1
    val int2 = Random().nextInt(9) + 1
    // Only the branch whose MeasureType ordinal equals the random 1–3 value fills its fields, with
    // int1 and int2 each from 1 to 9 (logged as, say, 7.3). If no ordinal matches, only the start
    // time, size type and location key are set.
    if (measureType == MeasureType.Weight.ordinal) {
      babySize.weightType = UserSettings.getInstance().weightMetric
      babySize.weight1 = (int1)
      babySize.weight2 = (int2)
      babySize.notes = ("Weight Notes")
    } else if (measureType == MeasureType.Height.ordinal) {
      babySize.heightType = UserSettings.getInstance().heightMetric
      babySize.height1 = (int1)
      babySize.height2 = (int2)
      babySize.notes = ("Height Notes")
    } else if (measureType == MeasureType.HeadSize.ordinal) {
      babySize.headSizeType = UserSettings.getInstance().headsizeMetric
      babySize.headSize1 = (int1)
      babySize.headSize2 = (int2)
      babySize.notes = ("Head Size Notes")
    }
    Timber.d("Added BabySize w MeasureType=" + measureType + " Size=" + int1 + "." + int2)
    generalTrackings.add(babySize)

  }

  /**
   * The object returned by NursingCouchMgr.insertNursing is edited and queued; the edits are
   * passed to ModelMgr.save later in saveAllTrackings. The other manager-backed helpers follow the
   * same pattern.
   */
  private fun insertNursing(entryTime: Date) {
    val nursing = Nursing(mBaby.id)
    val savedNursing = NursingCouchMgr.insertNursing(nursing)
    savedNursing.liveNursing = false
    insertGeneralTracking(entryTime, savedNursing)
  }

  /**
   * Each side is 2.0 oz, matching the 4 oz total.
   */
  private fun insertPumping(entryTime: Date) {
    val pumping = Pumping(mBaby.id)
    val savedPumping = PumpingCouchMgr.insertPumping(pumping)
    savedPumping.rightAmountType = VolumeType.Oz.typeName
    savedPumping.leftAmountType = VolumeType.Oz.typeName
    savedPumping.livePumping = (false)
    savedPumping.leftAmount1 = (2)
    savedPumping.leftAmount2 = (0)
    savedPumping.rightAmount1 = (2)
    savedPumping.rightAmount2 = (0)
    savedPumping.amountFedInOz = (4F)
    insertGeneralTracking(entryTime, savedPumping)
  }

  /**
   * Starts at 4.0 oz and ends at 0.0 oz, so all 4 oz count as fed.
   */
  private fun insertBottle(entryTime: Date) {
    val bottle = Bottle(mBaby.id)
    val savedBottle = BottleCouchMgr.insertBottle(bottle)
    savedBottle.startWeightType = VolumeType.Oz.typeName
    savedBottle.endWeightType = VolumeType.Oz.typeName
    savedBottle.startWeight1 = 4
    savedBottle.startWeight2 = 0
    savedBottle.endWeight1 = 0
    savedBottle.endWeight2 = 0
    savedBottle.amountFedInOz = 4f
    savedBottle.bottleType = "Formula"
    insertGeneralTracking(entryTime, savedBottle)
  }

  /**
   * The type comes from rand.nextInt(4), giving 0–3; any other value falls back to Dry. The enum's
   * toString() text is stored.
   */
  private fun insertDiaper(entryTime: Date, type: Int) {
    val diaper = Diaper(mBaby.id)
    val savedDiaper = DiaperCouchMgr.insertDiaper(diaper)
    var soiledType: SoiledType
    when (type) {
      0 -> soiledType = SoiledType.Dry
      1 -> soiledType = SoiledType.WetBowel
      2 -> soiledType = SoiledType.Wet
      3 -> soiledType = SoiledType.BowelMovement
      else -> soiledType = SoiledType.Dry
    }

    savedDiaper.soiledType = soiledType.toString()
    insertGeneralTracking(entryTime, savedDiaper)
  }

  private fun insertBath(entryTime: Date) {
    val bath = BathTime(mBaby.id)
    val savedBath = BathCouchMgr.insertBath(bath)
    insertGeneralTracking(entryTime, savedBath)
  }

  private fun insertSleeping(entryTime: Date) {
    val sleeping = Sleeping(mBaby.id)
    val savedSleeping = SleepingCouchMgr.insertSleeping(sleeping)
    insertGeneralTracking(entryTime, savedSleeping)
  }


  private fun insertActivity(entryTime: Date, type: Int) {
    val activity = Activity(mBaby.id)
    val savedActivity = ActivityCouchMgr.insertActivity(activity)

    // Used for type 0 and for any value outside 1–3.
    var actType = "Tummy Time"
    Timber.d("actType: " + type)
    when (type) {
      1 -> actType = "Play Time"
      2 -> actType = "Story Time"
      3 -> actType = "TV Time"
    }

    savedActivity.activityType = actType
    insertGeneralTracking(entryTime, savedActivity)
  }

  /**
   * The type sets both the meal name and the description length: type 2 gives "Lunch" with three
   * items from buildSolidDescription.
   */
  private fun insertSolids(entryTime: Date, type: Int, solidsArray: List<String>) {

    val newSolids = Solids(mBaby.id)
    val savedSolid = SolidsCouchMgr.insertSolids(newSolids)
    savedSolid.solidDescription = buildSolidDescription(type, solidsArray)
    var mealType = "Breakfast"
    when (type) {
      1 -> mealType = "Brunch"
      2 -> mealType = "Lunch"
      3 -> mealType = "Snack"
      4 -> mealType = "Dinner"
      5 -> mealType = "Supper"
    }

    savedSolid.mealType = mealType
    insertGeneralTracking(entryTime, savedSolid)
  }

  /**
   * Null records are skipped. Each queued record spans 20 minutes from its start, and duration
   * 1200 is the same 20 minutes in seconds.
   */
  private fun insertGeneralTracking(entryTime: Date, generalTracking: GeneralTracking?) {
    generalTracking?.let {
      it.startTime = entryTime
      it.endTime = DateUtility.addUnitToDate(entryTime, Calendar.MINUTE, 20)
      it.duration = 1200
      generalTrackings.add(it)
    }
  }


  private fun createEntries(months: Int) {
    runOnUiThread { statusTextView.text = "Generating..." }
    // maxDays drives the progress text and the 90% threshold; maxCount is only logged.
    val maxDays = MAX_DAYS * months
    var dayCount = 0f
    val maxCount = MAX_DAYS * months.toFloat()
    val rand = Random()

    // first set the cal to today
    cal.time = Date()
    // Set the cal hour to 4am
    cal.set(Calendar.HOUR_OF_DAY, 4)
    // Calendar is lenient by default, so day 0 rolls back to the last day of the previous month.
    cal.set(Calendar.DAY_OF_MONTH, 0)
    // now subtract the number of months from the time
    cal.time = (DateUtility.addMonthsToDate(cal.time, -months))

    val solidsArray = buildSolidsArray(this)

    startAnim()
    for (i in 0 until months) {
      for (d in 0 until MAX_DAYS) {
        runOnUiThread {
          // dayCount is changed inside the posted block, so it counts UI updates as they run. With
          // three months maxDays is 84, and the bar appears on the 77th update, whose old value 76
          // first exceeds 75.6. dayCount is a Float, so the text reads like "77.0/84".
          if (dayCount++ > maxDays * 0.9) firstLoadingBar.visibility = View.VISIBLE
          progressText.text = "Creating entries ${dayCount}/${maxDays}"
        }
        // The ten slots per day step one hour each from the day's 4 a.m. start.
        for (e in 0 until MAX_DAILY_ENTRIES) {
          when (trackingType) {
            TrackingType.TrackingTypeBottle -> insertBottle(cal.time)
            TrackingType.TrackingTypeBath -> insertBath(cal.time)
            TrackingType.TrackingTypeDiary -> insertDiary(cal.time)
            TrackingType.TrackingTypeNursing -> insertNursing(cal.time)
            TrackingType.TrackingTypePumping -> insertPumping(cal.time)
            TrackingType.TrackingTypeSleeping -> insertSleeping(cal.time)
            TrackingType.TrackingTypeSolids -> insertSolids(cal.time, rand.nextInt(6), solidsArray)
            TrackingType.TrackingTypeSize -> insertMeasureRecord(cal.time)
            TrackingType.TrackingTypeDiaper -> insertDiaper(cal.time, rand.nextInt(4))
            TrackingType.TrackingTypeActivity -> insertActivity(cal.time, rand.nextInt(4))
            // Queues all ten record kinds at the same time.
            TrackingType.TrackingTypeUnknown -> {
              insertDiary(cal.time)
              insertMeasureRecord(cal.time)
              insertNursing(cal.time)
              insertPumping(cal.time)
              insertBottle(cal.time)
              insertBath(cal.time)
              insertSleeping(cal.time)
              insertActivity(cal.time, rand.nextInt(4))
              insertSolids(cal.time, rand.nextInt(6), solidsArray)
              insertDiaper(cal.time, rand.nextInt(4))
            }
            else -> {}
          }
          cal.add(Calendar.HOUR_OF_DAY, 1)
          // The minute follows hour % 3: 0 gives :00, 1 gives :20, 2 gives :40. The first day's
          // slots start at 4 with the current minute, then run 5:40, 6:00, 7:20 and so on to
          // 13:20. The clock then reads 14:40, so each following day starts at 4:40.
          cal.set(Calendar.MINUTE, (cal.get(Calendar.HOUR_OF_DAY) % 3) * 20)
        }
        Timber.d("daycount: $dayCount maxcount: $maxCount")
        cal.add(Calendar.DATE, 1)
        cal.set(Calendar.HOUR_OF_DAY, 4)
        // The return only leaves createEntries; createData still saves whatever was queued.
        if (cal.time.after(Date())) return // we made it all the way to today
      }
      // Moves to the next block and resets to 4:00 on day 0, which rolls to the last day of the
      // month before the one reached.
      cal.add(Calendar.MONTH, 1)
      cal.set(Calendar.HOUR_OF_DAY, 4)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.DAY_OF_MONTH, 0)
    }

  }

  /**
   * The steps run in order on one background task: saving must follow generation because it
   * iterates the list that generation fills, and finish() runs only after saving and indexing.
   */
  fun createData(months: Int) {
    val backgroundExecutor = DefaultExecutorSupplier.getInstance().forBackgroundTasks()
    backgroundExecutor.execute {
      createEntries(months)

      // Saving and indexing run on this background task; only the toast and finish() are posted to
      // the UI thread.
      saveAllTrackings()
      SyncCouchMgr.indexDatabase()
      runOnUiThread {
        Toast.makeText(this, "DONE MAKING RECORDS", Toast.LENGTH_LONG).show()
        finish()
      }
    }
  }

  /**
   * The first leg sweeps floatingIcon from the top-left corner one full screen diagonally over 1.5
   * s, then hands control to listener, which loops until endAnim cancels it.
   */
  private fun startAnim() {
    runOnUiThread {
      floatingIcon.visibility = View.VISIBLE

      val rand = Random()
      // Get the size of the device
      val maxWidth = resources.displayMetrics.widthPixels
      val maxHeight = resources.displayMetrics.heightPixels
      // Inside run and its lambda, this is the Runnable itself, so withEndAction(this) restarts
      // the loop each time any animation driven by it ends.
      val listener = object : Runnable {
        override fun run() {
          runOnUiThread {
            Timber.d("endAction called")
            // get a random y and place floatingIcon off screen
            val randomY = rand.nextInt(maxHeight).toFloat()
            floatingIcon.translationX = -50f
            floatingIcon.translationY = randomY
            // The icon restarts just off the left edge, crosses the full width, moves one screen
            // height toward the opposite half and turns three full turns (1080°) in 1.25 s.
            floatingIcon.animate()
                .translationXBy(maxWidth.toFloat())
                .translationYBy(if (randomY < maxHeight / 2) maxHeight.toFloat() else -maxHeight.toFloat())
                .rotationBy(1080f)
                .withEndAction(this)
                .setDuration(1250)
                .start()

            // The old counter value is tested, so icons are added when it reads 0, 5, …, 95, which
            // gives at most 20 extra icons. Every run from any icon advances it.
            if (babyIconCounter++ % 5 == 0 && babyIconCounter < 100) {
              val flyingBaby = ImageView(this@GenerateActivity)            //this refers to the activity
              flyingBaby.setImageDrawable(getDrawable(R.mipmap.ic_launcher_foreground))
              generateRelativeLayout.addView(flyingBaby)
              listOfBabyIcons.add(flyingBaby)

              for (item: View in listOfBabyIcons) {
                val y = rand.nextInt(maxHeight).toFloat()
                item.translationX = -50f
                item.translationY = y
                // Clearing the sign bit keeps the value non-negative, so durations fall between
                // 1000 and 2499 ms.
                item.animate()
                    .translationXBy(maxWidth.toFloat())
                    .translationYBy(if (y < maxHeight / 2) maxHeight.toFloat() else -maxHeight.toFloat())
                    .rotationBy(1080f)
                    .withEndAction(this)
                    .setDuration(((rand.nextInt() and 0x7fffffff) % 1500 + 1000).toLong())
                    .start()
              }
            }
          }
        }
      }
      floatingIcon.animate()
          .translationX(0f)
          .translationXBy(maxWidth.toFloat())
          .translationY(0f)
          .translationYBy(maxHeight.toFloat())
          .setDuration(1500)
          .withEndAction(listener)
          .start()

    }
  }

  private var runnable: Runnable? = null
  /**
   * Cancelling stops the loop because ViewPropertyAnimator does not run an end action when its
   * animation is cancelled; the icons stay where they stopped.
   */
  private fun endAnim() {
    runOnUiThread {
      floatingIcon.animate().cancel()
      for (item: View in listOfBabyIcons) {
        item.animate().cancel()
      }
    }
  }

  /**
   * Must be assigned before createEntries reads it, or Kotlin throws
   * UninitializedPropertyAccessException; onGenerateAllTapped assigns it.
   */
  lateinit var trackingType: TrackingType
  fun saveAllTrackings() {
    // Bars two to four appear once the saved position passes 25%, 50% and 75% of the list; with
    // 8400 records the second bar appears after position 2100.
    val fourthQuarterProgress = generalTrackings.size.toFloat() * .25
    val halfProgress = generalTrackings.size.toFloat() * .5
    val threeQuarterProgress = generalTrackings.size.toFloat() * .75
    var position = 0
    var nextAt = 1
    var nextAt2 = 2
    var nextAt3 = 3
    var nextAt4 = 4
    var nextNotes = 0
    for (gt: GeneralTracking in generalTrackings) {

      // The four counters start at 1–4 and each steps by 4, so a position p ≥ 1 gets locationKey
      // ((p − 1) % 4) + 1. For example, p = 6 gets 2, and position 0 keeps its own key.
      if (nextAt == position) {
        nextAt += 4
        gt.locationKey = (1)
      }

      if (nextAt2 == position) {
        nextAt2 += 4
        gt.locationKey = (2)
      }

      if (nextAt3 == position) {
        nextAt3 += 4
        gt.locationKey = (3)
      }

      if (nextAt4 == position) {
        nextAt4 += 4
        gt.locationKey = (4)
      }

      // Even positions, starting at 0, have their notes replaced by the long text; odd positions
      // keep the notes set by their helper.
      if (position == nextNotes) {
        nextNotes += 2
        gt.notes="Some very long notes that are to be noted for the sake of noting stuff we have the notes feature to take note of things that important to take note of."

      }

      // the UI update shows the position at the time it was posted
      val savedPosition = position
      runOnUiThread {
        if (savedPosition > fourthQuarterProgress) secondLoadingBar.visibility = View.VISIBLE
        if (savedPosition > halfProgress) thirdLoadingBar.visibility = View.VISIBLE
        if (savedPosition > threeQuarterProgress) fourthLoadingBar.visibility = View.VISIBLE
        progressText.text = "Saving Entries ${savedPosition}/${generalTrackings.size}"
      }
      // Each record is saved one at a time on this background thread, after its progress update
      // has been posted.
      ModelMgr.save(gt)
      position++
    }
    // The fifth bar marks the end of saving, and the animation is stopped here rather than in
    // createData.
    runOnUiThread {
      fifthLoadingBar.visibility = View.VISIBLE
      endAnim()

    }
  }


}
