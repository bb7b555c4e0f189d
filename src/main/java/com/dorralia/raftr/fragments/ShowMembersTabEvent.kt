/*
 * Carries no data; receivers can tell it only by its type.
 */
package com.dorralia.raftr.fragments

class ShowMembersTabEvent
