/*
 * A no-op action, passed where a callback is required but nothing should happen.
 */
package com.dorralia.raftr.commentsList.ui

internal object AddMediaDialogEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
