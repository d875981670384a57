/*
 * Robolectric tests of sign-up and sign-in through FirebaseMgr. Recorder keeps the latest task
 * passed to onLogin and onRegistrationComplete and ignores the other callbacks. Every FirebaseMgr
 * call is followed by idling the main looper, so the task's completion callback has run before the
 * recorded task is checked. The tests cover a new account that is unverified, a refused wrong
 * password that leaves no current user, a correct login, and a duplicate sign-up.
 */
package com.galbetra.babynursing.libs

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.babynursing.managers.FirebaseMgr
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseMgrTest {

    /**
     * Each field is overwritten on every callback, so it always holds the most recent outcome.
     */
    private class Recorder : FirebaseMgr.AuthenticationListener {
        var login: Task<AuthResult>? = null
        var registration: Task<AuthResult>? = null
        override fun onLogin(task: Task<AuthResult>) { login = task }
        override fun onResetPasswordSent(task: Task<Void>, email: String) {}
        override fun onRegistrationComplete(task: Task<AuthResult>) { registration = task }
        override fun onVerificationSent(task: Task<Void>) {}
    }

    /**
     * A bare activity serves as the context that createUser and logout take.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val recorder = Recorder()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun signsUpThenSignsInAndRefusesWrongPassword() {
        // Logging out first ensures no user from an earlier test is signed in when the account is
        // created.
        FirebaseMgr.logout(activity)
        FirebaseMgr.createUser("mum@example.com", "secret1", recorder, activity)
        idle()
        assertTrue(recorder.registration!!.isSuccessful)
        assertEquals("mum@example.com", FirebaseMgr.getCurrentUser()?.email)
        // Creating an account signs the user in, but the address is not yet verified.
        assertFalse(FirebaseMgr.isCurrentUserVerified())

        FirebaseMgr.logout(activity)
        assertNull(FirebaseMgr.getCurrentUser())
        FirebaseMgr.login("mum@example.com", "wrong-password", recorder)
        idle()
        assertFalse(recorder.login!!.isSuccessful)
        assertNull(FirebaseMgr.getCurrentUser())

        FirebaseMgr.login("mum@example.com", "secret1", recorder)
        idle()
        assertTrue(recorder.login!!.isSuccessful)
        // After a successful login, the task's user and the current user are the same object.
        assertEquals(recorder.login!!.result!!.user, FirebaseMgr.getCurrentUser())
    }

    @Test
    fun signUpWithTakenEmailFailsWithCollision() {
        FirebaseMgr.createUser("dad@example.com", "secret1", recorder, activity)
        idle()
        // The same address with a capital first letter still collides, so addresses are matched
        // regardless of case.
        FirebaseMgr.createUser("Dad@example.com", "another1", recorder, activity)
        idle()
        assertTrue(recorder.registration!!.exception is FirebaseAuthUserCollisionException)
    }
}
