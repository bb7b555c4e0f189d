package com.dorralia.raftr.fragments

/**
 * Creates a predefined no operation action
 */
internal object NoOpAction : () -> Unit {
    /**
     * Fits wherever a () -> Unit is expected; calling it changes nothing.
     */
    override fun invoke() {
        doNothing()
    }

    private fun doNothing() {
        //No op
    }
}
