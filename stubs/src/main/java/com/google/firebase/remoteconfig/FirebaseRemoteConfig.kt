// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which the registry
// doesn't serve. It keeps the defaults from the XML resource given and answers getLong from
// them; the settings are ignored; a fetch/activate completes successfully and changes nothing.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val context: Context) {
    private val defaults = HashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    /** Reads a `<defaultsMap><entry><key/><value/></entry></defaultsMap>` XML resource. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parser = context.resources.getXml(resourceId)
        val read = HashMap<String, String>()
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text.trim()
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) read[key] = value ?: ""
                    if (parser.name == "entry") { key = null; value = null }
                    tag = null
                }
            }
        }
        parser.close()
        synchronized(defaults) { defaults.clear(); defaults.putAll(read) }
        return Tasks.forResult(null)
    }

    /** No remote values here: completes with `false` (nothing newly activated). */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    private fun value(key: String): String? = synchronized(defaults) { defaults[key] }

    fun getLong(key: String): Long = value(key)?.toLongOrNull() ?: DEFAULT_VALUE_FOR_LONG

    companion object {
        const val DEFAULT_VALUE_FOR_LONG = 0L

        @Volatile private var instance: FirebaseRemoteConfig? = null

        /**
         * getInstance here falls back to the running application's context when no FirebaseApp has
         * been initialized, whereas the Firebase library's getInstance fails without the default
         * FirebaseApp.
         */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance ?: synchronized(this) {
            instance ?: FirebaseRemoteConfig(appContext()).also { instance = it }
        }

        private fun appContext(): Context =
            if (FirebaseApp.getApps(currentApplication()).isNotEmpty()) FirebaseApp.getInstance().applicationContext
            else currentApplication()

        private fun currentApplication(): Context =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}
