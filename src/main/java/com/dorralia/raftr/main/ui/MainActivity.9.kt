package com.dorralia.raftr.main.ui

import android.graphics.Color
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.events.ForceHideWaitOverlayEvent
import com.dorralia.raftr.events.PermissionDeniedEvent
import com.dorralia.raftr.events.RaftNotificationClickEvent
import com.dorralia.raftr.events.ShowNotRaftMemberDialogEvent
import com.dorralia.raftr.events.createraft.StartCreateRaftEvent
import com.dorralia.raftr.events.home.MarkTooltipViewedEvent
import com.dorralia.raftr.events.home.StartBookmarksEvent
import com.dorralia.raftr.events.home.StartChannelEventsEvent
import com.dorralia.raftr.events.home.StartChannelMemberListEvent
import com.dorralia.raftr.events.home.StartChannelPollsEvent
import com.dorralia.raftr.events.home.StartChannelRequestsEvent
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.events.home.StartMediaGalleryEvent
import com.dorralia.raftr.events.post.OpenListLocationsMapEvent
import com.dorralia.raftr.events.raftfp.OpenMembersViewEvent
import com.dorralia.raftr.events.raftfp.OpenRaftSettingsEvent
import com.dorralia.raftr.events.raftsettings.OpenEditFieldEvent
import com.dorralia.raftr.events.raftsettings.OpenMemberManagementEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftJoinRequestsEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftPendingInvitationsEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftPrivacyEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftTopicAndCategoryEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.RaftSettingsFragment
import com.dorralia.raftr.fragments.SearchResultsFragment
import com.dorralia.raftr.fragments.SectionDetailFragment
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ViewUtils

/**
 * Screen host that turns Otto bus events into navigation and dialogs. Most handlers pass the event
 * to whichever fragment the nav host is showing.
 */
class MainActivity: BaseActivityKt() {

    private lateinit var navHostFragment: NavHostFragment

    /**
     * Otto calls this only for a public method taking a single event argument, so the signatures
     * must stay as they are.
     */
    @Subscribe
    fun onStartChannelMembers(event: StartChannelMemberListEvent) {
        // The cast is safe-call: if the visible fragment is not a HomeFragment, the event is
        // dropped silently with no fallback. The same holds for every navigation handler below.
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? HomeFragment)?.navigateToChannelMembers(event)
        }
    }

    @Subscribe
    fun onStartChannelRequests(event: StartChannelRequestsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? HomeFragment)?.navigateToChannelRequests(event)
        }
    }

    @Subscribe
    fun onStartInvitePeople(event: StartInvitePeopleEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? HomeFragment)?.navigateToInvitePeople(event)
        }
    }

    @Subscribe
    fun onStartChannelPolls(event: StartChannelPollsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? HomeFragment)?.navigateToChannelPolls(event)
        }
    }

    @Subscribe
    fun onStartMediaGallery(event: StartMediaGalleryEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? HomeFragment)?.navigateToMediaGallery(event)
        }
    }

    @Subscribe
    fun onStartBookmarks(event: StartBookmarksEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? HomeFragment)?.navigateToBookmarks(event)
        }
    }

    @Subscribe
    fun onStartChannelEvents(event: StartChannelEventsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? HomeFragment)?.navigateToChannelEvents(event)
        }
    }

    @Subscribe
    fun onStartCreateChannelEvent(event: StartCreateChannelEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? HomeFragment)?.navigateToCreateChannel(event)
        }
    }

    @Subscribe
    fun onHideWaitOverlay(event: ForceHideWaitOverlayEvent) {
        hideBaseLoading()
    }

    /**
     * Only acts while a PostsFragment is on screen.
     */
    @Subscribe
    fun onOpenLocationsMap(event: OpenListLocationsMapEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? PostsFragment)?.navigateToLocationsMap(event)
        }
    }

    @Subscribe
    fun showNotRaftMemberDialogEvent(event: ShowNotRaftMemberDialogEvent) {
        processNotRaftMember(event.raft)
    }

    /**
     * Decides which dialog to show when the user opens a raft they don't belong to. A null raft
     * still reaches the ban check, with a null pk.
     */
    private fun processNotRaftMember(raft: Raft?) {
        // The ban check runs before the membership check, so a banned user never sees a join or
        // request prompt.
        if (sharedPreferences.isBannedFromRaft(raft?.pk)) {
            showBannedFromRaftDialog()
            return
        }
        if (raft != null) {
            when (raft.membership) {
                Raft.MembershipType.BY_REQUEST -> {
                    // Request-to-join takes two steps: a yes/maybe-later confirmation, then a
                    // second dialog that collects a message.
                    ViewUtils.makeAlertDialog(
                        this,
                        getString(R.string.join_this_raft),
                        getString(R.string.join_raft_by_request, raft.name),
                        R.string.yes,
                        { _, _ ->
                            val builder = AlertDialog.Builder(
                                this@MainActivity,
                                R.style.NeutralButtonsDialogTheme
                            )
                            // Inflated with a null parent because the AlertDialog supplies the
                            // container through setView.
                            val view = layoutInflater.inflate(R.layout.view_request_join_raft_dialog, null)
                            builder.setView(view)
                                .setPositiveButton(getString(R.string.send_request)) { dialog, _ ->
                                    showWaitOverlay()
                                    // The text is read when the button is clicked, not when the
                                    // dialog is built. An empty field is sent as an empty string.
                                    val requestText = view.findViewById<EditText>(R.id.request_input).text.toString()
                                    // This takes pk as-is, while joinRaft below takes it as a
                                    // string.
                                    viewModel.requestToJoinRaft(raft.pk, requestText)
                                    dialog.dismiss()
                                }
                                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                                    dialog.dismiss()
                                }.create().show()
                        },
                        R.string.tooltip_maybe_later,
                        { dialog, _ -> dialog.dismiss() },
                        true
                    ).show()
                }

                // Informational only: a single OK button, and 0 and null mean no second button.
                Raft.MembershipType.BY_INVITATION -> {
                    ViewUtils.makeAlertDialog(
                        this,
                        getString(R.string.by_invitation_only),
                        getString(R.string.by_invitation_description),
                        R.string.ok,
                        { dialog, _ -> dialog.dismiss() },
                        0,
                        null,
                        true
                    ).show()
                }

                else -> {
                    // Open or any other membership type: a single confirmation joins the raft
                    // directly.
                    ViewUtils.makeAlertDialog(
                        this,
                        getString(R.string.join_this_raft),
                        getString(R.string.join_raft_placeholder, raft.name),
                        R.string.yes,
                        { dialog, _ ->
                            viewModel.joinRaft(raft.pk.toString())
                            dialog.dismiss()
                        },
                        R.string.tooltip_maybe_later,
                        { dialog, _ ->
                            dialog.dismiss()
                        },
                        true
                    ).show()
                }
            }
        } else {
            // With no raft data, the only option is a generic notice that has just a cancel
            // button.
            val builder = AlertDialog.Builder(this, R.style.NeutralButtonsDialogTheme)
            builder
                .setTitle(getString(R.string.oops_title))
                .setMessage(getString(R.string.not_member_of_raft))
                .setCancelable(true)
                .setNegativeButton(getString(android.R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
            val dialog = builder.create()
            // The buttons can only be styled once the dialog is shown, so the colors are set in
            // the show listener.
            dialog.setOnShowListener {
                // No positive button is set on this builder, so getButton returns null here. The
                // safe call turns this line into a no-op.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor(ColorHelper.getPrimaryColor()))
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.alert_red))
            }
            dialog.show()
        }
    }

    private fun showBannedFromRaftDialog() {
        ViewUtils.makeAlertDialog(
            this,
            R.string.banned_raft,
            R.string.banned_raft_message,
            R.string.ok,
            { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    @Subscribe
    fun onShowRaftMembers(event: OpenMembersViewEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? RaftFrontPageFragment)?.navigateToMembers(event)
        }
    }

    @Subscribe
    fun onMarkTooltipViewed(event: MarkTooltipViewedEvent) {
        viewModel.markTooltipViewed(event.pk)
    }

    @Subscribe
    fun onRaftNotificationClicked(event: RaftNotificationClickEvent) {
        viewModel.updateProfile()
    }

    @Subscribe
    fun onOpenRaftSettings(event: OpenRaftSettingsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? RaftFrontPageFragment)?.navigateToRaftSettings(event)
        }
    }

    @Subscribe
    fun onOpenEditField(event: OpenEditFieldEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? RaftSettingsFragment)?.navigateToEditField(event)
        }
    }

    @Subscribe
    fun onOpenRaftMemberManagement(event: OpenMemberManagementEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? RaftSettingsFragment)?.navigateToMemberManagement(event)
        }
    }

    @Subscribe
    fun onOpenRafTopic(event: OpenRaftTopicAndCategoryEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? RaftSettingsFragment)?.navigateToTopicAndCategory(event)
        }
    }

    @Subscribe
    fun onOpenRaftPrivacy(event: OpenRaftPrivacyEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? RaftSettingsFragment)?.navigateToPrivacy(event)
        }
    }

    /**
     * Only read-only profiles get an explanation. For anyone else, or with no stored profile, the
     * denial shows nothing.
     */
    @Subscribe
    fun onRequestDenied(event: PermissionDeniedEvent) {
        val profile = sharedPreferences.getOwnProfile()
        if (profile != null && profile.isReadOnly) {
            ViewUtils.makeAlertDialog(
                this,
                R.string.read_only,
                R.string.read_only_user_message,
                R.string.ok,
                { dialog, _ -> dialog.dismiss() }
            ).show()
        }
    }

    @Subscribe
    fun onOpenRaftJoinRequests(event: OpenRaftJoinRequestsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? RaftSettingsFragment)?.navigateToJoinRequests(event)
        }
    }

    @Subscribe
    fun onOpenRaftPendingInvitations(event: OpenRaftPendingInvitationsEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            (currentFragment as? RaftSettingsFragment)?.navigateToPendingInvitations(event)
        }
    }

    /**
     * Starting a new raft wipes any saved draft state before the composer opens.
     */
    @Subscribe
    fun onStartCreateRaft(event: StartCreateRaftEvent) {
        navHostFragment.getCurrentFragment {
            // The draft is cleared only when the visible fragment is one of the listed types. On
            // any other screen nothing happens, and the saved state is kept.
            if (it is SearchResultsFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is HomeFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is ExploreFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is EventsFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is PostsFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is RaftFrontPageFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            } else if (it is SectionDetailFragment) {
                sharedPreferences.setSaveCreateRaftState(null)
                it.navigateToRaftComposerFragment()
            }
        }
    }
}
