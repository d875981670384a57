/*
 * Runs the sync screen: sign up, log in, email verification, password reset and the syncing
 * status, with a FrameLayout that shows one cached content view per SyncViewState. Taps and
 * FirebaseMgr auth callbacks change presenter.syncState, and refreshView cross-fades from the view
 * of presenter.prevSyncState to the view of the new state. Long steps run under a sliding "load
 * view" that blocks touches; its runnable runs on a new thread, and the UI parts post back through
 * runOnUiThread. After a verified login, sync() either replicates once and finishes in
 * onSyncCompleted, which indexes local data, or starts continuous CouchLiteMgr replication
 * straight away.
 */
package com.galbetra.babynursing.sync

import android.animation.Animator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.export.ExportActivity
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.FirebaseMgr
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.more.MoreActivity
import com.galbetra.babynursing.pickers.AgeRangePickerDialog
import com.galbetra.babynursing.settings.SettingsActivity
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.utils.BlurBuilder

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import timber.log.Timber

class SyncActivity : AppCompatActivity(),
	SyncPresenter.SyncActivityListener,
	FirebaseMgr.AuthenticationListener,
	AgeRangePickerDialog.AgeListener,
	CouchLiteMgr.NonContinuousSyncListener {

	/**
	 * Read from the "fromSetup" intent extra in setup(). It selects the slide transitions, the
	 * optimize path after the first sync, and whether leaving this screen opens MainActivity.
	 */
	private var isFromSetup = false
	/**
	 * Built on the first gear tap and reused on every later tap.
	 */
	private var mGearPopupWindow: ListPopupWindow? = null
	/**
	 * Holds at most one inflated view per state. The capacity of 5 matches the five enum values.
	 */
	private var viewCache = HashMap<SyncViewState, View>(5)
	private lateinit var mInvalidEmailAlertDialog: AlertDialog
	private lateinit var mInvalidPasswordAlertDialog: AlertDialog
	private lateinit var mPasswordMismatchhDialogAndBuilder: AlertDialog.Builder
	private lateinit var mMissingEmailDialog: AlertDialog
	private lateinit var mIncorrectPasswordLengthDialog: AlertDialog
	private lateinit var mMissingAgeDialog: AlertDialog
	private lateinit var mMissingZipDialog: AlertDialog
	private lateinit var mMissingNameDialog: AlertDialog
	private var deleteCounter = 0
	/**
	 * Loaded from preferences in setup(). When false, the next sync first rewrites every entry and
	 * replicates once; when true, it goes straight to continuous replication.
	 */
	private var hasUpdatedEntries = false
	/**
	 * Created while the activity is being constructed and handed this activity as its listener, so
	 * auth and reset results come back through the overrides below.
	 */
	var presenter: SyncPresenter = SyncPresenter(this)

	/**
	 * The popup is anchored to the Space marker and is 800 px wide. Picking an item runs its
	 * action and then dismisses the popup.
	 */
	private val onWhiteGearTapped: View.OnClickListener = View.OnClickListener {
			if (mGearPopupWindow == null) {
				val values = arrayOf("Change Password", "Stop Syncing")
				val popupAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, values)
				val window = ListPopupWindow(this)
				window.setDropDownGravity(Gravity.BOTTOM)
				window.setWidth(800)
				window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
				window.setModal(true)
				window.anchorView = findViewById<Space>(R.id.dropDownMarkerSync)
				window.setAdapter(popupAdapter)
				window.setOnItemClickListener { _, _, i, _ ->
					val activity = this
					when (values[i]) {
						"Change Password" -> {
							// With no known email there is no address to send a reset to, so only
							// an error toast is shown.
							val userEmail = presenter.currentUserEmail
							if (userEmail == null) {
								Toast.makeText(
									activity,
									"Error has occurred, please logout and use the forgot password option.",
									Toast.LENGTH_SHORT
								).show()
							} else {
								presenter.resetPassword(userEmail, activity)
							}
						}
						
						"Stop Syncing" -> {
							// The positive button goes through the same teardown as logoutTapped:
							// sign out, clear the sync flag, return to Login and stop replication.
							val builder = AlertDialog.Builder(activity).apply {
								setMessage(getString(R.string.sync_stop))
								setNegativeButton("Cancel") { dialogInterface, _ ->
									dialogInterface.dismiss()
								}
								setPositiveButton("Log out") { dialogInterface, _ ->
									presenter.logout(activity)
									presenter.setSyncStatusPreferences(activity, false)
									presenter.syncState = SyncViewState.Login
									CouchLiteMgr.getInstance(StartApp.context).stopReplication()
									dialogInterface.dismiss()
								}
							}
							builder.show()
						}
					}
					window.dismiss()
				}
				mGearPopupWindow = window
			}
			mGearPopupWindow?.show()
		}
	
	/**
	 * Inflates the layout for the state with attachToRoot false and caches it; the caller attaches
	 * it. Later calls return the same instance, so any text already entered in a state's fields
	 * survives switching away and back.
	 */
	private fun getSyncView(syncViewState: SyncViewState): View {
		if (viewCache[syncViewState] == null) {
			val frameLayout = findViewById<FrameLayout>(R.id.syncFrameLayout)
			val id = when (syncViewState) {
				SyncViewState.Login -> R.layout.content_sync_login
				SyncViewState.SignUp -> R.layout.content_sync_sign_up
				SyncViewState.ForgotPassword -> R.layout.content_sync_forgot_password
				SyncViewState.Verify -> R.layout.content_sync_verify
				SyncViewState.Synced -> R.layout.content_synced
			}
			return layoutInflater.inflate(id, frameLayout, false).apply {
				viewCache[syncViewState] = this
			}
		} else {
			return viewCache[syncViewState]!!
		}
	}
	
	private fun hideSyncLoadView() {
		hideSyncLoadView(null)
	}
	
	/**
	 * Slides the load text down by the screen height, which reverses the slide in
	 * showSyncLoadView. Only when the animation ends does it hide the overlay, restore touch input
	 * and run the runnable on the UI thread. If the activity is stopped or finishing, nothing
	 * runs, including the runnable.
	 */
	override fun hideSyncLoadView(runnable: Runnable?) {
		runOnUiThread {
			if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing) {
				val display = windowManager.defaultDisplay
				val size = Point()
				display.getSize(size)
				findViewById<TextView>(R.id.syncLoadTextView).animate()
						.translationYBy(size.y.toFloat())
						.setInterpolator(DecelerateInterpolator())
						.setListener(object : Animator.AnimatorListener {
							override fun onAnimationStart(animator: Animator) {
							
							}
							
							override fun onAnimationEnd(animator: Animator) {
								findViewById<TextView>(R.id.syncLoadTextView).visibility = View.INVISIBLE
								findViewById<ProgressBar>(R.id.syncProgressBar).visibility = View.INVISIBLE
								findViewById<ImageView>(R.id.syncImageView).visibility = View.INVISIBLE
								// Undoes FLAG_NOT_TOUCHABLE from showSyncLoadView.
								// FLAG_KEEP_SCREEN_ON is added here rather than cleared, so it
								// stays set.
								window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
								window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
								runnable?.run()
							}
							
							override fun onAnimationCancel(animator: Animator) = Unit
							override fun onAnimationRepeat(animator: Animator) = Unit
						}).start()
			}
		}
	}

	/**
	 * Reloads the Firebase user before checking verification, so a link clicked outside the app is
	 * seen. If refresh() returns null, the tap does nothing.
	 */
	fun emailVerifiedTapped(v: View) {
		FirebaseMgr.refresh()?.addOnCompleteListener { task ->
			if (FirebaseMgr.isCurrentUserVerified()) {
				// Stores the uid as the default channel id; an empty string is stored when there
				// is no current user.
				SharedPreferencesMgr.addToSharedPreferences(this,
				                                            Extra.KEY_DEFAULT_CHANNEL_ID.name,
				                                            FirebaseMgr.getCurrentUser()
				                                                    ?.uid ?: "")
				SharedPreferencesMgr.addToSharedPreferences(this,
				                                            Extra.KEY_USER_EMAIL.name,
				                                            FirebaseMgr.getCurrentUser()?.email.toString())
				presenter.syncState = SyncViewState.Synced
				findViewById<TextView>(R.id.syncedEmailTextView).text = FirebaseMgr.getCurrentUser()?.email ?: "name@email.com"
				// sync() runs on a background thread once the load view has slid in.
				showSyncLoadView("Syncing...") {
					sync()
				}
			} else {
				Toast.makeText(this, "Email is not verified.", Toast.LENGTH_SHORT).show()
			}
		}
	}
	
	private fun deleteAccount(activity: SyncActivity, dialogInterface: DialogInterface, i: Int) {
		activity.deleteCounter = 0
		val deleteTask = FirebaseMgr.deleteUser()
		deleteTask?.addOnCompleteListener { task: Task<Void> ->
			Toast.makeText(activity, "user delete " + task.result, Toast.LENGTH_SHORT).show()
		}
		
	}
	
	private fun dismissDialog(dialog: DialogInterface, id: Int) {
		dialog.dismiss()
	}

	/**
	 * The slide-down exit has to be set before super.finish() so it applies to this close.
	 */
	override fun finish() {
		if (isFromSetup) {
			overridePendingTransition(R.animator.animator_hold, R.animator.animator_slide_down)
		}
		super.finish()
	}
	
	/**
	 * Runs on the load view's background thread after the one-shot replication of a normal login.
	 * It clears the has-indexed flag, rebuilds indexes and the current baby, switches to
	 * continuous replication, then hides the overlay.
	 */
	private fun optimizeData() {
		SharedPreferencesMgr.addToSharedPreferences(this, Extra.KEY_HAS_INDEXED.name, false)
		Timber.d("HasNotLoggedInBefore")
		SyncCouchMgr.indexDatabase()
		CurrentBaby.getInstance().load()
		presenter.indexMain()
		CouchLiteMgr.getInstance(StartApp.context).startReplication()
		hideSyncLoadView()
	}
	
	/**
	 * Does the same as optimizeData but also sets up custom types and skips continuous
	 * replication. When the overlay is gone, it closes this screen and opens MainActivity with the
	 * splash marked as shown.
	 */
	private fun optimizeDataFromSetup() {
		Timber.d("optimizing data from setup")
		SharedPreferencesMgr.addToSharedPreferences(this@SyncActivity, Extra.KEY_HAS_INDEXED.name, false)
		CustomTypesCouchMgr.setupCustomTypes()
		SyncCouchMgr.indexDatabase()
		CurrentBaby.getInstance().load()
		presenter.indexMain()
		hideSyncLoadView(Runnable {
			finish()
			MainActivity.hasShownSplash = true
			startActivity(Intent(this@SyncActivity, MainActivity::class.java))
		})
	}
	
	/**
	 * Must run after setContentView, because it looks up views by id. It attaches the current
	 * state's view first, then, from saved preferences and the Firebase user, may move straight to
	 * Synced or Verify.
	 */
	private fun setup() {
		val email = SharedPreferencesMgr.getPreferences(this)
				.getString(Extra.KEY_USER_EMAIL.name, "")
		hasUpdatedEntries = SharedPreferencesMgr.getPreferences(this)
				.getBoolean(Extra.KEY_HAS_UPDATED_ENTRIES.name, false)
		findViewById<FrameLayout>(R.id.syncFrameLayout).removeAllViews()
		findViewById<FrameLayout>(R.id.syncFrameLayout).addView(getSyncView(presenter.syncState))
		// A saved email means an account has been used on this device, so the login email is
		// locked and sign-up is hidden.
		if (!email.isNullOrEmpty()) {
			findViewById<EditText>(R.id.emailEditText).apply {
				setText(email)
				isFocusable = false
				isClickable = false
				isEnabled = false
			}
			findViewById<Button>(R.id.signUpButton).visibility = View.INVISIBLE
			findViewById<TextView>(R.id.dontHaveAccTextView).visibility = View.INVISIBLE
			if (FirebaseMgr.getCurrentUser() != null) {
				if (FirebaseMgr.isCurrentUserVerified()) {
					presenter.syncState = SyncViewState.Synced
					findViewById<TextView>(R.id.syncedEmailTextView).text = presenter.currentUserEmail
					findViewById<ImageView>(R.id.toolbarAddImageView).apply {
						visibility = View.VISIBLE
						setImageDrawable(getDrawable(R.drawable.white_gear))
						setOnClickListener(onWhiteGearTapped)
					}
					// Already verified on launch, so continuous replication resumes without
					// running sync().
					CouchLiteMgr.getInstance(StartApp.context).startReplication()
				} else {
					presenter.syncState = SyncViewState.Verify
					findViewById<TextView>(R.id.verificationEmailTextView).text = FirebaseMgr.getCurrentUser()?.email
				}
			}
		}
		// A missing extras bundle counts as not coming from setup.
		isFromSetup = intent.extras != null && intent.extras!!.getBoolean("fromSetup")
		presenter.isFromSetup = isFromSetup
		if (isFromSetup) {
			MainActivity.hasShownSplash = true
			findViewById<Button>(R.id.signUpButton).visibility = View.INVISIBLE
			findViewById<TextView>(R.id.existingAccountTextView).visibility = View.VISIBLE
			findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility = View.INVISIBLE
			findViewById<TextView>(R.id.dontHaveAccTextView).visibility = View.INVISIBLE
			findViewById<ImageButton>(R.id.toolbarCancelButton).apply {
				visibility = View.VISIBLE
				rotation = 270f
				layoutParams = RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
				(this.layoutParams as RelativeLayout.LayoutParams).apply {
					// Converts 18 dp to pixels; at a density of 2.0 this is 36 px.
					marginStart = (18 * resources.displayMetrics.density).toInt()
					topMargin = (18 * resources.displayMetrics.density).toInt()
				}
			}
		}
	}
	
	/**
	 * One builder makes both dialogs. create() builds a dialog with the message set at that
	 * moment, so changing the message afterwards only affects the next create().
	 */
	private fun setupAlertDialogs() {
		val alertDialogBuilder = AlertDialog.Builder(this)
		alertDialogBuilder.setMessage(this.getString(R.string.invalid_email))
		alertDialogBuilder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
		mInvalidEmailAlertDialog = alertDialogBuilder.create()
		alertDialogBuilder.setMessage(this.getString(R.string.invalid_credentials))
		mInvalidPasswordAlertDialog = alertDialogBuilder.create()
	}
	
	private fun setupBottomBar() {
		// Choosing any tab other than sync closes this activity before the target is started. The
		// sync tab, and any unknown id, fall into the else branch and return true without starting
		// anything.
		findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener{ item ->
			if(item.itemId != R.id.nav_sync) {
				finish()
			}
			val intent = when(item.itemId) {
				R.id.nav_export -> Intent(this, ExportActivity::class.java)
				R.id.nav_more -> Intent(this, MoreActivity::class.java)
				R.id.nav_settings -> Intent(this, SettingsActivity::class.java)
				R.id.nav_home -> Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
				else -> return@setOnNavigationItemSelectedListener true
			}
			startActivity(intent)
			true
		}
		// Marks the sync tab as current. Its id takes the else branch above, so no activity
		// starts.
		findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_sync
	}
	
	/**
	 * Each create() captures the message set just before it. The password-mismatch message is set
	 * last and never created: the builder itself is shown on mismatch, which builds a fresh dialog
	 * from that final message each time.
	 */
	private fun setupSignUpAlertDialogs() {
		mPasswordMismatchhDialogAndBuilder = AlertDialog.Builder(this)
		mPasswordMismatchhDialogAndBuilder.apply {
			setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
			setMessage(this@SyncActivity.getString(R.string.missing_email))
			mMissingEmailDialog = create()
			setMessage(this@SyncActivity.getString(R.string.incorrect_password_length))
			mIncorrectPasswordLengthDialog = create()
			setMessage(this@SyncActivity.getString(R.string.missing_age))
			mMissingAgeDialog = create()
			setMessage(this@SyncActivity.getString(R.string.missing_zip_or_city))
			mMissingZipDialog = create()
			setMessage(this@SyncActivity.getString(R.string.missing_name))
			mMissingNameDialog = create()
			setMessage(this@SyncActivity.getString(R.string.password_mismatch))
		}
	}
	
	private fun setupToolbar() {
		findViewById<TextView>(R.id.toolbarTitleTextView).text = title
		findViewById<TextView>(R.id.toolbarCancelTextView).visibility = View.INVISIBLE
		findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
		findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.INVISIBLE
	}
	
	/**
	 * Blocks touches and keeps the screen on, then slides the load text up from one screen height
	 * below to its place; for example, on a 1920 px tall display it starts at translationY 1920.
	 * The progress bar and blurred backdrop appear when the slide ends, and the runnable then
	 * starts on a new thread, not the UI thread.
	 */
	private fun showSyncLoadView(loadTitle: String, runnable: Runnable?) {
			
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
			
		findViewById<TextView>(R.id.syncLoadTextView).text = "%s".format(loadTitle)
		findViewById<TextView>(R.id.syncLoadTextView).visibility = View.VISIBLE
		val display = windowManager.defaultDisplay
		val size = Point()
		display.getSize(size)
		findViewById<TextView>(R.id.syncLoadTextView).translationY = size.y.toFloat()
		findViewById<TextView>(R.id.syncLoadTextView).visibility = View.VISIBLE
		findViewById<ImageView>(R.id.syncImageView).setImageBitmap(BlurBuilder.blur(this, -1f))
		findViewById<TextView>(R.id.syncLoadTextView).animate()
				.translationY(0f)
				.setInterpolator(DecelerateInterpolator())
				.setListener(object : Animator.AnimatorListener {
					override fun onAnimationCancel(animator: Animator) = Unit
					override fun onAnimationStart(animator: Animator) = Unit
					override fun onAnimationRepeat(animator: Animator) = Unit
					override fun onAnimationEnd(animator: Animator) {
						findViewById<ProgressBar>(R.id.syncProgressBar).visibility = View.VISIBLE
						findViewById<ImageView>(R.id.syncImageView).visibility = View.VISIBLE
						Timber.d("inside animEnd for \"$loadTitle\"")
						runnable?.let { Thread(runnable).start() }
					}
				}).start()
	}

	/**
	 * Fields are checked in a fixed order and only the first failure shows its dialog. For the
	 * password, this step only rejects an empty field.
	 */
	private fun signUpInputCheck(): Boolean {
		// Check for name
		if (findViewById<EditText>(R.id.nameEditText).text.isEmpty()) {
			mMissingNameDialog.show()
			return false
		}
		// Check for age if "Age" was not set to something else
		val ageString = findViewById<TextView>(R.id.ageTextView).text.toString().trim { it <= ' ' }
		// The age label still holds its placeholder until onFinishedPickingAge replaces it. Case
		// is ignored, so "Age" and "AGE" both count as missing.
		if (ageString.lowercase() == "age") {
			mMissingAgeDialog.show()
			return false
		}
		// Check for zip OR city
		if (findViewById<EditText>(R.id.zipOrCityEditText).text.isEmpty()) {
			mMissingZipDialog.show()
			return false
		}
		if (findViewById<EditText>(R.id.signUpEmailEditText).text.isEmpty() || !FirebaseMgr.isEmailValid(
				findViewById<EditText>(R.id.signUpEmailEditText).text.toString())) {
			mMissingEmailDialog.show()
			return false
		}
		if (findViewById<EditText>(R.id.signUpPasswordEditText).text.isEmpty()) {
			mIncorrectPasswordLengthDialog.show()
			return false
		}
		if (findViewById<EditText>(R.id.passwordValidateEditText).text.toString() != findViewById<EditText>(R.id.signUpPasswordEditText).text.toString()) {
			// Shows the builder, whose last message is the password-mismatch text.
			mPasswordMismatchhDialogAndBuilder.show()
			return false
		}
		return true
	}
	
	private fun signUpWithFirebase() {
		val email = findViewById<EditText>(R.id.signUpEmailEditText).text.toString()
		val password = findViewById<EditText>(R.id.signUpPasswordEditText).text.toString()
		// No runnable is given, so the overlay stays up until onRegistrationComplete hides it.
		showSyncLoadView("Signing Up...", null)
		FirebaseMgr.createUser(email, password, this, this)
	}
	
	override fun attachBaseContext(newBase: Context) {
		// Wraps the base context so view inflation in this activity goes through ViewPump.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
	}
	
	fun logoutTapped(view: View) {
		presenter.logout(this)
		presenter.syncState = SyncViewState.Login
		presenter.setSyncStatusPreferences(this, false)
		CouchLiteMgr.getInstance(StartApp.context).stopReplication()
	}
	
	fun onAgeTapped(view: View) {
		AgeRangePickerDialog.newInstance(this).show(fragmentManager, "age_picker")
	}
	
	/**
	 * finish() is called again after super so the setup exit transition in finish() is applied.
	 */
	override fun onBackPressed() {
		super.onBackPressed()
		finish()
	}
	
	fun onCancelClick(view: View) {
		if (isFromSetup) {
			onBackPressed()
		}
	}
	
	/**
	 * The dialog fields are lateinit, so both dialog setups must finish here before any tap
	 * handler can show one.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sync)
		setupBottomBar()
		setupToolbar()
		setup()
		setupAlertDialogs()
		setupSignUpAlertDialogs()
	}
	
	fun onCreateAccountTapped(view: View) {
		if (signUpInputCheck())
			signUpWithFirebase()
	}
	
	fun onDeleteAccTapped(view: View) {}
	
	/**
	 * Setting real text and a black color replaces the "Age" placeholder that signUpInputCheck
	 * looks for.
	 */
	override fun onFinishedPickingAge(ageString: String) {
		findViewById<TextView>(R.id.ageTextView).setText(ageString)
		findViewById<TextView>(R.id.ageTextView).setTextColor(Color.BLACK)
	}
	
	fun onForgotBackTapped(view: View) {
		presenter.syncState = SyncViewState.Login
	}
	
	fun onForgotClearTapped(v: View) {}
	
	fun onForgotPasswordSendTapped(view: View) {
		
		val email = findViewById<EditText>(R.id.forgotEmailEditText).text.toString()
		if(email.isEmpty()) {
			// An empty email is rejected before any reset request is made.
			SharedPresenter.buildDialogWith(this, "", "Please enter an email").show()
			return
		}
		presenter.resetPassword(email, this)
	}

	fun onForgotTapped(view: View) {
		Timber.d("forgot tapped")
		presenter.syncState = SyncViewState.ForgotPassword;
	}
	
	/**
	 * Enter submits the form of the Login or SignUp state. In any other state Enter is returned as
	 * not handled, and every other key, including Back, is reported as handled.
	 */
	override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
		when (keyCode) {
			KeyEvent.KEYCODE_ENTER -> {
				when (presenter.syncState) {
					SyncViewState.Login -> findViewById<Button>(R.id.loginButton).performClick()
					SyncViewState.SignUp -> findViewById<Button>(R.id.createAccountButton).performClick()
					else -> return false
				}
				return true
			}
			KeyEvent.KEYCODE_BACK -> onBackPressed()
		}
		return true
	}
	
	/**
	 * Called by FirebaseMgr when login finishes. A verified user gets the synced setup and leaves
	 * the overlay up for sync(). An unverified user is sent to Verify. A failure shows the
	 * credentials dialog, but only while the activity can still show it.
	 */
	override fun onLogin(task: Task<AuthResult>) {
			if (task.isSuccessful) {
				val user = FirebaseMgr.getCurrentUser()
				if (user != null && user.isEmailVerified) {
					SharedPreferencesMgr.addToSharedPreferences(this,
					                                            Extra.KEY_USER_EMAIL.name,
					                                            user.email
							                                            ?: "")
					presenter.setSyncStatusPreferences(this, true)
					// When entries have not been updated, the user's settings are removed locally
					// before the first sync.
					if (!hasUpdatedEntries) {
						SettingsCouchMgr.removeUserSettings()
					}
					
					// Save user's uid as a property in default channel
					if (!CouchLiteMgr.getInstance(StartApp.context).mChannelIds
									.contains(user.uid)) {
						CouchLiteMgr.getInstance(StartApp.context).mChannelIds.add(user.uid)
					}
					SharedPreferencesMgr.addToSharedPreferences(this,
					                                            Extra.KEY_DEFAULT_CHANNEL_ID.name,
					                                            user.uid)
					presenter.syncState = SyncViewState.Synced
					findViewById<TextView>(R.id.syncedEmailTextView).text = user.email
					showSyncLoadView("Syncing...") {
						sync()
					}
					// Returns early so the overlay stays up; sync() or onSyncCompleted hides it
					// later.
					return
				}
				presenter.syncState = SyncViewState.Verify
				findViewById<TextView>(R.id.verificationEmailTextView).text = FirebaseMgr.getCurrentUser()?.email
			} else {
				if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || isFinishing) {
					return
				}
				mInvalidPasswordAlertDialog.show()
			}
			hideSyncLoadView()
	}
	
	fun onLoginSignUpTapped(view: View) {
		presenter.syncState = SyncViewState.SignUp;
	}

	fun onLoginTapped(view: View) {
		val email = findViewById<EditText>(R.id.emailEditText).text.toString()
		val password = findViewById<EditText>(R.id.passwordEditText).text.toString()
		// Dismiss keyboard
		val focusedView = currentFocus ?: View(this)
		focusedView.clearFocus()
		(getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focusedView.windowToken,
		                                                                                       0)
		if (!FirebaseMgr.isEmailValid(email)) {
			mInvalidEmailAlertDialog.show()
			return
		}
		
		// Passwords shorter than 6 characters are rejected locally; for example, "abc12" (5
		// characters) shows the length dialog.
		if (password.length < 6) {
			mIncorrectPasswordLengthDialog.show()
			return
		}
		if (!FirebaseMgr.isNetworkAvailable(this)) {

			AlertDialog
					.Builder(this)
					.setMessage("No network available. Please check your connection.")
					.create()
					.show()

			return
		}
		// The overlay stays up until onLogin hides it or hands off to sync().
		showSyncLoadView("Logging in...", null)
		FirebaseMgr.login(email, password, this)
	}
	
	override fun onPause() {
		if (!isFromSetup) {
			overridePendingTransition(0, 0)
		}
		super.onPause()
	}

	/**
	 * The exception is thrown again so the catch clauses can tell the failure type apart. Both a
	 * weak-password error and a collision error show a toast; anything else shows the generic
	 * failure. A failed task with no exception shows nothing.
	 */
	override fun onRegistrationComplete(task: Task<AuthResult>) {
				if (!task.isSuccessful) {
					var errorCode = R.string.auth_failed_user_coll
					try {
						task.exception?.let { throw it }
					} catch (weakPassword: FirebaseAuthWeakPasswordException) {
						errorCode = R.string.auth_failed_weak_pwd
						Toast.makeText(this@SyncActivity, errorCode, Toast.LENGTH_SHORT).show()
					} catch (userUserWithSameEmail: FirebaseAuthUserCollisionException) {
						Toast.makeText(this@SyncActivity, errorCode, Toast.LENGTH_SHORT).show()
					} catch (tooLongOfAWait: Exception) {
						Toast.makeText(this@SyncActivity, R.string.auth_failed, Toast.LENGTH_SHORT)
								.show()
						Timber.d(tooLongOfAWait.toString())
					}
		
				} else {
					// On success a verification email is sent and the screen moves to Verify. The
					// overlay is hidden in both outcomes.
					val user = task.result?.user
					user?.let {
						presenter.sendEmailVerification(user)
						Timber.d("signed up user is current user: ${user == FirebaseMgr.getCurrentUser()}")
						Toast.makeText(this, this.getString(R.string.email_sent), Toast.LENGTH_SHORT).show()
						presenter.syncState = SyncViewState.Verify
						findViewById<TextView>(R.id.verificationEmailTextView).text = it.email
					}
			}
			hideSyncLoadView()
	}

	override fun onResetPasswordSent(task: Task<Void>, email: String) {
		if (task.isSuccessful) {
			Toast.makeText(this,
			               "Password reset sent to $email",
			               Toast.LENGTH_SHORT)
					.show()
			// Read as nullable because findViewById returns null when the forgot-password layout
			// is not in the hierarchy, for example when the reset came from the gear popup.
			val emailEditText: EditText? = findViewById(R.id.forgotEmailEditText)
			if (emailEditText != null) {
				emailEditText.setText("")
			}
		} else {
			Toast.makeText(this,
			               "Oops, this email appears to be invalid.",
			               Toast.LENGTH_SHORT)
					.show()
		}
	}

	/**
	 * Selects the sync tab again on every return, so the bottom bar matches this screen after
	 * coming back from another tab.
	 */
	override fun onResume() {
		findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_sync
		if(isFromSetup) {
			overridePendingTransition(R.animator.animator_slide_up, R.animator.animator_hold)
		} else {
			overridePendingTransition(0, 0)
		}
		super.onResume()
	}
	
	fun onSignUpBackTapped(view: View) {
		presenter.syncState = SyncViewState.Login;
	}
	
	/**
	 * Called by CouchLiteMgr when the one-shot replication started in sync() ends. Continuous
	 * replication resumes only when the user is not coming from setup and entries are already
	 * updated. Otherwise a second overlay runs the optimize path: the setup variant when
	 * isFromSetup is true, and optimizeData when it is false and entries are not yet updated.
	 */
	override fun onSyncCompleted() {
		runOnUiThread {
				if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing) {
					Timber.d("inside OnSyncCompleted")
		
					hideSyncLoadView(Runnable {
						if (!isFromSetup && hasUpdatedEntries) {
							CouchLiteMgr.getInstance(StartApp.context).startReplication()
						} else {
							showSyncLoadView("Optimizing data... Please wait.", Runnable {
								if (isFromSetup) {
									optimizeDataFromSetup()
								} else {
									optimizeData()
								}
							})
						}
					})
				}
		}
	}
	
	override fun onVerificationSent(task: Task<Void>) {
		hideSyncLoadView()
		val toastText = if (task.isSuccessful) "Email Verification Sent" else "Email Verification Failed To Send"
		Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show()
	}

	/**
	 * Fades out the previous state's cached view over 150 ms and removes it from the frame, unless
	 * it is also the current view. Its alpha is then reset to 1 so it shows correctly if reused.
	 * The current view is added and faded in only when it has no parent, which keeps it from being
	 * added twice.
	 */
	override fun refreshView() {
		if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
			viewCache[presenter.prevSyncState]?.let {
				it.animate()
				  .alphaBy(-1f)
				  .withEndAction {
					// Remove view
					if (it != getSyncView(presenter.syncState)) {
						findViewById<FrameLayout>(R.id.syncFrameLayout).removeView(it)
					}
					it.alpha = 1f
				}
				.setDuration(150)
				.start()
			}
			getSyncView(presenter.syncState).let {
				if (it.parent == null) {
					findViewById<FrameLayout>(R.id.syncFrameLayout).addView(it)
					it.alpha = 0f
					it.animate()
				  .alphaBy(1f)
				  .setDuration(150)
				  .start()
				}
			}
		}
	}

	/**
	 * The overlay has no runnable; onVerificationSent hides it.
	 */
	fun sendAgainTapped(view: View) {
		showSyncLoadView("Sending Email Verification", null)
		presenter.sendEmailVerification(this)
	}
	
	/**
	 * Runs on the load view's background thread. The first sync after login rewrites all entries
	 * and replicates once, then finishes in onSyncCompleted. Later syncs go straight to continuous
	 * replication.
	 */
	fun sync() {
		if (!hasUpdatedEntries) {
			presenter.updateAllEntriesUponLogin(this)
			CouchLiteMgr.getInstance(StartApp.context)
					.startReplicationNonContinuous(this)
		} else {
			CouchLiteMgr.getInstance(StartApp.context).startReplication()
			hideSyncLoadView()
		}
	}

	/**
	 * Each value maps to one content layout in getSyncView and is the key into viewCache.
	 */
	enum class SyncViewState {
		ForgotPassword,
		Login,
		SignUp,
		Verify,
		Synced
	}

}
