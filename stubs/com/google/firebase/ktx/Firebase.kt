// Stand-in for Firebase's Kotlin extensions entry point: the receiver of Firebase.remoteConfig.
package com.google.firebase.ktx

object Firebase
