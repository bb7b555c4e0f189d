package com.dorralia.raftr.events.createpassword

/**
 * Holds one password string as a readable property.
 */
class ConfirmPasswordEvent(val password: String)
