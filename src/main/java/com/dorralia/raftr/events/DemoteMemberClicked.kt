/*
 * Holds the member id as text; it carries no other data.
 */
package com.dorralia.raftr.events

class DemoteMemberClicked(val memberId: String)
