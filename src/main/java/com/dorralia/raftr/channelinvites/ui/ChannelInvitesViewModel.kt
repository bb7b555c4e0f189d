package com.dorralia.raftr.channelinvites.ui

import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.channelinvites.model.ChannelInvitesRepository

/** The user's pending channel invites. */
class ChannelInvitesViewModel(channelInvitesRepository: ChannelInvitesRepository) : BaseViewModel()
