/*
 * Carries one Int pollOptionPk that is read-only.
 */
package com.dorralia.raftr.events.search

class RemoveVotePollEvent(val pollOptionPk: Int)
