/*
 * Applies a raft chosen in another screen. Only a successful result whose guest_type extra is
 * "raft" is used. Its serialized raft goes to updateRaft, and then onCrossPostRaftSelected is
 * called with null.
 */
package com.dorralia.raftr.composer

import android.content.Intent

import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.common.extensions.getSerializableCompat

class SelectRaftResultCallback(private val composer: ComposerActivity) : (Boolean, Intent?) -> Unit {
    override fun invoke(isSuccess: Boolean, intent: Intent?) {
        if (isSuccess && intent != null && "raft" == intent.getStringExtra("guest_type")) {
            val selectedRaft = intent.getSerializableCompat<Raft>("raft", Raft::class.java)
            composer.updateRaft(selectedRaft)
            composer.onCrossPostRaftSelected(null)
        }
    }
}
