/*
 * Marker with no fields; only its type reports the outcome.
 */
package com.dorralia.raftr.events.forgotpassword

class ResetPasswordSuccessEvent
