/*
 * Carries the email as a non-null String; nothing here checks its format.
 */
package com.dorralia.raftr.events.forgotpassword

class SendPasswordResetEvent(val email: String)
