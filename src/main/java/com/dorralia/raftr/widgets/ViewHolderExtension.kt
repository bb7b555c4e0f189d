package com.dorralia.raftr.widgets

import android.content.Context
import android.view.View
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

/**
 * A feed row that can play a video in [playerView]: the adapter gives the url, and pauses,
 * resumes and mutes every such row together. The player is made for the first url and released
 * by [stopVideo] (when the row is recycled or shows no video any more).
 */
abstract class ViewHolderExtension(
    itemView: View,
    private val context: Context,
    private val playerView: PlayerView?,
) : RecyclerView.ViewHolder(itemView) {
    private var handler: ExoVideoHandler? = null
    private var hasVideo = false

    /** Told once the video is prepared (the row then hides its placeholder). */
    @set:JvmName("assignListener")
    var listener: ExoVideoHandler.OnPreparedListener? = null
        set(value) {
            field = value
            handler?.setListener(value)
        }

    fun setListener(listener: ExoVideoHandler.OnPreparedListener?) {
        this.listener = listener
    }

    fun setHasVideo(hasVideo: Boolean) {
        this.hasVideo = hasVideo
    }

    fun setUrl(url: String?) {
        hasVideo = true
        newHandler().playUrl(url)
    }

    fun setHlsUrl(url: String?) {
        hasVideo = true
        newHandler().playHls(url)
    }

    fun mute() {
        handler?.mute()
        onMuteChanged(true)
    }

    fun unmute() {
        handler?.unmute()
        onMuteChanged(false)
    }

    fun playVideo() {
        if (hasVideo) handler?.play()
    }

    fun pauseVideo() {
        handler?.pause()
    }

    fun stopVideo() {
        handler?.release()
        handler = null
    }

    /** Shows whether the sound is off; rows with sound icons override it. */
    protected open fun onMuteChanged(muted: Boolean) {}

    private fun newHandler(): ExoVideoHandler {
        // A recycled row gets a fresh playlist rather than queueing after the last post's video.
        stopVideo()
        return ExoVideoHandler(context, playerView).also {
            it.setListener(listener)
            handler = it
        }
    }
}
