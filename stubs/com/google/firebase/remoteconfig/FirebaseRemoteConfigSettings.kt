// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: the minimum time between fetches.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        /**
         * This property's setter returns nothing, so Java chaining fails; Firebase's
         * setMinimumFetchIntervalInSeconds returns the Builder.
         */
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
