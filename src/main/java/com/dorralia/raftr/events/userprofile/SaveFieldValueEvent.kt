/*
 * Carries one non-null String value fixed at construction.
 */
package com.dorralia.raftr.events.userprofile

class SaveFieldValueEvent(val value: String)
