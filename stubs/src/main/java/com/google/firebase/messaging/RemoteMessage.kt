// Stand-in for Firebase Cloud Messaging, which can't run here (no Google Play services, no
// Firebase project): only the members the app calls.
package com.google.firebase.messaging

/** One push message: its data payload. */
class RemoteMessage(val data: Map<String, String>)
