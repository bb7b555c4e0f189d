package com.dorralia.raftr.events

/**
 * Holds the selected users as a list of Int ids.
 */
class InviteNextClicked(val selectedUsers: List<Int>)
