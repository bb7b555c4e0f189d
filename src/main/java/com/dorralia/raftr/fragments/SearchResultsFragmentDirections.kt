/*
 * Builds the one navigation action from the search results screen to the message composer, packing
 * its two arguments into a Bundle.
 */
package com.dorralia.raftr.fragments

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavDirections
import com.dorralia.raftr.R

/** Actions from searchResultsFragment in main_navigation, in the form Safe Args generates. */
class SearchResultsFragmentDirections private constructor() {
    /**
     * As a data class, two actions are equal when their ids and Bundle references are equal.
     */
    private data class Action(override val actionId: Int, override val arguments: Bundle) : NavDirections

    companion object {
        fun actionSearchResultsFragmentToCreateMessageFragment(
            messageType: CreateMessageFragment.NewMessageType = CreateMessageFragment.NewMessageType.ALL,
            messageImageUri: Uri? = null,
        ): NavDirections = Action(R.id.action_searchResultsFragment_to_createMessageFragment, Bundle().apply {
            putSerializable("messageType", messageType)
            // Both keys are always put, so a missing image URI is stored as null.
            putParcelable("messageImageUri", messageImageUri)
        })
    }
}
