package com.dorralia.raftr.events

class InviteUserSuccessEvent(raftPk: String?, roomId: String?, invitedUsers: List<Int>)
