/*
 * Starts the single Koin dependency-injection container for the app and registers the application
 * Context plus the modules listed here, so their definitions can be injected from any class.
 * RaftrApplication.startKoin has to run before any class asks Koin for a dependency, and it can
 * run only once, because Koin's global context throws if it is started a second time. Koin
 * resolves definitions when they are requested, not when they are loaded. So a module may depend
 * on types declared in another module no matter where either appears in the list.
 */
package com.dorralia.raftr.common.extensions

import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.common.di.academicProfileModule
import com.dorralia.raftr.common.di.advisorDetailModule
import com.dorralia.raftr.common.di.alertMessageModule
import com.dorralia.raftr.common.di.allFriendsModule
import com.dorralia.raftr.common.di.postSelectionModule
import com.dorralia.raftr.common.di.availableBadgesModule
import com.dorralia.raftr.common.di.badgesModule
import com.dorralia.raftr.common.di.cacheModule
import com.dorralia.raftr.common.di.campusAppModule
import com.dorralia.raftr.common.di.changePasswordModule
import com.dorralia.raftr.common.di.channelComposerModule
import com.dorralia.raftr.common.di.channelInvitesModule
import com.dorralia.raftr.common.di.chatPollsModule
import com.dorralia.raftr.common.di.chatRoomModule
import com.dorralia.raftr.common.di.chatRoomsModule
import com.dorralia.raftr.common.di.checkInMembersModule
import com.dorralia.raftr.common.di.checkOutMembersModule
import com.dorralia.raftr.common.di.commentsListModule
import com.dorralia.raftr.common.di.composerModule
import com.dorralia.raftr.common.di.courseDetailModule
import com.dorralia.raftr.common.di.raftComposerModule
import com.dorralia.raftr.common.di.crossPostModule
import com.dorralia.raftr.common.di.discoveryModule
import com.dorralia.raftr.common.di.earnedBadgesModule
import com.dorralia.raftr.common.di.editChatNotificationSettingsModule
import com.dorralia.raftr.common.di.editProfileModule
import com.dorralia.raftr.common.di.editRaftNotificationSettingsModule
import com.dorralia.raftr.common.di.eventModule
import com.dorralia.raftr.common.di.exploreModule
import com.dorralia.raftr.common.di.financialDetailModule
import com.dorralia.raftr.common.di.getStartedModule
import com.dorralia.raftr.common.di.homeModule
import com.dorralia.raftr.common.di.imagesModule
import com.dorralia.raftr.common.di.interestModule
import com.dorralia.raftr.common.di.isolatedBadgesModule
import com.dorralia.raftr.common.di.isolatedViewModule
import com.dorralia.raftr.common.di.joinRaftChannelModule
import com.dorralia.raftr.common.di.leaderTransferModule
import com.dorralia.raftr.common.di.listItemModule
import com.dorralia.raftr.common.di.listItemModuleLegacy
import com.dorralia.raftr.common.di.mainModule
import com.dorralia.raftr.common.di.messagesModule
import com.dorralia.raftr.common.di.notificationSettingsModule
import com.dorralia.raftr.common.di.notificationsModule
import com.dorralia.raftr.common.di.notificationsTroubleshootModule
import com.dorralia.raftr.common.di.onboardingModule
import com.dorralia.raftr.common.di.pexelsModule
import com.dorralia.raftr.common.di.pollModule
import com.dorralia.raftr.common.di.postModule
import com.dorralia.raftr.common.di.postsModule
import com.dorralia.raftr.common.di.profileModule
import com.dorralia.raftr.common.di.qrScanModule
import com.dorralia.raftr.common.di.raftChannelModule
import com.dorralia.raftr.common.di.raftFrontPageModule
import com.dorralia.raftr.common.di.raftHomeModule
import com.dorralia.raftr.common.di.raftLocationModule
import com.dorralia.raftr.common.di.raftModule
import com.dorralia.raftr.common.di.raftTopicsModule
import com.dorralia.raftr.common.di.reactionsModule
import com.dorralia.raftr.common.di.reactivateSuspendedDeletedModule
import com.dorralia.raftr.common.di.recentSearchModule
import com.dorralia.raftr.common.di.requestToJoinModule
import com.dorralia.raftr.common.di.settingsModule
import com.dorralia.raftr.common.di.sharedPreferencesModule
import com.dorralia.raftr.common.di.sisDetailModule
import com.dorralia.raftr.common.di.streamModule
import com.dorralia.raftr.common.di.suspendDeleteModule
import com.dorralia.raftr.common.di.userEventModule
import com.dorralia.raftr.common.di.userModule
import com.dorralia.raftr.common.di.videosModule
import com.dorralia.raftr.common.di.yourRaftsModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

/**
 * Extension on the app's Application subclass, so the container is built from its context. The
 * call inside passes a lambda, so it resolves to Koin's top-level startKoin and not to this
 * no-argument extension, which would recurse.
 */
fun RaftrApplication.startKoin(){

    // Builds the KoinApplication from the block and installs it as the global context. After this
    // returns, get() and inject() calls from any class resolve against it.
    startKoin {
        // Limits Koin's Android logging to errors, so lookups and instance creation are not logged
        // at lower levels such as INFO or DEBUG. Lowering the level helps when tracing a missing
        // definition.
        androidLogger(Level.ERROR)
        // Registers the application context, not an Activity. Definitions that receive it through
        // androidContext() therefore hold a Context that lives as long as the process, not one
        // tied to a single screen.
        androidContext(applicationContext)
        // Loads every listed module in one call. A new feature module must be added here, or
        // requests for its types fail at resolution with a missing-definition error. When two
        // modules define the same type without a qualifier, Koin's override setting decides which
        // definition is used, so duplicate definitions need checking.
        modules(
            sharedPreferencesModule,
            getStartedModule,
            editProfileModule,
            allFriendsModule,
            commentsListModule,
            raftModule,
            userModule,
            postModule,
            raftHomeModule,
            chatRoomModule,
            chatRoomsModule,
            homeModule,
            mainModule,
            notificationsModule,
            interestModule,
            postsModule,
            messagesModule,
            imagesModule,
            videosModule,
            channelInvitesModule,
            streamModule,
            yourRaftsModule,
            discoveryModule,
            exploreModule,
            raftFrontPageModule,
            raftChannelModule,
            joinRaftChannelModule,
            listItemModuleLegacy,
            listItemModule,
            notificationSettingsModule,
            editChatNotificationSettingsModule,
            editRaftNotificationSettingsModule,
            reactionsModule,
            cacheModule,
            profileModule,
            settingsModule,
            leaderTransferModule,
            raftTopicsModule,
            raftComposerModule,
            chatPollsModule,
            pexelsModule,
            userEventModule,
            raftLocationModule,
            notificationsTroubleshootModule,
            campusAppModule,
            courseDetailModule,
            advisorDetailModule,
            academicProfileModule,
            isolatedViewModule,
            eventModule,
            composerModule,
            crossPostModule,
            pollModule,
            requestToJoinModule,
            channelComposerModule,
            changePasswordModule,
            sisDetailModule,
            financialDetailModule,
            suspendDeleteModule,
            reactivateSuspendedDeletedModule,
            badgesModule,
            checkOutMembersModule,
            checkInMembersModule,
            qrScanModule,
            availableBadgesModule,
            earnedBadgesModule,
            postSelectionModule,
            isolatedBadgesModule,
            onboardingModule,
            recentSearchModule,
            alertMessageModule
        )
    }
}
