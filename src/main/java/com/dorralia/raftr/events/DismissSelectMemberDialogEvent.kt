/*
 * A field-less marker; only its type reaches the receiver as the signal.
 */
package com.dorralia.raftr.events

class DismissSelectMemberDialogEvent
