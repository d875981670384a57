// Stand-in for Firebase Auth's FirebaseAuthWeakPasswordException: the password is too short.
package com.google.firebase.auth

/**
 * Extends FirebaseAuthException directly; in Firebase it is a
 * FirebaseAuthInvalidCredentialsException.
 */
class FirebaseAuthWeakPasswordException(errorCode: String, message: String, val reason: String?) :
    FirebaseAuthException(errorCode, message)
