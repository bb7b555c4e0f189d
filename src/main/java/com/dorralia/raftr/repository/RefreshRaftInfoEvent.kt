/*
 * Holds one Int raft pk and nothing else; it has no behaviour.
 */
package com.dorralia.raftr.repository

class RefreshRaftInfoEvent(val raftPk: Int)
