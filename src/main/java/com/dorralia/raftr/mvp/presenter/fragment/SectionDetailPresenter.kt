/*
 * Drives a section detail list screen: it takes its section from a passed object or from fragment
 * arguments, asks the model to load content, and reacts to Otto bus events carrying rafts,
 * profiles, activity or failures by closing the wait overlay and filling the view. Paging,
 * filtering and refresh share the model's page and filter state, and refresh resets the page and
 * clears the adapter before reloading. Join, join request and leave actions go from a dialog to a
 * model call, then to a result event that updates a list row and fires one of the constructor
 * callbacks.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.CancelLeaveRaftEvent
import com.dorralia.raftr.events.ConfirmLeaveRaftEvent
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.ShowLeaveRaftConfirmationEvent
import com.dorralia.raftr.events.explore.JoinByRequestRaftEvent
import com.dorralia.raftr.events.explore.JoinRaftEvent
import com.dorralia.raftr.events.explore.JoinRaftSpotlightSuccessEvent
import com.dorralia.raftr.events.explore.JoinRequestRaftSpotlightSuccessEvent
import com.dorralia.raftr.events.explore.LoadNextSectionPageEvent
import com.dorralia.raftr.events.explore.OpenExploreProfileEvent
import com.dorralia.raftr.events.explore.OpenExploreRaftEvent
import com.dorralia.raftr.events.explore.SectionActivityReceivedEvent
import com.dorralia.raftr.events.explore.SectionDetailFetchFailedEvent
import com.dorralia.raftr.events.explore.SectionMixedContentReceivedEvent
import com.dorralia.raftr.events.explore.SectionPeopleReceivedEvent
import com.dorralia.raftr.events.explore.SectionRaftsReceivedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftSuccessEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftFailedEvent
import com.dorralia.raftr.mvp.model.fragment.SectionDetailModel
import com.dorralia.raftr.mvp.view.fragment.SectionDetailView
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ViewUtils
import java.util.ArrayList

class SectionDetailPresenter(
  var model: SectionDetailModel,
  var view: SectionDetailView,
  activityPresenter: BasePresenter?,
  val callbackRaftJoined: (Raft) -> Unit,
  val callbackRaftUnJoined: (Raft) -> Unit,
  val callbackRaftJoinRequestActionCancel: (Raft) -> Unit,
  val callbackRaftJoinRequestAction: (Raft) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

  /**
   * With a null section, the title, API URL and explore flag come from the "section_name",
   * "api_url" and "is_explore" arguments, and requireArguments throws if the fragment has no
   * arguments. The overlay is shown before loading so that the received and failure handlers have
   * one to close.
   */
  fun initialize(section: ExploreSection?) {
    val title: String?

    if (section != null) {
      title = section.name
      model.section = section
    } else {
      title = view.fragment.requireArguments().getString("section_name")
      model.apiUrl = view.fragment.requireArguments().getString("api_url")
      model.isExploreView = view.fragment.requireArguments().getBoolean("is_explore")
    }

    view.initView(title)
    showWaitOverlay()
    model.loadSectionContent()
    view.initView()
  }

  @Subscribe
  fun onDataFetchFailed(event: SectionDetailFetchFailedEvent?) {
    closeWaitOverlay()
    ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
  }

  @Subscribe
  fun onRaftsReceived(event: SectionRaftsReceivedEvent) {
    closeWaitOverlay()
    view.updateListWithRafts(event.rafts!!, model.isExploreView)
  }

  @Subscribe
  fun onMixedContentReceived(event: SectionMixedContentReceivedEvent) {
    closeWaitOverlay()

    // When the section came from arguments, model.section is not set here, so this falls to the
    // profiles branch; only a section whose type allows adding rafts is read as rafts.
    if (model.section != null && model.section!!.sectionType != null && model.section!!.sectionType!!.canAddRafts()) {
      val rafts: MutableList<Raft> = ArrayList()
      for (wildcardEntity in event.content) {
        rafts.add(wildcardEntity.raft)
      }

      view.updateListWithRafts(rafts, model.isExploreView)
    } else {
      val profiles: MutableList<Profile> = ArrayList()
      for (wildcardEntity in event.content) {
        profiles.add(wildcardEntity.profile)
      }

      view.updateListWithProfiles(profiles)
    }
  }

  @Subscribe
  fun onProfilesReceived(event: SectionPeopleReceivedEvent) {
    closeWaitOverlay()
    view.updateListWithProfiles(event.profiles)
  }

  /**
   * Moves to the next page and loads it, with no overlay shown, unlike refreshContent.
   */
  @Subscribe
  fun onLoadNextPage(event: LoadNextSectionPageEvent?) {
    model.incrementPage()
    model.loadSectionContent()
  }

  @Subscribe
  fun onJoinClicked(event: JoinRaftEvent) {
    showWaitOverlay()
    model.joinRaft(event.raft.pk!!)
  }

  @Subscribe
  fun onJoinRaftSuccess(event: JoinRaftSuccessEvent) {
    // Marks the hosting activity's result as OK so its caller can see that a raft was joined, then
    // reloads the user's own profile and notifies the owner before updating the row.
    view.activity!!.setResult(android.app.Activity.RESULT_OK)
    model.getOwnProfile()
    callbackRaftJoined(event.raft)
    closeWaitOverlay()
    view.updateRaft(event.raft)
  }

  /**
   * onRaftJoinedFailed also subscribes to JoinRaftFailedEvent, so each failure runs both handlers:
   * the overlay closes and an error dialog appears.
   */
  @Subscribe
  fun onJoinRaftFailed(event: JoinRaftFailedEvent?) {
    closeWaitOverlay()
  }

  @Subscribe
  fun onOpenProfile(event: OpenExploreProfileEvent) {
    // Passes the profile on as a ProfileClicked event carrying its pk, name and image URL.
    BusProvider.getInstance().post(ProfileClicked(event.profile.pk, event.profile.name, event.profile.profileImage.url))
  }

  @Subscribe
  fun onOpenRaft(event: OpenExploreRaftEvent) {
    BusProvider.getInstance().post(OnRaftClicked(event.raft.pk))
  }

  fun refreshContent() {
    showWaitOverlay()
    view.clearAdapter()
    model.resetPage()
    model.loadSectionContent()
  }

  /**
   * The filter is stored in both the model and the view, then the list reloads from the first
   * page.
   */
  fun filterActivity(filterType: Int) {
    model.setFilterByType(filterType)
    view.setFilterByType(filterType)
    refreshContent()
  }

  @Subscribe
  fun onShowLeavingRaftDialog(event: ShowLeaveRaftConfirmationEvent) {
    // The confirm button posts ConfirmLeaveRaftEvent rather than calling the model, so the leave
    // goes through onConfirmLeavingRaft; cancel posts CancelLeaveRaftEvent and then cancels the
    // dialog.
    val dialog = ViewUtils.makeAlertDialog(view.activity,
        null,
        view.activity!!.getString(R.string.leave_raft_message, event.raft.name),
        R.string.yes_leave,
        DialogInterface.OnClickListener { di: DialogInterface?, i: Int -> BusProvider.getInstance().post(ConfirmLeaveRaftEvent(event.raft)) },
        R.string.cancel,
        DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
          BusProvider.getInstance().post(CancelLeaveRaftEvent())
          dialogInterface.cancel()
        },
        true
    )

    dialog.show()
  }

  @Subscribe
  fun onConfirmLeavingRaft(event: ConfirmLeaveRaftEvent) {
    // The pk is sent as a string, and the unjoin callback fires at once without waiting for the
    // leave result.
    model.leaveRaft(event.raft.pk.toString())
    callbackRaftUnJoined(event.raft)
  }

  @Subscribe
  fun onLeaveRaftFailed(event: LeaveRaftFailedEvent?) {
    closeWaitOverlay()
    ViewUtils.showErrorDialog(view.activity, view.activity!!.getString(R.string.oops_default_message))
  }

  @Subscribe
  fun onActivityReceived(event: SectionActivityReceivedEvent) {
    closeWaitOverlay()
    view.updateListWithActivity(event.activity)
  }

  @Subscribe
  fun onJoinByRequestRaft(event: JoinByRequestRaftEvent) {
    val raft = event.raft

    // Order matters. A pending request on a raft that is not invite only opens the cancel dialog.
    // With no request, BY_REQUEST opens the request dialog. Any other raft is joined directly. For
    // example, an INVITE_ONLY raft with a requestId skips the first check, fails the second and is
    // joined.
    if (!TextUtils.isEmpty(event.raft.requestId)
        && raft.membership != Raft.MembershipType.INVITE_ONLY) {
      showCancelJoinRaftRequestDialog(raft, event.position)
      return
    }

    if (raft.membership == Raft.MembershipType.BY_REQUEST) {
      showRequestMembershipDialog(raft, event.position)
      return
    }

    showWaitOverlay()
    model.trackJoinedRaft(view.activity, raft)
    // The adapter position goes with the join so a later result can refer to this row.
    model.joinRaft(raft.pk, event.position)
  }

  private fun showRequestMembershipDialog(raft: Raft, adapterPosition: Int) {
    val builder = AlertDialog.Builder(view.activity!!, R.style.NeutralButtonsDialogTheme)
    val dialogView: View = view.activity!!
        .layoutInflater
        .inflate(
            R.layout.view_request_join_raft_dialog,
            null
        )
    builder.setView(dialogView)

    builder.setPositiveButton(view.activity!!.getString(R.string.request)) { _, _ ->
      showWaitOverlay()
      // The text is read when the button is tapped, so whatever is in the field then is sent,
      // including an empty message.
      val message = dialogView.findViewById<EditText>(R.id.request_input)
      model.sendRaftMembershipRequest(raft, adapterPosition, message.text.toString())
    }

    builder.setNegativeButton(view.activity!!.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }

    val dialog = builder.create()
    // Buttons are coloured in the show listener because an AlertDialog returns null from getButton
    // until it is shown; the safe calls cover that case.
    dialog.setOnShowListener {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE)
          ?.setTextColor(Color.parseColor(ColorHelper.primaryColor))
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
          ?.setTextColor(ContextCompat.getColor(view.activity!!, R.color.alert_red))
    }

    dialog.show()
  }

  private fun showCancelJoinRaftRequestDialog(raft: Raft, adapterPosition: Int) {
    val dialog = ViewUtils.makeAlertDialog(
        view.activity,
        null,
        view.activity!!.getString(R.string.cancel_raft_join_request_message),
        R.string.chat_room_cancel_request_yes,
        DialogInterface.OnClickListener { _, i ->
          showWaitOverlay()
          // The position is passed along so the success event can update this same row.
          model.cancelJoinRaftRequest(raft, adapterPosition)
        },
        R.string.chat_room_cancel_request_no,
        DialogInterface.OnClickListener { dialogInterface, i ->
          dialogInterface.cancel()
        },
        true
    )

    dialog.show()
  }

  @Subscribe
  fun onRaftJoinedFailed(event: JoinRaftFailedEvent?) {
    closeWaitOverlay()
    ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
  }

  @Subscribe
  fun onRaftJoinedSuccess(event: JoinRaftSpotlightSuccessEvent) {
    closeWaitOverlay()
    // Updates only the row at the reported position to its joined state.
    view.updateRaftJoined(event.adapterPosition)
  }

  @Subscribe
  fun onRaftRequestSuccess(event: JoinRequestRaftSpotlightSuccessEvent) {
    closeWaitOverlay()
    view.updateRequestRaft(event.raft, event.adapterPosition)

    // The isCancel flag picks which owner callback fires, one for a withdrawn request and one for
    // a sent request.
    if (event.isCancel) {
      callbackRaftJoinRequestActionCancel(event.raft)
    } else {
      callbackRaftJoinRequestAction(event.raft)
    }
  }
}
