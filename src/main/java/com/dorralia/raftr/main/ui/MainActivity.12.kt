package com.dorralia.raftr.main.ui

import android.content.Intent
import android.os.Parcelable
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import androidx.activity.result.ActivityResultLauncher
import androidx.navigation.fragment.NavHostFragment
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CodeInputActivity
import com.dorralia.raftr.activities.SelectPersonaActivity
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.common.ListSubtype
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.composer.AnnouncementComposerActivity
import com.dorralia.raftr.composer.EventComposerActivity
import com.dorralia.raftr.composer.ListComposerActivity
import com.dorralia.raftr.composer.PollComposerActivity
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.databinding.ActivityMainBinding
import com.dorralia.raftr.events.AddCareerClickEvent
import com.dorralia.raftr.events.EditCareerClickEvent
import com.dorralia.raftr.events.EditEducationClickEvent
import com.dorralia.raftr.events.home.ChangeActiveCommunitySuccessEvent
import com.dorralia.raftr.events.home.ShowChangedCommunityMessageEvent
import com.dorralia.raftr.events.newpost.DialogCreateAnnouncementEvent
import com.dorralia.raftr.events.newpost.DialogCreateChecklistEvent
import com.dorralia.raftr.events.newpost.DialogCreateDirectoryEvent
import com.dorralia.raftr.events.newpost.DialogCreateEvent
import com.dorralia.raftr.events.newpost.DialogCreateGuideEvent
import com.dorralia.raftr.events.newpost.DialogCreatePollEvent
import com.dorralia.raftr.events.newpost.DialogCreatePostEvent
import com.dorralia.raftr.events.newpost.DialogCreateVirtualTourEvent
import com.dorralia.raftr.events.posts.ExportEventToCalendarEvent
import com.dorralia.raftr.events.raftfp.PendingProductEmailSuccessEvent
import com.dorralia.raftr.events.userprofile.CommunityDetailReceivedEvent
import com.dorralia.raftr.events.userprofile.EditPhoneClickEvent
import com.dorralia.raftr.events.userprofile.JoinAnotherCommunityEvent
import com.dorralia.raftr.events.userprofile.OpenAllFriendsEvent
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.UserProfileFragment
import com.dorralia.raftr.globalCreate.GlobalCreateBottomSheetDialog
import com.dorralia.raftr.utils.ViewUtils
import java.io.Serializable
import java.util.Calendar

/**
 * Receives Otto bus events from its fragments and dialogs and turns them into navigation, composer
 * launches, calendar export and community switching.
 */
class MainActivity :
    BaseActivityKt() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Null until the global create sheet exists, so updateGlobalCreate does nothing before then.
     */
    private var globalCreateBottomSheetDialog: GlobalCreateBottomSheetDialog? = null

    private lateinit var navHostFragment: NavHostFragment

    private lateinit var communityJoinedActivityResult: ActivityResultLauncher<Intent>
    private lateinit var newPostActivityResult: ActivityResultLauncher<Intent>

    @Subscribe
    fun onCommunityDetailReceived(event: CommunityDetailReceivedEvent) {
        // Ends the loading shown while the community details were fetched; the single-persona path
        // shows it again for the join request.
        hideBaseLoading()

        val c = event.community

        // A single persona joins directly; otherwise the user picks one
        if (!c.personas.isNullOrEmpty() && c.personas?.size == 1) {
            // Exactly one persona is known here, so index 0 is that persona.
            val persona = c.personas!![0]
            showBaseLoading()
            viewModel.joinCommunity(c, persona.pk.toString(), null)
            return
        }

        // Reached when the persona list is null, empty or has more than one entry.
        val intent = Intent(this, SelectPersonaActivity::class.java)
        intent.putExtra("personas_list", c.personas as Serializable)
        intent.putExtra("community", c as Serializable)
        intent.putExtra("join_community", true)
        communityJoinedActivityResult.launch(intent)
    }

    @Subscribe
    fun onJoinAnotherCommunity(event: JoinAnotherCommunityEvent) {
        // Remembered before the code flow starts so the changed-community snackbar can switch back
        // to it.
        viewModel.previousCommunity = sharedPreferences.getOwnProfile().activeCommunity
        val intent = Intent(this, CodeInputActivity::class.java)
        intent.putExtra("join_community", true)
        communityJoinedActivityResult.launch(intent)
    }

    @Subscribe
    fun onChangeActiveCommunitySuccess(event: ChangeActiveCommunitySuccessEvent?) {
        // Cached topics belong to the community being left, so they are cleared before the refresh
        // and UI rebuild.
        sharedPreferences.removeTopicsData()

        viewModel.refreshCommunities()
        setupUi()
        updateGlobalCreate()

        val profile = sharedPreferences.getOwnProfile()
        setCustomNavigationView(profile)
        // Lets the fragment on screen react to the new active community.
        navHostFragment.getCurrentFragment(ChangeCommunitySuccessAction)
    }

    private fun updateGlobalCreate() {
        globalCreateBottomSheetDialog?.updateActiveCommunity()
    }

    @Subscribe
    fun onShowCommunityChangedMessage(event: ShowChangedCommunityMessageEvent) {
        showChangedCommunitySnackbar()
    }

    private fun showChangedCommunitySnackbar() {
        // The snackbar action switches back to the previous community
        ViewUtils.showCommunityChangedSnackbar(
            binding.root,
            sharedPreferences.getOwnProfile().activeCommunity,
        ) {
            showWaitOverlay()
            viewModel.setActiveCommunity(viewModel.previousCommunity)
            // Read right after the switch is requested, so the next snackbar action can target the
            // community just left.
            viewModel.previousCommunity = sharedPreferences.getOwnProfile().activeCommunity
        }
    }

    @Subscribe
    fun onExportEventToCalendar(ev: ExportEventToCalendarEvent) {
        val profile = sharedPreferences.getOwnProfile()

        // A post carrying an event is tracked as an event export; any other post is tracked as a
        // post export.
        ev.post.event?.let {
            Analytics.with(this)
                .track(
                    TrackEvents.onEventExportCalendar(
                        profile,
                        ev.post,
                        null,
                        null,
                        "Event Isolated",
                    ),
                )
        } ?: run {
            Analytics.with(this)
                .track(
                    TrackPosts.onPostExportToCalendar(
                        profile,
                        ev.post,
                        null,
                        null,
                        "Post Isolated",
                    ),
                )
        }

        val start = Calendar.getInstance()
        // Both dates are force-unwrapped, so the post must carry an event with a start and an end
        // date or this throws.
        start.time = ev.post.event?.startDate!!
        val end = Calendar.getInstance()
        end.time = ev.post.event?.endDate!!

        // Hands the event to the calendar app's insert screen; begin and end are epoch
        // milliseconds, the same value as Date.time.
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.timeInMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.timeInMillis)
            .putExtra(Events.TITLE, ev.post.event?.title)
            .putExtra(Events.DESCRIPTION, ev.post.event?.text)

        // The location extra is only added when the event has a location.
        ev.post.event?.location?.let {
            intent.putExtra(Events.EVENT_LOCATION, ev.post.event?.location?.address)
        }

        startActivity(intent)
        // Tracked after the calendar screen is started.
        viewModel.trackExportToCalendar(ev.post.event!!)
    }

    @Subscribe
    fun onEditPhoneNumber(event: EditPhoneClickEvent) {
        navHostFragment.getCurrentFragment(EditPhoneNumberAction(event, this))
    }

    @Subscribe
    fun onEditCareer(event: AddCareerClickEvent) {
        navHostFragment.getCurrentFragment(AddCareerAction)
    }

    @Subscribe
    fun onEditCareer(event: EditCareerClickEvent) {
        navHostFragment.getCurrentFragment(EditCareerAction(event))
    }

    @Subscribe
    fun onEditCareer(event: EditEducationClickEvent) {
        navHostFragment.getCurrentFragment(EditEducationAction(event))
    }

    @Subscribe
    fun onOpenAllFriends(event: OpenAllFriendsEvent) {
        // Only the two profile fragments respond; any other fragment on screen ignores the event.
        navHostFragment.getCurrentFragment { fragment ->
            when (fragment) {
                is MyProfileFragment -> {
                    // On the own profile the activity's profile is passed as the profile being
                    // viewed.
                    trackProfileSectionOpened(
                        event.section,
                        profile,
                    )
                    if (sharedPreferences.getOwnProfile() != null) {
                        fragment.showAllFriends(
                            sharedPreferences.getOwnProfile().pk.toInt(),
                            event.initialTab,
                        )
                    }
                }
                is UserProfileFragment -> {
                    // Without a profile in the event nothing is tracked or opened.
                    event.profile?.let { otherProfile ->
                        trackProfileSectionOpened(
                            event.section,
                            otherProfile,
                        )
                        fragment.showAllFriends(otherProfile.pk.toInt(), event.initialTab)
                    }
                }
            }
        }
    }

    /**
     * Records which profile section was opened, with the activity's profile as the viewer.
     */
    private fun trackProfileSectionOpened(
        section: String?,
        otherProfile: Profile,
    ) {
        Analytics.with(this)
            .track(
                TrackProfile.onSectionOpened(
                    profile,
                    otherProfile,
                    section,
                ),
            )
    }

    @Subscribe
    fun onDialogCreatePost(event: DialogCreatePostEvent) {
        val intent = Intent(this, PostComposerActivity::class.java).apply {
            putExtra("create_context", event.createContext)
            event.raft?.let { putExtra("raft_info_data", it as Serializable) }
            // An empty post type is treated the same as a missing one.
            event.postType?.takeIf { it.isNotEmpty() }?.let {
                putExtra("new_post_type", event.postType)
            }
            event.media?.let { putExtra("media_uri", it as Parcelable) }
            // Contextual composers report their result back
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                // Inside apply, this is the intent; launching through the result launcher lets the
                // caller get the composer's result.
                newPostActivityResult.launch(this)
                // Leaves the handler so the same intent is not also started by startActivity
                // below.
                return
            }
        }
        // Non-contextual composers are started without waiting for a result.
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateEvent(event: DialogCreateEvent) {
        val intent = Intent(this, EventComposerActivity::class.java).apply {
            putExtra("create_context", event.createContext)
            // The event composer always gets the event post type, and a locked room when one is
            // given.
            putExtra("new_post_type", "new_event_post")
            event.raft?.let { putExtra("raft_info_data", it as Serializable) }
            event.room?.let { putExtra("locked_room", it as Serializable) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreatePoll(event: DialogCreatePollEvent) {
        val intent = Intent(this, PollComposerActivity::class.java).apply {
            putExtra("create_context", event.createContext)
            event.raft?.let { putExtra("raft_info_data", it as Serializable) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateChecklist(event: DialogCreateChecklistEvent) {
        val intent = Intent(this, ListComposerActivity::class.java).apply {
            putExtra("new_post_type", "new_list_post")
            // All four list composers share one activity; the list subtype id picks checklist,
            // directory, guide or virtual tour.
            putExtra("new_list_type", ListSubtype.Checklist.id)
            event.raft?.let { putExtra("raft_info_data", it as Serializable) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateDirectory(event: DialogCreateDirectoryEvent) {
        val intent = Intent(this, ListComposerActivity::class.java).apply {
            putExtra("new_post_type", "new_list_post")
            putExtra("new_list_type", ListSubtype.Directory.id)
            event.raft?.let { putExtra("raft_info_data", it as Serializable) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateGuide(event: DialogCreateGuideEvent) {
        val intent = Intent(this, ListComposerActivity::class.java).apply {
            putExtra("new_post_type", "new_list_post")
            putExtra("new_list_type", ListSubtype.Guide.id)
            event.raft?.let { putExtra("raft_info_data", it as Serializable) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateVirtualTour(event: DialogCreateVirtualTourEvent) {
        val intent = Intent(this, ListComposerActivity::class.java).apply {
            putExtra("new_post_type", "new_list_post")
            putExtra("new_list_type", ListSubtype.VirtualTour.id)
            event.raft?.let { putExtra("raft_info_data", it as Serializable) }
            event.contextualFlag?.takeIf { flag -> flag == true }?.let {
                putExtra("contextual_flag", true)
                putExtra("contextual_type", event.contextualType)
                putExtra("contextual_bookmark_filter", event.contextualBookmark as Serializable?)
                newPostActivityResult.launch(this)
                return
            }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onDialogCreateAnnouncement(event: DialogCreateAnnouncementEvent) {
        val intent = Intent(this, AnnouncementComposerActivity::class.java).apply {
            // Unlike the other composers, the raft goes under the key raft, and this path is never
            // contextual.
            putExtra("should_update_community", true)
            event.raft?.let { putExtra("raft", it as Serializable) }
        }
        startActivity(intent)
    }

    @Subscribe
    fun onPendingProductSuccessEvent(event: PendingProductEmailSuccessEvent) {
        // Ends the loading shown while the pending product email was sent, before the result
        // dialog appears.
        hideBaseLoading()
        ViewUtils.makeAlertDialog(
            this,
            event.response.title,
            event.response.text,
            R.string.ok,
            { dialog, _ ->
                dialog.dismiss()
            },
            null,
            null,
            false,
        ).show()
    }
}
