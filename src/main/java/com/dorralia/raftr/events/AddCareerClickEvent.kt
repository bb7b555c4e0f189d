/*
 * A marker class with no fields; only its type carries meaning.
 */
package com.dorralia.raftr.events

class AddCareerClickEvent
