/*
 * Empty marker class; its type alone tells receivers what happened.
 */
package com.dorralia.raftr.events

class ExploreNotificationClicked
