/*
 * A singleton no-argument callback whose invoke does nothing when called.
 */
package com.dorralia.raftr.home.ui

internal object HomeFragmentContextualCreateAdapterLambda4 : () -> Unit {
    override fun invoke() {}
}
