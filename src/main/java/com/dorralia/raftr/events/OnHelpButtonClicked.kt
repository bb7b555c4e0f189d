package com.dorralia.raftr.events

/**
 * Empty marker class; creating one carries no values to the receiver.
 */
class OnHelpButtonClicked
