/*
 * Three fixed states for the settings screen, which starts in Idle.
 */
package com.dorralia.raftr.settings

sealed class SettingsState {
    object Idle : SettingsState()
    object DeleteRequestSent : SettingsState()
    object UserLoggedOut : SettingsState()
}
