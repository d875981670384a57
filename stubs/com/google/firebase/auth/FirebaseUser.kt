// Stand-in for Firebase Auth's FirebaseUser: a snapshot of a local account (see FirebaseAuth),
// refreshed by reload().
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, email: String, verified: Boolean) {

    var email: String? = email
        private set
    var isEmailVerified: Boolean = verified
        private set

    fun reload(): Task<Void> {
        val account = auth.store.accountByUid(uid)
            ?: return Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."))
        email = account.email
        isEmailVerified = account.verified
        return Tasks.forResult(null)
    }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (auth.store.accountByUid(uid) == null) {
            return Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."))
        }
        // Returns a fresh random UUID each call, not a signed JWT as Firebase does, and
        // forceRefresh is ignored.
        return Tasks.forResult(GetTokenResult(UUID.randomUUID().toString()))
    }

    fun sendEmailVerification(): Task<Void> {
        val account = auth.store.accountByUid(uid)
            ?: return Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."))
        auth.store.sendMail(account.email, "VERIFY_EMAIL")
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        if (!auth.store.deleteAccount(uid)) {
            return Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."))
        }
        if (auth.currentUser?.uid == uid) auth.signOut()
        return Tasks.forResult(null)
    }

    override fun equals(other: Any?) = other is FirebaseUser && other.uid == uid

    override fun hashCode() = uid.hashCode()
}
