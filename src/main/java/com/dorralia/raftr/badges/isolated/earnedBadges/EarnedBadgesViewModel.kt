package com.dorralia.raftr.badges.isolated.earnedBadges

import com.dorralia.raftr.badges.BadgesRepository
import com.dorralia.raftr.base.BaseViewModel

/** The earned-badges tab's view model; no screen in the tree calls into it yet. */
class EarnedBadgesViewModel(
    @Suppress("unused") private val badgesRepository: BadgesRepository
) : BaseViewModel()
