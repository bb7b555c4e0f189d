/*
 * Holds no data at all, so only its type carries any meaning.
 */
package com.dorralia.raftr.explore

class ViewNotificationsNudgeClickEvent
