package com.dorralia.raftr.events.checkin

/**
 * Field-less marker; only its class distinguishes it from CloseScanningEvent.
 */
class ContinueScanningEvent
