/*
 * Holds no data and, unlike the recent-posts success type, carries no list.
 */
package com.dorralia.raftr.events.raftfp

class FetchRaftSuccessEvent
