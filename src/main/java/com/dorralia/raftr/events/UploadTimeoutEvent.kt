package com.dorralia.raftr.events

/**
 * Field-less marker; it carries no upload details.
 */
class UploadTimeoutEvent
