/*
 * Keeps a single lazily created player that outlives any one view. prepareExoPlayerForUri builds
 * or reuses it and attaches it to the given view. goToForeground and goToBackground resume or
 * pause it and toggle keep-screen-on for the registered activity, and releaseVideoPlayer frees it
 * all. The activity is held weakly, so a finished one is not kept alive.
 */
package com.dorralia.raftr.adapters

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.WindowManager
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.lang.ref.WeakReference

/**
 * The one full-screen video player, kept across the video activity's recreation: the same uri
 * keeps its playback position, and the player is only moved to the new view.
 */
class ExoPlayerVideoHandler private constructor() {
    private var player: ExoPlayer? = null
    private var playerUri: Uri? = null
    private var playerView: PlayerView? = null
    private var activity: WeakReference<Activity>? = null
    /**
     * The play state to restore on goToForeground; a newly built player sets it to true, so it
     * plays on first foreground.
     */
    private var wasPlaying = false

    fun setActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun prepareExoPlayerForUri(context: Context, uri: Uri, view: PlayerView, isHls: Boolean) {
        // A player is rebuilt only when none exists or the uri differs; the same uri keeps the old
        // player and its position.
        if (player == null || uri != playerUri) {
            player?.release()
            val item = MediaItem.Builder().setUri(uri).apply {
                if (isHls) setMimeType(MimeTypes.APPLICATION_M3U8)
            }.build()
            player = ExoPlayer.Builder(context).build().apply {
                setMediaItem(item)
                prepare()
            }
            playerUri = uri
            wasPlaying = true
        }
        // The old view lets go before the new one takes the player, so one player never drives two
        // views.
        playerView?.player = null
        playerView = view
        view.player = player
    }

    fun goToForeground() {
        player?.playWhenReady = wasPlaying
        activity?.get()?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun goToBackground() {
        player?.let {
            // Saved so a video the user paused stays paused after returning.
            wasPlaying = it.playWhenReady
            it.playWhenReady = false
        }
        activity?.get()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun releaseVideoPlayer() {
        playerView?.player = null
        playerView = null
        player?.release()
        player = null
        playerUri = null
        activity = null
    }

    companion object {
        private var instance: ExoPlayerVideoHandler? = null

        @JvmStatic
        fun getInstance(): ExoPlayerVideoHandler? {
            if (instance == null) instance = ExoPlayerVideoHandler()
            return instance
        }
    }
}
