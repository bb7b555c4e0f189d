package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentModel

/** The raft whose events the raft-level events screen shows. */
class RaftLevelEventsModel : BaseFragmentModel() {
    var raft: Raft? = null
}
