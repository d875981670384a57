// Stand-in for Firebase Auth: a local email/password sign-in whose accounts stay on this machine
// (see AccountStore). Answers come through the Play services Task API, as Firebase's do. Mail
// (verification, password reset) is written to an outbox folder; applyActionCode and
// confirmPasswordReset take the code from such a message.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    internal val store = AccountStore { FirebaseApp.getInstance().applicationContext }
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())

    var currentUser: FirebaseUser? = store.currentUid()?.let { uid -> store.accountByUid(uid)?.let { FirebaseUser(this, it.uid, it.email, it.verified) } }
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        main.post { listener.onAuthStateChanged(this) }
    }

    private fun setCurrent(account: AccountStore.Account?) {
        currentUser = account?.let { FirebaseUser(this, it.uid, it.email, it.verified) }
        store.setCurrentUid(account?.uid)
        for (l in listeners) main.post { l.onAuthStateChanged(this) }
    }

    private fun invalidEmail(email: String) =
        !android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // A bad email comes as a plain FirebaseAuthException; Firebase throws
        // FirebaseAuthInvalidCredentialsException, so catches of that subclass never match here.
        if (invalidEmail(email)) return Tasks.forException(FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."))
        if (password.length < 6) {
            return Tasks.forException(FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least 6 characters ]", "Password should be at least 6 characters"))
        }
        val account = store.create(email, password)
            ?: return Tasks.forException(FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                "The email address is already in use by another account."))
        setCurrent(account)
        // The returned Task is already complete; Firebase completes it later, after a server call.
        return Tasks.forResult(AuthResult(currentUser))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // Unknown user and wrong password also come as plain FirebaseAuthException, where Firebase
        // throws FirebaseAuthInvalidUserException and FirebaseAuthInvalidCredentialsException.
        if (invalidEmail(email)) return Tasks.forException(FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."))
        val account = store.accountByEmail(email)
            ?: return Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."))
        if (!store.passwordMatches(email, password)) {
            return Tasks.forException(FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."))
        }
        setCurrent(account)
        return Tasks.forResult(AuthResult(currentUser))
    }

    fun signOut() {
        if (currentUser != null) setCurrent(null)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> {
        if (store.accountByEmail(email) == null) {
            return Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."))
        }
        store.sendMail(email, "PASSWORD_RESET")
        return Tasks.forResult(null)
    }

    /** Applies the code of a verification message: the account's email counts as verified. */
    fun applyActionCode(code: String): Task<Void> {
        val (_, email) = store.takeCode(code)?.takeIf { it.first == "VERIFY_EMAIL" }
            ?: return Tasks.forException(FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The action code is invalid."))
        store.markVerified(email)
        return Tasks.forResult(null)
    }

    fun confirmPasswordReset(code: String, newPassword: String): Task<Void> {
        val (_, email) = store.takeCode(code)?.takeIf { it.first == "PASSWORD_RESET" }
            ?: return Tasks.forException(FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The action code is invalid."))
        if (newPassword.length < 6) {
            return Tasks.forException(FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                "The given password is invalid.", "Password should be at least 6 characters"))
        }
        store.setPassword(email, newPassword)
        return Tasks.forResult(null)
    }

    companion object {
        private var instance: FirebaseAuth? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth = instance ?: FirebaseAuth().also { instance = it }
    }
}
