package com.dorralia.raftr.events.emailinput

/**
 * Field-less marker; it carries no provider or email.
 */
class SSOLoginClickEvent
