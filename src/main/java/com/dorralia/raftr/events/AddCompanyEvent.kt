/*
 * Holds no readable property; the name is only a constructor argument.
 */
package com.dorralia.raftr.events

class AddCompanyEvent(name: String)
