// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which the registry
// doesn't serve: the settings holder.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60L

        fun build() = FirebaseRemoteConfigSettings()
    }
}
