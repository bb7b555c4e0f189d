/*
 * Has no fields or constructor arguments.
 */
package com.dorralia.raftr.events.userprofile

class ReportUserEvent
