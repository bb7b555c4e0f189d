package com.dorralia.raftr.events

class InviteNextClicked(selectedUsers: List<Int>)
