/*
 * Wraps the shared FirebaseAuth instance in one object for email/password sign-in, registration,
 * password reset, verification e-mail, deletion and sign-out, plus a connectivity check.
 * Asynchronous results reach the caller either through AuthenticationListener callbacks carrying
 * the finished Task, whose success the caller must check, or as a returned Task. Each method reads
 * the signed-in user from authInstance at the moment it is called.
 */
package com.galbetra.babynursing.managers

import android.content.Context
import android.net.ConnectivityManager
import android.util.Patterns
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import timber.log.Timber

object FirebaseMgr {

    val authInstance = FirebaseAuth.getInstance()

    /**
     * Registered once, when the object is first accessed; it only logs sign-in and sign-out
     * transitions.
     */
    init {
        authInstance.addAuthStateListener {
            val user = it.currentUser
            if (user != null) {
                // User is signed in
                Timber.d("onAuthStateChanged:signed_in:" + user.uid)
            } else {
                // User is signed out
                Timber.d("onAuthStateChanged:signed_out")
            }
        }
    }

    /**
     * Returns null when nobody is signed in; otherwise it starts a reload, then requests an ID
     * token with forceRefresh true, so the token comes from the server rather than the cache.
     */
    fun refresh(): Task<GetTokenResult>? {
        val user: FirebaseUser? = getCurrentUser()
        user?.reload()

        val refreshedUser: FirebaseUser? = getCurrentUser()

        return refreshedUser?.getIdToken(true)
    }

    fun getCurrentUser() : FirebaseUser? {
        return authInstance.currentUser
    }

    fun isCurrentUserVerified() : Boolean {
        // False both when the e-mail is unverified and when no user is signed in.
        return getCurrentUser()?.isEmailVerified ?: false
    }

    fun isEmailValid(email: String): Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun isNetworkAvailable(context: Context) : Boolean {
        val cm = context
                .getSystemService(AppCompatActivity.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        // False when there is no active network at all.
        return netInfo != null && netInfo.isConnected
    }

    fun login(email: String, password: String, listener: AuthenticationListener) {

        authInstance.signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
            listener.onLogin(task)
        }
    }

    fun createUser(email: String, password: String, listener: AuthenticationListener, activity: AppCompatActivity) {
        // The listener is tied to the activity and is removed when the activity stops, so a
        // completion after that never reaches it.
        authInstance.createUserWithEmailAndPassword(email, password).addOnCompleteListener(activity) {
            listener.onRegistrationComplete(it)
        }
    }

    fun deleteUser() : Task<Void>? {
        getCurrentUser()?.let {
            return it.delete()
        }

        return null
    }

    fun logout(context: Context) {
        authInstance.signOut()
    }

    fun sendPasswordReset(email : String, listener: AuthenticationListener) {

        // An empty address sends nothing, and the listener is never called.
        if (email.isNotEmpty()) {
            authInstance.sendPasswordResetEmail(email).addOnCompleteListener { task ->
                listener.onResetPasswordSent(task, email)
            }
        }
    }

    fun sendVerificationEmail(listener: AuthenticationListener) {

        // With no user the call is skipped after logging, so onVerificationSent never fires.
        if (authInstance.currentUser == null)
            Timber.e("current user is null")

        authInstance.currentUser?.sendEmailVerification()
            ?.addOnCompleteListener {
                listener.onVerificationSent(it)
            }
    }

    interface AuthenticationListener {
        fun onLogin(task: Task<AuthResult>)
        fun onResetPasswordSent(task: Task<Void>, email: String)
        fun onRegistrationComplete(task: Task<AuthResult>)
        fun onVerificationSent(task: Task<Void>)
    }
}
