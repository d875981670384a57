/*
 * Runs the sync screen against a local sync server and an auth backend. It covers sign-up, email
 * verification, login, password reset and logout, and it checks that records replicate between
 * installs. install simulates a new install: it signs out, stops any running replication, deletes
 * the local database folder and clears preferences. The server folder set in freshInstall survives
 * install, so a second install can log in and pull what the first one pushed. Each outgoing auth
 * mail is a JSON file in firebase_auth_outbox, which verificationCode and the mail counts read.
 * Screen steps go through idle, which moves the main looper 2 s per call, and through settle,
 * which waits for the loading overlay to hide.
 */
package com.galbetra.babynursing.sync

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.couchbase.lite.replicator.Replication
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.FirebaseMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.types.Extra
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncActivityTest : ListScreenTest() {
    /**
     * The address and password used for every successful sign-up and login below.
     */
    private val email = "mum@example.com"
    private val password = "secret12"

    @Before
    fun freshInstall() {
        app = RuntimeEnvironment.getApplication()
        // The server keeps its data under filesDir/sync-server. install does not delete that
        // folder, so server data outlives a reinstall within one test.
        System.setProperty(Replication.SYNC_DIR_PROPERTY, app.filesDir.path + "/sync-server")
        install()
    }

    /** A new install: an empty local database and no stored preferences; the sync server stays. */
    private fun install() {
        // Signing out first stops a user from an earlier step from carrying into the new install.
        FirebaseMgr.logout(app)
        (CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as CouchLiteMgr?)
            ?.stopReplication()
        // Replication is stopped before its database folder is deleted. The instance is read by
        // reflection and may be null, in which case there is nothing to stop.
        File(app.filesDir, "couchbase-lite").deleteRecursively()
        SharedPreferencesMgr.getPreferences(app).edit().clear().commit()
        // UserSettings lives in a static instance, so it is replaced here along with the
        // preferences.
        UserSettings.instance = UserSettings()
        startWithBaby()
    }

    /** Each step here also lets 2 s of the main looper's clock pass. */
    override fun idle() = shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

    /** Runs the screen's animations and background work until the loading overlay is gone. */
    private fun settle(activity: SyncActivity) {
        // Waits at most 20 s of wall-clock time. The do-while idles at least once, so work started
        // by a click gets a chance to show the overlay before the overlay is checked.
        val deadline = System.currentTimeMillis() + 20_000
        do { idle(); Thread.sleep(30) } while (
            (activity.findViewById<View>(R.id.syncLoadTextView).visibility == View.VISIBLE) &&
            System.currentTimeMillis() < deadline)
        // One more 2 s step after the overlay hides, for what is shown once loading ends.
        idle()
    }

    private fun open() = Robolectric.buildActivity(SyncActivity::class.java).setup().get()

    private fun type(activity: SyncActivity, id: Int, text: String) =
        activity.findViewById<EditText>(id).setText(text)

    private fun logIn(activity: SyncActivity, pwd: String) {
        type(activity, R.id.emailEditText, email)
        type(activity, R.id.passwordEditText, pwd)
        activity.findViewById<View>(R.id.loginButton).performClick()
        settle(activity)
    }

    /**
     * Takes the oobCode of the last VERIFY_EMAIL file in the folder listing. It fails if the
     * folder is missing or holds no such mail.
     */
    private fun verificationCode(): String = File(app.filesDir, "firebase_auth_outbox").listFiles()!!
        .map { JSONObject(it.readText()) }.last { it.getString("action") == "VERIFY_EMAIL" }.getString("oobCode")

    @Test
    fun signUpVerifyAndANursingPushedFromOneInstallComesBackInAFreshOneAfterLogin() {
        // Saved before any account exists; after verification it must carry the new user's
        // channel.
        val nursing = NursingCouchMgr.insertNursing(Nursing(CurrentBaby.instance.id).apply { notes = "from-first-install" })
        ModelMgr.save(nursing)

        val activity = open()
        signUp(activity, email, password)
        assertEquals(SyncActivity.SyncViewState.Verify, activity.presenter.syncState)
        assertEquals(email, activity.findViewById<TextView>(R.id.verificationEmailTextView).text.toString())

        // Not verified yet: the screen stays on Verify.
        activity.findViewById<View>(R.id.emailVerifiedButton).performClick()
        settle(activity)
        assertEquals("Email is not verified.", ShadowToast.getTextOfLatestToast())

        verify(activity)
        assertEquals(SyncActivity.SyncViewState.Synced, activity.presenter.syncState)
        val uid = FirebaseMgr.getCurrentUser()!!.uid
        val prefs = SharedPreferencesMgr.getPreferences(app)
        // Once the email is verified, the user's uid becomes the default channel, sync is switched
        // on, and the updated-entries flag is set.
        assertEquals(uid, prefs.getString(Extra.KEY_DEFAULT_CHANNEL_ID.name, ""))
        assertTrue(prefs.getBoolean(Extra.KEY_SYNC_IS_ON.name, false))
        assertTrue(prefs.getBoolean(Extra.KEY_HAS_UPDATED_ENTRIES.name, false))
        val doc = CouchLiteMgr.getInstance(StartApp.context).mDatabase.getDocument(nursing.id)
        // The nursing saved before sign-up now lists just the user's uid in cblChannel.
        assertEquals(listOf(uid), doc.getProperty("cblChannel"))

        install()
        // The reinstall leaves no local copy, so finding the nursing later must come from the
        // server.
        assertTrue(NursingCouchMgr.nursings(CurrentBaby.instance.id).none { it.id == nursing.id })
        val second = open()
        logIn(second, password)
        assertEquals(SyncActivity.SyncViewState.Synced, second.presenter.syncState)
        assertEquals(email, SharedPreferencesMgr.getPreferences(app).getString(Extra.KEY_USER_EMAIL.name, ""))
        // The nursing is present again after login, notes included, so it left the first install
        // and came back through the pull.
        val pulled = CouchLiteMgr.getInstance(StartApp.context).mDatabase.getDocument(nursing.id).properties
        assertNotNull(pulled)
        assertEquals("from-first-install", pulled!!["notes"])
    }

    @Test
    fun wrongPasswordIsRefusedWithTheAppsMessage() {
        // The account is created directly through FirebaseMgr, with a listener that ignores every
        // callback and a bare AppCompatActivity as host.
        FirebaseMgr.createUser(email, password, object : FirebaseMgr.AuthenticationListener {
            override fun onLogin(task: com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult>) {}
            override fun onResetPasswordSent(task: com.google.android.gms.tasks.Task<Void>, email: String) {}
            override fun onRegistrationComplete(task: com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult>) {}
            override fun onVerificationSent(task: com.google.android.gms.tasks.Task<Void>) {}
        }, Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get())
        idle()
        // Signed out so that the sync screen opens on Login.
        FirebaseMgr.logout(app)
        val activity = open()
        logIn(activity, "not-the-password")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        // The app's own invalid-credentials text is shown in an AlertDialog, while the screen
        // stays on Login and no verified user is signed in.
        assertEquals(app.getString(R.string.invalid_credentials),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(SyncActivity.SyncViewState.Login, activity.presenter.syncState)
        assertFalse(FirebaseMgr.isCurrentUserVerified())
    }

    private fun signUp(activity: SyncActivity, mail: String, pwd: String) {
        // Switches the screen to its sign-up form.
        activity.findViewById<View>(R.id.signUpButton).performClick()
        idle()
        type(activity, R.id.nameEditText, "Mum")
        // The age is written straight into the TextView rather than chosen through its picker.
        activity.findViewById<TextView>(R.id.ageTextView).text = "25-34"
        type(activity, R.id.zipOrCityEditText, "Springfield")
        type(activity, R.id.signUpEmailEditText, mail)
        type(activity, R.id.signUpPasswordEditText, pwd)
        // The password is typed a second time into the confirmation field.
        type(activity, R.id.passwordValidateEditText, pwd)
        activity.findViewById<View>(R.id.createAccountButton).performClick()
        settle(activity)
    }

    /** The mailed code applied, then "I've verified" tapped on the Verify screen. */
    private fun verify(activity: SyncActivity) {
        // Applying the mailed code marks the address verified in the auth backend before the
        // button is tapped.
        FirebaseAuth.getInstance().applyActionCode(verificationCode())
        activity.findViewById<View>(R.id.emailVerifiedButton).performClick()
        settle(activity)
    }

    /** The gear of a signed-in sync screen, and the item at [position] of the menu it opens. */
    private fun gearItem(activity: SyncActivity, position: Int) {
        activity.findViewById<View>(R.id.toolbarAddImageView).performClick()
        idle()
        val popup = shadowOf(app).latestPopupWindow
        // The popup's content is either the ListView itself or a group holding it as its first
        // child, and both forms are handled.
        val list = popup.contentView as? android.widget.ListView ?: (popup.contentView as android.view.ViewGroup).getChildAt(0) as android.widget.ListView
        // The position also serves as the item id.
        list.performItemClick(list, position, position.toLong())
        idle()
    }

    @Test
    fun signUpShowsTheAppsMessagesForAWeakPasswordAndATakenEmail() {
        val activity = open()
        // A three-letter password is refused with the app's weak-password text, and the form stays
        // on SignUp.
        signUp(activity, "new@example.com", "abc")
        assertEquals(app.getString(R.string.auth_failed_weak_pwd), ShadowToast.getTextOfLatestToast())
        assertEquals(SyncActivity.SyncViewState.SignUp, activity.presenter.syncState)

        // The account is created behind the screen, with the screen as listener and host, and then
        // signed out, so that the next create uses an address already in use.
        FirebaseMgr.createUser(email, password, activity, activity)
        FirebaseMgr.logout(app)
        // Only the email and passwords are retyped; the other fields still hold what signUp
        // entered.
        type(activity, R.id.signUpEmailEditText, email)
        type(activity, R.id.signUpPasswordEditText, password)
        type(activity, R.id.passwordValidateEditText, password)
        activity.findViewById<View>(R.id.createAccountButton).performClick()
        settle(activity)
        assertEquals(app.getString(R.string.auth_failed_user_coll), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forgotPasswordSendsTheResetMailAndBackReturnsToLogin() {
        FirebaseMgr.logout(app)
        val activity = open()
        signUp(activity, email, password)
        assertEquals(SyncActivity.SyncViewState.Verify, activity.presenter.syncState)
        // Logging out from Verify goes back to Login, which is where the forgot-password form is
        // reached.
        activity.findViewById<View>(R.id.verifyLogoutButton).performClick()
        idle()
        assertEquals(SyncActivity.SyncViewState.Login, activity.presenter.syncState)
        activity.findViewById<View>(R.id.forgotPasswordButton).performClick()
        idle()
        type(activity, R.id.forgotEmailEditText, email)
        activity.findViewById<View>(R.id.forgotSendButton).performClick()
        idle()
        assertEquals("Password reset sent to $email", ShadowToast.getTextOfLatestToast())
        // Besides the toast, a file ending in PASSWORD_RESET.json must exist in the outbox.
        assertTrue(File(app.filesDir, "firebase_auth_outbox").listFiles()!!.any { it.name.endsWith("PASSWORD_RESET.json") })
    }

    @Test
    fun firstLoginFromSetupReindexesAndOpensTheMainScreen() {
        val activity = open()
        signUp(activity, email, password)
        // The email is verified and the user signed out, so the screen opened with fromSetup
        // starts on Login.
        FirebaseAuth.getInstance().applyActionCode(verificationCode())
        FirebaseMgr.logout(app)
        val fromSetup = Robolectric.buildActivity(SyncActivity::class.java,
            android.content.Intent(app, SyncActivity::class.java).putExtra("fromSetup", true)).setup().get()
        logIn(fromSetup, password)
        // Coming from setup, a successful login opens MainActivity, finishes the sync screen and
        // sets the updated-entries flag.
        assertEquals(com.galbetra.babynursing.main.MainActivity::class.java.name,
            shadowOf(fromSetup).nextStartedActivity.component!!.className)
        assertTrue(fromSetup.isFinishing)
        assertTrue(SharedPreferencesMgr.getPreferences(app).getBoolean(Extra.KEY_HAS_UPDATED_ENTRIES.name, false))
    }

    @Test
    fun sendAgainMailsAnotherVerificationAndChangePasswordMailsAReset() {
        val activity = open()
        signUp(activity, email, password)
        // Counts the outbox files whose names end in the action, such as VERIFY_EMAIL.json.
        fun mails(action: String) = File(app.filesDir, "firebase_auth_outbox").listFiles()!!.count { it.name.endsWith("$action.json") }
        activity.findViewById<View>(R.id.sendAgainButton).performClick()
        settle(activity)
        assertEquals("Email Verification Sent", ShadowToast.getTextOfLatestToast())
        // 2 mails: one from sign-up and one from Send again.
        assertEquals(2, mails("VERIFY_EMAIL"))

        verify(activity)
        // A new sync screen for the verified user opens signed in, which is where the gear menu
        // is.
        val synced = open()
        // Item 0 of the gear menu mails a password reset to the signed-in address.
        gearItem(synced, 0)
        assertEquals("Password reset sent to $email", ShadowToast.getTextOfLatestToast())
        assertEquals(1, mails("PASSWORD_RESET"))
    }

    @Test
    fun stopSyncingFromTheGearLogsOutAndTurnsSyncOff() {
        val first = open()
        signUp(first, email, password)
        verify(first)
        val activity = open()
        assertEquals(SyncActivity.SyncViewState.Synced, activity.presenter.syncState)
        // Item 1 first asks for confirmation, and the positive button carries out the stop.
        gearItem(activity, 1)
        val confirm = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(SyncActivity.SyncViewState.Login, activity.presenter.syncState)
        assertEquals(null, FirebaseMgr.getCurrentUser())
        // The default is true, so a missing key would fail this check; the flag must be stored as
        // false.
        assertFalse(SharedPreferencesMgr.getPreferences(app).getBoolean(Extra.KEY_SYNC_IS_ON.name, true))
    }

    @Test
    fun aNursingPushedByAnotherInstallShowsOnTheMainScreenWhenThePullGoesIdle() {
        val first = open()
        signUp(first, email, password)
        verify(first)
        val main = Robolectric.buildActivity(com.galbetra.babynursing.main.MainActivity::class.java).setup().get()
        idle()
        // Collects the dashboard's card texts again on each call.
        fun shown() = texts(recycler(main, R.id.recyclerView))
        val before = shown()

        // Another install of the same account saves a nursing and pushes it.
        val nursing = Nursing(CurrentBaby.instance.id).apply { id = "other-install-nursing"; type = "DOC_TYPE_NURSING" }
        // A separate database, other-install, saves the nursing with the user's uid as its
        // channel. It then pushes the nursing to the same server URL the app syncs with.
        val other = com.couchbase.lite.Manager(com.couchbase.lite.android.AndroidContext(app), com.couchbase.lite.Manager.DEFAULT_OPTIONS).getDatabase("other-install")
        other.getDocument(nursing.id).putProperties(HashMap<String, Any>(ModelMgr.modelToDoc(nursing)).apply {
            put("cblChannel", listOf(FirebaseMgr.getCurrentUser()!!.uid)) })
        other.createPushReplication(java.net.URL(CouchLiteMgr.getInstance(StartApp.context).SYNC_URL_HTTP)).start()

        // The app's continuous pull took it in; its idle event refreshes the dashboard (at most 5 s later).
        assertNotNull(CouchLiteMgr.getInstance(StartApp.context).mDatabase.getDocument(nursing.id).properties)
        // Moves the looper 6 s, past the delay of up to 5 s before the idle refresh. Real time
        // then passes so background work can post before the final step.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        Thread.sleep(200)
        idle()
        val after = shown()
        // The row must be new after the pull, not one that was already shown before it.
        assertTrue(after.contains("Left Breast: 20 minutes") && !before.contains("Left Breast: 20 minutes"))
    }
}
