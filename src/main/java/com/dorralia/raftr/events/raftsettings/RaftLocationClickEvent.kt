/*
 * An empty type whose instances hold no data.
 */
package com.dorralia.raftr.events.raftsettings

class RaftLocationClickEvent
