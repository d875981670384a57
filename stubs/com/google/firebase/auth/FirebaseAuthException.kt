// Stand-in for Firebase Auth's FirebaseAuthException: a failed auth call with its error code.
package com.google.firebase.auth

/**
 * Extends Exception directly; Firebase's class extends FirebaseException, so catches of
 * FirebaseException miss it here.
 */
open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
