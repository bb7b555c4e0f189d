/*
 * Declares three Koin modules for the notification-setting screens, each registering a repository
 * as a singleton and a view model that receives it. The repositories pull shared repositories such
 * as RaftRepository from the Koin graph, so those must be defined in another module loaded with
 * these.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.editnotificationsetting.EditChatNotificationSettingRepository
import com.dorralia.raftr.editnotificationsetting.EditChatNotificationSettingViewModel
import com.dorralia.raftr.editnotificationsetting.EditRaftNotificationSettingRepository
import com.dorralia.raftr.editnotificationsetting.EditRaftNotificationSettingViewModel
import com.dorralia.raftr.notificationSettings.NotificationSettingsClient
import com.dorralia.raftr.notificationSettings.NotificationSettingsRepository
import com.dorralia.raftr.notificationSettings.NotificationSettingsViewModel
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.repository.raft.RaftRepository
import com.dorralia.raftr.repository.user.UserRepository
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val notificationSettingsModule =
  module(createdAtStart = false, override = true) {
    single { NotificationSettingsClient() }
    single {
      // The client resolves to the single instance declared just above.
      NotificationSettingsRepository(
        get<MessagesRepository>(),
        get<RaftRepository>(),
        get<UserRepository>(),
        get<NotificationSettingsClient>(),
      )
    }
    // The viewModel definition gives each owning screen its own instance, while the repository
    // stays shared.
    viewModel { NotificationSettingsViewModel(get<NotificationSettingsRepository>()) }
  }

val editChatNotificationSettingsModule =
  module(createdAtStart = false, override = true) {
    single { EditChatNotificationSettingRepository(get<ChatRoomsRepository>()) }
    viewModel { EditChatNotificationSettingViewModel(get<EditChatNotificationSettingRepository>()) }
  }

val editRaftNotificationSettingsModule =
  module(createdAtStart = false, override = true) {
    single { EditRaftNotificationSettingRepository(get<RaftRepository>()) }
    viewModel { EditRaftNotificationSettingViewModel(get<EditRaftNotificationSettingRepository>()) }
  }
