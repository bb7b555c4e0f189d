/*
 * Accepts a Boolean and ignores it, so invoking this has no effect.
 */
package com.dorralia.raftr.home.ui

internal object HomeFragmentChatFragmentLambda : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {}
}
