/*
 * Holds what the user picks for a new channel (raft, topic, privacy level) and creates it. An
 * icon, if given, is uploaded first, because the create body needs the uploaded image's pk.
 * Outcomes go into a buffered Channel read once as a flow. Field errors from the backend become
 * OnCreateChannelFailed messages rather than generic errors.
 */
package com.dorralia.raftr.channelComposer

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.CreateChannelBody
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.base.extractErrorDetail
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

/** The new channel being composed in a raft: name, tagline, icon, privacy level and topic. */
class ChannelComposerViewModel(private val repository: ChannelComposerRepository) : BaseViewModel() {

    /**
     * Read only when the channel is created; a null raft sends a null raft pk.
     */
    var raft: Raft? = null
    var topic: Topic? = null
    var mediaUri: String? = null

    /** 1 public, 2 private, 3 secret. */
    var privacyLevel = 1

    private val channelComposerStates = Channel<ChannelComposerState>(Channel.BUFFERED)
    /**
     * Each state goes to one collector and is not replayed after a configuration change.
     */
    val channelComposerStatesAsFlow = channelComposerStates.receiveAsFlow()

    /** Shows the composer tooltip while the user has not seen it. */
    fun fetchTooltip(profile: Profile?) {
        viewModelScope.launch {
            // A null profile or a null tooltip list counts as already viewed, and the screen is
            // told so at once.
            if (profile?.unviewedTooltips?.contains(TooltipData.CHANNEL_COMPOSER.pk) != true) {
                channelComposerStates.send(ChannelComposerState.OnTooltipViewed)
                return@launch
            }
            val response = raftrCall { repository.fetchTooltip(TooltipData.CHANNEL_COMPOSER.pk) }
            // A failed fetch sends nothing, so no tooltip appears.
            if (response is RaftrResponse.Success) channelComposerStates.send(ChannelComposerState.OnTooltipReceived(response.data))
        }
    }

    /** Uploads the icon (if any), then creates the channel in [raft]. */
    fun createOrUpdateChannel(name: String, tagline: String?, image: MultipartBody.Part?) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            var avatarPk: Int? = null
            if (image != null) {
                val upload = raftrCall { repository.uploadImage(image) }
                // A failed upload stops before the channel is created. Loading is reset first so
                // the screen is not left with a spinner.
                if (upload !is RaftrResponse.Success) {
                    handleLoading(LoadingState.OnIdle)
                    channelComposerStates.send(ChannelComposerState.OnUploadImageFailed)
                    return@launch
                }
                avatarPk = upload.data.pk
            }
            // tagline goes in the description position; privacyLevel is whatever the user last
            // set, 1 if untouched.
            val body = CreateChannelBody(name, raft?.pk, tagline, privacyLevel, avatarPk, topic)
            when (val response = raftrCall { repository.createChannel(body) }) {
                is RaftrResponse.Success -> channelComposerStates.send(ChannelComposerState.OnCreateChannelSuccess(response.data))
                is RaftrResponse.Pair -> channelComposerStates.send(
                    ChannelComposerState.OnCreateChannelFailed(extractErrorDetail(response.errorType.second.toString()))
                )
                is RaftrResponse.Error -> channelComposerStates.send(ChannelComposerState.OnCreateChannelFailed(response.message))
                else -> handleError(response)
            }
            // Reached after success and after each failure branch except a failed upload, which
            // returned earlier.
            handleLoading(LoadingState.OnIdle)
        }
    }
}
