package com.dorralia.raftr.chatRooms.ui

/** The shimmer covers the first page; the progress overlay covers actions on one room. */
sealed class ChatRoomsLoadingState {
    object ShowShimmer : ChatRoomsLoadingState()
    object HideShimmer : ChatRoomsLoadingState()
    object ShowProgress : ChatRoomsLoadingState()
    object HideProgress : ChatRoomsLoadingState()
}
