/*
 * Wraps one ExoPlayer that plays looping, muted video in an optional PlayerView. The constructor
 * builds the player with a standard-definition cap, a cookie-handling HTTP source and looping
 * turned on. playUrl and playHls then queue an item, prepare it, mute, notify the listener and
 * pause, so playback starts only when play() is called. After release() the player is null and
 * every control method returns early; nothing here builds a new player, so a released handler does
 * nothing.
 */
package com.dorralia.raftr.widgets

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

class ExoVideoHandler(private val context: Context, private val video: PlayerView?) {

    fun interface OnPreparedListener{
        fun onPrepared()
    }
    private var player: ExoPlayer? = null
    private var listener: OnPreparedListener? = null
    init{
        initializePlayer()
    }

    private fun initializePlayer(){
        if (this.player == null) {
            val trackSelector = DefaultTrackSelector(context)
            // Caps track selection at standard-definition video, so higher-resolution renditions
            // of a stream are skipped.
            trackSelector.setParameters(
                trackSelector.buildUponParameters().setMaxVideoSizeSd()
            )
            val factory: MediaSource.Factory = DefaultMediaSourceFactory(getHttpDatSourceFactory())

            this.player = ExoPlayer.Builder(context)
                .setMediaSourceFactory(factory)
                .setTrackSelector(trackSelector)
                .build()
            this.player?.playWhenReady = true
            // REPEAT_MODE_ALL loops the whole playlist. Because playUrl and playHls append items
            // rather than replace them, two calls make the player cycle through both items.
            this.player?.repeatMode = Player.REPEAT_MODE_ALL
            this.video?.player = this.player
        }
    }

    fun playUrl(url : String?){

        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .build()
        this.player?.let{
            it.addMediaItem(mediaItem)
        }
        this.player?.prepare()
        mute()
        // The listener fires as soon as prepare() is issued and before pause(), so it must be set
        // through setListener before this call to be notified.
        listener?.onPrepared()
        pause()
    }
    fun playHls(url : String?){
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .build()
        this.player?.let{
            it.addMediaItem(mediaItem)
        }

        this.player?.prepare()
        mute()
        listener?.onPrepared()
        pause()

    }

    fun release(){
        this.player?.stop()
        this.player?.release()
        this.player = null
    }

    fun mute(){
        if(this.player == null){
            return
        }
        this.player?.volume = 0f
    }

    fun unmute(){
        if(this.player == null){
            return
        }
        this.player?.volume = 1f
    }


    fun setListener(listener: OnPreparedListener?){
        this.listener = listener
    }

    fun pause(){
        if(this.player == null){
            return
        }
        this.player?.playWhenReady = false

    }

    fun play(){
        if(this.player == null){
            return
        }
        this.player?.playWhenReady = true
    }

    private fun getHttpDatSourceFactory():DefaultHttpDataSource.Factory{
        // Installs a process-wide default CookieHandler that accepts cookies only from the server
        // that set them. DefaultHttpDataSource uses HttpURLConnection, which reads that default.
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        CookieHandler.setDefault(cookieManager)
        return DefaultHttpDataSource.Factory()
    }

}
