// Stand-in for the Places SDK (com.google.android.libraries.places), which can't run here.
package com.google.android.libraries.places.api.model

/** Groups the autocomplete requests of one search; each instance is a new session. */
class AutocompleteSessionToken private constructor() {
    companion object {
        @JvmStatic
        fun newInstance(): AutocompleteSessionToken = AutocompleteSessionToken()
    }
}
