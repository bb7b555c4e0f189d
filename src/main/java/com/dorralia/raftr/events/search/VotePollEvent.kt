/*
 * Carries one Int pollOptionPk, the same shape as RemoveVotePollEvent.
 */
package com.dorralia.raftr.events.search

class VotePollEvent(val pollOptionPk: Int)
