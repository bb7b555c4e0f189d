/*
 * Carries the raft pk as an Int, unlike the String pks used by the pin events.
 */
package com.dorralia.raftr.events.post

class OnPostRaftClicked(val raftPk: Int)
