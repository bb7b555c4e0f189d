package com.dorralia.raftr.rafthome

/**
 * Contextual create action that does nothing.
 */
internal object ContextualCreateNoOpAction : Function0<Unit> {
    /**
     * One shared instance serves every place that needs an inert action.
     */
    override fun invoke() {}
}
