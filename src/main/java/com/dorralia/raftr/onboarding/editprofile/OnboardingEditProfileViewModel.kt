/*
 * Runs the requests of the onboarding profile step in viewModelScope and reports each outcome
 * through one StateFlow. Uploading a picture stores its pk in profileImagePk, which the screen is
 * expected to put into the EditProfileData it passes to editProfile later. Every request shows
 * loading and clears it after success or error. Errors become a message string through messageOf.
 */
package com.dorralia.raftr.onboarding.editprofile

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.body.EditProfileData
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.base.extractErrorDetail
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.images.ImagesRepository
import com.dorralia.raftr.repository.user.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

/** The onboarding profile step: uploads the picture, then saves names, bio and picture. */
class OnboardingEditProfileViewModel(
    private val userRepository: UserRepository,
    private val imagesRepository: ImagesRepository
) : BaseViewModel() {

    /**
     * A StateFlow drops an equal value, so two OnImageUploaded posts in a row are seen only once.
     */
    private val _viewState = MutableStateFlow<OnboardingEditProfileState>(OnboardingEditProfileState.OnIdle)
    val viewState: StateFlow<OnboardingEditProfileState> = _viewState

    /** The uploaded picture to save with the profile; null keeps the current one. */
    var profileImagePk: Int? = null

    fun uploadImage(image: MultipartBody.Part) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { imagesRepository.uploadImage(image) }) {
                is RaftrResponse.Success -> {
                    // The pk is set before the state is posted, so a collector reacting to
                    // OnImageUploaded already sees it.
                    profileImagePk = response.data.pk
                    _viewState.value = OnboardingEditProfileState.OnImageUploaded
                }
                else -> _viewState.value = OnboardingEditProfileState.OnError(messageOf(response))
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun editProfile(editProfileData: EditProfileData) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { userRepository.updateUser(editProfileData) }) {
                is RaftrResponse.Success -> {
                    // Expires the user cache on success, so later reads fetch the new profile.
                    userRepository.markUserCacheExpired()
                    _viewState.value = OnboardingEditProfileState.OnProfileUpdated(response.data)
                }
                else -> _viewState.value = OnboardingEditProfileState.OnError(messageOf(response))
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /** Removes the stored picture at once, as the profile editor does. */
    fun removeProfileImage() {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { userRepository.removeProfileImage() }) {
                is RaftrResponse.Success -> userRepository.markUserCacheExpired()
                else -> _viewState.value = OnboardingEditProfileState.OnError(messageOf(response))
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    /**
     * A Pair error gives the detail extracted from the text of its errorType's second value, an
     * Error gives its message, and anything else gives an empty string.
     */
    private fun messageOf(response: RaftrResponse<*>): String = when (response) {
        is RaftrResponse.Pair -> extractErrorDetail(response.errorType.second.toString())
        is RaftrResponse.Error -> response.message
        else -> ""
    }
}
