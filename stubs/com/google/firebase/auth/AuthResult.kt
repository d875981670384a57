// Stand-in for Firebase Auth's AuthResult: the user a sign-up or sign-in signed in.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
