// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: the email is already in use.
package com.google.firebase.auth

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
