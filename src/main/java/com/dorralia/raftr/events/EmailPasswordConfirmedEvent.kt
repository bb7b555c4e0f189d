/*
 * Email and password are constructor arguments only; no property keeps them.
 */
package com.dorralia.raftr.events

class EmailPasswordConfirmedEvent(email: String, password: String)
