/*
 * Stamps a Track with one of four fixed category values under the key "category", through
 * companion helpers that take any Track, so no TrackCategory instance is needed. Each helper
 * writes the same key and value through both addProperties and addParam.
 */
package com.dorralia.raftr.analytics.common

import com.dorralia.raftr.analytics.Track

class TrackCategory(event: String) : Track(event) {
    companion object {
        // Property Keys
        private const val CATEGORY = "category"

        // Values
        private const val CATEGORY_NAVIGATION = "Navigation"
        private const val CATEGORY_CONTENT = "Content"
        private const val CATEGORY_INTERACTIONS = "Interactions"
        private const val CATEGORY_ACCOUNT = "Account"

        fun addContentCategory(trackInput: Track) {
            trackInput.addProperties(CATEGORY, CATEGORY_CONTENT)
            // Both calls carry the same pair; the four helpers differ only in which value constant
            // they pass.
            trackInput.addParam(CATEGORY, CATEGORY_CONTENT)
        }

        fun addInteractionsCategory(trackInput: Track) {
            trackInput.addProperties(CATEGORY, CATEGORY_INTERACTIONS)
            trackInput.addParam(CATEGORY, CATEGORY_INTERACTIONS)
        }

        fun addAccountCategory(trackInput: Track) {
            trackInput.addProperties(CATEGORY, CATEGORY_ACCOUNT)
            trackInput.addParam(CATEGORY, CATEGORY_ACCOUNT)
        }

        fun addNavigationCategory(trackInput: Track) {
            trackInput.addProperties(CATEGORY, CATEGORY_NAVIGATION)
            trackInput.addParam(CATEGORY, CATEGORY_NAVIGATION)
        }
    }


}
