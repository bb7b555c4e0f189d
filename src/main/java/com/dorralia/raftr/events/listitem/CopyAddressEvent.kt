/*
 * Holds no fields, so it does not carry the address itself.
 */
package com.dorralia.raftr.events.listitem

class CopyAddressEvent
