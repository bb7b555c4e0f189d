/*
 * An empty class whose type is the signal.
 */
package com.dorralia.raftr.events.userprofile

class LoadMoreUserRaftsEvent
