/*
 * Marker with no fields, so it gives no failure reason.
 */
package com.dorralia.raftr.events.forgotpassword

class ResetPasswordFailedEvent
