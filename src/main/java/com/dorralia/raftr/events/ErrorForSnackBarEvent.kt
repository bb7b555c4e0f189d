/*
 * Holds exactly one error message string, which cannot be null.
 */
package com.dorralia.raftr.events

class ErrorForSnackBarEvent(val errorMessage: String)
