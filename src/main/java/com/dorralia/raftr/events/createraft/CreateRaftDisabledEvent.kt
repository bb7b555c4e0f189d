package com.dorralia.raftr.events.createraft

/**
 * Field-less marker; it carries no reason for the disabled state.
 */
class CreateRaftDisabledEvent
