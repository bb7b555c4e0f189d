/*
 * Binds a raft's settings screen and turns each tap on it into an event posted on the event bus,
 * or into a call to one of the two callbacks for deleting the raft and transferring leadership.
 * The fragment's presenter fills the screen by calling setRaftInformation, which decides from the
 * user's rank which sections are shown. It then calls the count setters and updateRaftMembers as
 * data arrives. Image editing runs in a cycle: startImageCrop or startCoverCrop launches the crop
 * screen, and the shared result handler posts the cropped uri back on the bus. Visibility changes
 * pile up across calls, because several views are only ever hidden and never shown again.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.text.TextUtils
import android.view.View

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.adapters.MembersAdapter
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.databinding.FragmentRaftSettingsBinding
import com.dorralia.raftr.events.members.LoadMoreMembersEvent
import com.dorralia.raftr.events.raftsettings.BannedMembersClickEvent
import com.dorralia.raftr.events.raftsettings.ChannelsSettingsClickEvent
import com.dorralia.raftr.events.raftsettings.CrossPostsSettingsClickEvent
import com.dorralia.raftr.events.raftsettings.EditRaftDescriptionEvent
import com.dorralia.raftr.events.raftsettings.EditRaftFreezeEvent
import com.dorralia.raftr.events.raftsettings.EditRaftNameEvent
import com.dorralia.raftr.events.raftsettings.EditRaftRulesEvent
import com.dorralia.raftr.events.raftsettings.EditRaftTaglineEvent
import com.dorralia.raftr.events.raftsettings.EditRaftWelcomeMessageEvent
import com.dorralia.raftr.events.raftsettings.EventsSettingsClickEvent
import com.dorralia.raftr.events.raftsettings.LeaveRaftClickEvent
import com.dorralia.raftr.events.raftsettings.ManageMembersClickEvent
import com.dorralia.raftr.events.raftsettings.MoreSettingsClickEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftCoverOptionsEvent
import com.dorralia.raftr.events.raftsettings.OpenRaftImageOptionsEvent
import com.dorralia.raftr.events.raftsettings.PostsSettingsClickEvent
import com.dorralia.raftr.events.raftsettings.RaftJoinRequestsClickEvent
import com.dorralia.raftr.events.raftsettings.RaftLocationClickEvent
import com.dorralia.raftr.events.raftsettings.RaftPendingInvitationsClickedEvent
import com.dorralia.raftr.events.raftsettings.RaftPrivacyClickEvent
import com.dorralia.raftr.events.raftsettings.RaftTopicClickEvent
import com.dorralia.raftr.events.raftsettings.RestrictedMembersClickEvent
import com.dorralia.raftr.events.raftsettings.UpdateCroppedImageThumbnailEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener

/**
 * Holds the raft screen's views and listeners; the two callbacks are only invoked from the delete
 * dialog's confirm button and the leader-transfer button.
 */
class RaftSettingsView (fragment: BaseFragment,
                        rootView: View,
                        private val binding: FragmentRaftSettingsBinding,
                        val callbackDeleteRaft: () -> Unit,
                        val callbackLeaderTransfer: () -> Unit) : BaseFragmentView(fragment, rootView) {

    /**
     * Gets the member profiles in pages through updateRaftMembers, and is attached to the members
     * list in init.
     */
    private val membersAdapter: MembersAdapter = MembersAdapter(activity)

    /**
     * Replaced by each showCompressionProgressDialog call and read by dismissCompressionDialog.
     */
    private var compressionDialog: Dialog? = null
    private var raftName: String? = null
    /**
     * Is true only when raft.cover is non-null; a raft with just a video cover leaves it false.
     */
    private var hasCover: Boolean = false


    // Posts the cropped image uri returned by CropPhotoActivity
    private val cropImageActivityResult =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ActivityResults.checkResult(result) { _: Boolean, intent: Intent? ->
                if (intent?.getParcelableExtra<Parcelable>("media_uri") != null)
                    // The same launcher serves both icon and cover crops, so this event does not
                    // say which one finished; the receiver has to remember which crop it started.
                    BusProvider.getInstance().post(
                        UpdateCroppedImageThumbnailEvent(
                            intent.getParcelableExtra<Parcelable>("media_uri") as Uri
                        )
                    )
            }
        }

    /**
     * Property initializers and this block run in declaration order, so scrollListener is built
     * after init and is not yet set while these listeners are attached.
     */
    init {
        // Cover height is a third of its width
        binding.lookFeel.raftCover.post {
            // This runs inside post so that it reads the width after layout, since before the
            // first layout pass it is 0; for example, a width of 900 gives 900 * 2 / 6 = 300.
            val width = binding.lookFeel.coverBackground.width
            val height = width * 2 / 6

            val layoutParams = binding.lookFeel.coverBackground.layoutParams
            layoutParams.width = width
            layoutParams.height = height
        }

        binding.lookFeel.coverBackground.clipToOutline = true
        binding.members.membersList.adapter = membersAdapter

        binding.backButton.setOnClickListener {
            activity.onBackPressed()
        }
        // Each tap on a row posts its own event and the fragment handles the event; the view never
        // edits the raft itself.
        binding.lookFeel.raftNameContainer.setOnClickListener { onNameClicked() }
        binding.lookFeel.raftTaglineContainer.setOnClickListener { onTaglineClicked() }
        binding.general.raftDescriptionContainer.setOnClickListener { onDescriptionClicked() }
        binding.general.raftWelcomeMessageContainer.setOnClickListener { onWelcomeMessageClicked() }
        binding.general.raftRulesContainer.setOnClickListener { onRulesClicked() }
        binding.lookFeel.raftIcon.setOnClickListener {onRaftIconClicked()}
        binding.lookFeel.raftCover.setOnClickListener{onRaftCoverClicked()}
        // The management row and the see-all link post the same ManageMembersClickEvent.
        binding.members.membersManagementContainer.setOnClickListener { onManageMembersClicked() }
        binding.members.seeAllMembers.setOnClickListener { onManageMembersClicked() }
        binding.discovery.raftTopicContainer.setOnClickListener { onTopicClicked() }
        binding.discovery.raftLocationContainer.setOnClickListener { onLocationsClicked() }
        binding.privacy.raftPrivacyContainer.setOnClickListener { onPrivacyClicked() }
        binding.members.raftRequestsContainer.setOnClickListener { onJoinRequestsClicked() }
        binding.members.pendingInvitationsContainer.setOnClickListener { onPendingInvitationsClicked() }
        binding.leaveRaftButton.setOnClickListener { onLeaveRaftClicked() }
        binding.deleteRaftButton.setOnClickListener {onDeleteRaftClicked()}
        binding.members.bannedMembersContainer.setOnClickListener {onBannedMembersClicked()}
        binding.members.restrictedMembersContainer.setOnClickListener {onRestrictedMembersClicked()}
        binding.content.raftEventsContainer.setOnClickListener {onEventsSettingsClicked()}
        binding.content.raftPostsContainer.setOnClickListener {onPostsSettingsClicked()}
        binding.content.raftCrossPostsContainer.setOnClickListener {onCrossPostsSettingsClicked()}
        binding.content.raftChatChannelsContainer.setOnClickListener {onChannelsSettingsClicked()}
        binding.members.moreSettingsContainer.setOnClickListener{onMoreClicked()}

        // Leadership transfer goes to the fragment's callback directly instead of through the bus.
        binding.leaderTranferButton.setOnClickListener{ callbackLeaderTransfer.invoke() }

        setTheme()
    }

    /**
     * Icons are tinted with the theme's background colour and the see-all link with its primary
     * colour, and this is done once when the view is built.
     */
    private fun setTheme() {
        ThemeUtils.setImageTintColor(binding.discovery.locationIcon, ColorHelper.getBackgroundColor());
        ThemeUtils.setImageTintColor(binding.content.eventsIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(binding.content.postsIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(binding.content.crossPostsIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(binding.content.chatChannelsIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(binding.privacy.privacyIcon, ColorHelper.getBackgroundColor());

        ThemeUtils.setTextColor(binding.members.seeAllMembers, ColorHelper.getPrimaryColor());
    }

    /**
     * Can be called again with a refreshed raft, but several branches below only hide views, so a
     * view hidden by an earlier call stays hidden. A text field whose value is empty falls back to
     * its "add ..." prompt string.
     */
    fun setRaftInformation(raft: Raft) {

        raftName = raft.name
        hasCover = raft.cover != null
        binding.subtitle.text = raft.name
        // The invite entry is shown when the raft is open or the user is a leader or co-leader; a
        // curator in an invite-only raft does not get it.
        membersAdapter.setShowInvite(raft, raft.membership == Raft.MembershipType.OPEN || raft.userIsLeaderOrCoLeader())
        binding.lookFeel.raftName.text = raft.name

        // An empty teaser leaves the tagline text as it was, with no placeholder set, unlike the
        // fields further down.
        if(!TextUtils.isEmpty(raft.teaser)) {
            binding.lookFeel.raftTagline.text = raft.teaser
        }

        val url = raft.image.url
        loadUsingSharp(url, binding.lookFeel.raftIcon, R.dimen.sharp_square_profile_size, activity)

        // A video cover's thumbnail takes precedence over a still cover.
        if(raft.videoCover != null){
            Glide.with(activity)
                .load(raft.videoCover.thumbnail?.url)
                .into(binding.lookFeel.raftCover)
        }else if(raft.cover != null){
            Glide.with(activity)
                .load(raft.cover.url)
                .into(binding.lookFeel.raftCover)
        }else{
            // Clearing the image keeps a cover from an earlier call from staying on screen.
            binding.lookFeel.raftCover.setImageDrawable(null)
        }

        setRaftTopic(raft)

        if(raft.location != null) {
            binding.discovery.raftLocation.text = raft.location!!.name
        } else {
            binding.discovery.raftLocation.setText(R.string.add_a_location)
        }

        if(!TextUtils.isEmpty(raft.description)) {
            binding.general.raftDescription.text = raft.description
        } else {
            binding.general.raftDescription.setText(R.string.add_a_description)
        }

        if(!TextUtils.isEmpty(raft.welcomeMessage)) {
            binding.general.raftWelcomeMessage.text = raft.welcomeMessage
        } else {
            binding.general.raftWelcomeMessage.setText(R.string.add_a_welcome_message)
        }

        if(!TextUtils.isEmpty(raft.rules)) {
            binding.general.raftRules.text = raft.rules
        } else {
            binding.general.raftRules.setText(R.string.add_rules)
        }

        // Three labels from two fields: OPEN becomes public; INVITE_ONLY that is hidden from
        // search and explore becomes secret; anything else, for example INVITE_ONLY but visible,
        // becomes private.
        if(raft.membership == Raft.MembershipType.OPEN) {
            binding.privacy.raftPrivacy.setText(R.string.create_channel_public)
            binding.privacy.raftPrivacyDescription.setText(R.string.public_raft_description)
            binding.privacy.privacyIcon.setImageResource(R.drawable.ic_public_outline)
        } else if(raft.membership == Raft.MembershipType.INVITE_ONLY && !raft.isVisibleSearchAndExplore) {
            binding.privacy.raftPrivacy.setText(R.string.privacy_secret)
            binding.privacy.raftPrivacyDescription.setText(R.string.secret_raft_description)
            binding.privacy.privacyIcon.setImageResource(R.drawable.ic_secret)
        } else {
            binding.privacy.raftPrivacy.setText(R.string.create_channel_private)
            binding.privacy.raftPrivacyDescription.setText(R.string.private_raft_description)
            binding.privacy.privacyIcon.setImageResource(R.drawable.ic_members_solid)
        }

        binding.leaveRaftButton.visibility = if (raft.isUsersCanLeave) View.VISIBLE else View.GONE
        ThemeUtils.setTextColor(binding.leaveRaftButton, ColorHelper.getBackgroundColor())
        ThemeUtils.setTextColor(binding.leaderTranferButton, ColorHelper.getBackgroundColor());

        // The leader can delete but never leave, even when isUsersCanLeave is true. The transfer
        // row shows only when there is someone to transfer to: followersCount 1 hides it and 2
        // shows it. For non-leaders the transfer row's visibility is left unchanged.
        binding.deleteRaftButton.visibility = if (raft.myRank === Raft.UserRank.LEADER) View.VISIBLE else View.GONE

        if (raft.myRank === Raft.UserRank.LEADER) {
            binding.leaveRaftButton.visibility = View.GONE
            binding.leaderTranferContainer.visibility =  if (raft.followersCount > 1) View.VISIBLE else View.GONE
        }
        if (raft.userIsLeaderOrCoLeader()) {
            // Co-leaders share the leader's sections but cannot rename the raft.
            if (raft.myRank === Raft.UserRank.CO_LEADER) {
                binding.lookFeel.raftNameContainer.visibility = View.GONE
            }

            binding.general.raftGeneralSection.visibility = View.VISIBLE
            binding.freeze.raftFreezeSection.visibility = View.VISIBLE
            // isChecked is set while no listener is attached, so showing the current state on
            // any call does not post an edit event.
            binding.freeze.freezeSwitch.setOnCheckedChangeListener(null)
            binding.freeze.freezeSwitch.isChecked = raft.isFrozen
            binding.freeze.freezeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                bus.post(EditRaftFreezeEvent(isChecked)) }
        } else if (raft.myRank === Raft.UserRank.CURATOR) {
            binding.general.raftGeneralSection.visibility = View.GONE
            binding.lookFeel.raftNameSection.visibility = View.GONE
            binding.discovery.raftDiscoverySection.visibility = View.GONE
            binding.privacy.raftPrivacySection.visibility = View.GONE
            binding.members.raftRequestsContainer.visibility = View.GONE
            binding.content.raftPostsContainer.visibility = View.GONE
            binding.content.raftCrossPostsContainer.visibility = View.GONE
            binding.content.raftEventsContainer.visibility = View.GONE
        }

        setBannedView(raft.bannedCount)
        setRestrictedView(raft.restrictedCount)

        // The content section is shown for every rank, and the curator branch above has already
        // hidden some of its rows.
        binding.content.chatChannelsLabel.setText(R.string.chat_and_channels)
        binding.content.raftContentSection.visibility = View.VISIBLE
        setContentSettings(raft)
    }

    /**
     * A null topic leaves the topic row untouched, so it keeps any earlier topic or the default
     * from the layout.
     */
    fun setRaftTopic(raft: Raft) {
        if(raft.topic != null) {
            binding.discovery.topicIcon.background = ContextCompat.getDrawable(activity, R.drawable.round_light_gray)
            // Resource 0 clears the placeholder icon so that the emoji drawn over the grey circle
            // is the only thing visible.
            binding.discovery.topicIcon.setImageResource(0)

            binding.discovery.topicEmoji.text = raft.topic!!.iconEmoji
            binding.discovery.topicEmoji.visibility = View.VISIBLE

            binding.discovery.raftTopic.text =raft.topic!!.name
        }
    }

    /**
     * Each status maps null to "not allowed", Raft.ALLOWED to "allowed", and any other non-null
     * value to "only admins"; chat channels have just two states, so any non-null value reads as
     * full access.
     */
    private fun setContentSettings(raft: Raft){

        if(raft.eventsAllowedStatus == null){
            binding.content.raftEvents.setText(R.string.events_not_allowed)
        }else if(raft.eventsAllowedStatus == Raft.ALLOWED){
            binding.content.raftEvents.setText(R.string.events_allowed)
        }else{
            binding.content.raftEvents.setText(R.string.events_only_admin)
        }

        if(raft.postsAllowedStatus == null){
            binding.content.raftPosts.setText(R.string.posts_not_allowed)
        }else if(raft.postsAllowedStatus == Raft.ALLOWED){
            binding.content.raftPosts.setText(R.string.posts_allowed)
        }else{
            binding.content.raftPosts.setText(R.string.posts_only_admin)
        }

        if(raft.crossPostsAllowedStatus == null){
            binding.content.raftCrossPosts.setText(R.string.cross_posts_not_allowed)
        }else if(raft.crossPostsAllowedStatus == Raft.ALLOWED){
            binding.content.raftCrossPosts.setText(R.string.cross_posts_allowed)
        }else{
            binding.content.raftCrossPosts.setText(R.string.cross_posts_only_admin)
        }

        if(raft.chatChannelsAllowedStatus == null){
            binding.content.raftChatChannels.setText(R.string.channels_not_allowed)
        }else{
            binding.content.raftChatChannels.setText(R.string.all_access_chat)
        }


    }

    /**
     * The scroll listener is attached only while the adapter is empty, which in practice means on
     * the first batch. An empty first batch leaves the count at 0, so the next call attaches it
     * again, and clearOnScrollListeners in addMembersScrollListener keeps it from being registered
     * twice.
     */
    fun updateRaftMembers(members: List<Profile>){
        if(membersAdapter.itemCount == 0){
            addMembersScrollListener()
        }
        membersAdapter.addMembers(members)
    }

    /**
     * A count of 0 or less shows the plain "none" text with no badge; a positive count shows the
     * white-on-badge number.
     */
    fun setJoinRequests(count: Int) {
        if (count > 0) {
            binding.members.joinRequestsLabel.setTextAppearance(activity, R.style.ParagraphRegular)
            binding.members.joinRequestsCount.setBackgroundResource(R.drawable.notification_count_background)
            binding.members.joinRequestsCount.setTextColor(ContextCompat.getColor(activity, R.color.white))
            binding.members.joinRequestsCount.text = count.toString()
        } else {
            binding.members.joinRequestsLabel.setTextAppearance(activity, R.style.ParagraphLight)
            binding.members.joinRequestsCount.setBackgroundResource(0)
            binding.members.joinRequestsCount.setTextColor(ContextCompat.getColor(activity, R.color.light_grey))
            binding.members.joinRequestsCount.setText(R.string.my_rank_none)
        }
    }

    /**
     * Returns without touching the view unless the user is a leader, a co-leader, or a curator of
     * an open raft. For example, a curator of an invite-only raft skips this, and the row keeps
     * whatever visibility it had. A count of 0 hides the row.
     */
    fun setPendingInvitations(raft: Raft, count: Int) {
        if (raft.myRank != Raft.UserRank.LEADER && raft.myRank != Raft.UserRank.CO_LEADER
            && (raft.myRank != Raft.UserRank.CURATOR
                || raft.membership != Raft.MembershipType.OPEN)) {
            return
        }

        if (count > 0) {
            binding.members.pendingInvitationsContainer.setVisibility(View.VISIBLE)
            binding.members.pendingInvitationsCount.setText(count.toString())
        } else {
            binding.members.pendingInvitationsContainer.setVisibility(View.GONE)
        }
    }

    private fun onNameClicked() {
        bus.post(EditRaftNameEvent())
    }

    private fun onTaglineClicked() {
        bus.post(EditRaftTaglineEvent())
    }

    private fun onDescriptionClicked() {
        bus.post(EditRaftDescriptionEvent())
    }

    private fun onWelcomeMessageClicked() {
        bus.post(EditRaftWelcomeMessageEvent())
    }

    private fun onRulesClicked() {
        bus.post(EditRaftRulesEvent())
    }

    /**
     * The icon and cover taps post through BusProvider.getInstance() directly instead of through
     * the inherited bus.
     */
    private fun onRaftIconClicked(){
        BusProvider.getInstance().post(OpenRaftImageOptionsEvent())
    }

    private fun onRaftCoverClicked(){
        BusProvider.getInstance().post(OpenRaftCoverOptionsEvent())
    }

    /**
     * Clears any badge background and shows the total in plain dark grey.
     */
    fun updateRaftMembersCount(totalMembersCount: Int) {
        binding.members.memberManagementCount.setBackgroundResource(0)
        binding.members.memberManagementCount.setTextColor(ContextCompat.getColor(activity, R.color.dark_grey))
        binding.members.memberManagementCount.text = totalMembersCount.toString()
    }

    private fun onManageMembersClicked() {
        bus.post(ManageMembersClickEvent())
    }

    private fun onTopicClicked() {
        bus.post(RaftTopicClickEvent())
    }

    private fun onLocationsClicked() {
        bus.post(RaftLocationClickEvent())
    }

    private fun onPrivacyClicked() {
        bus.post(RaftPrivacyClickEvent())
    }

    private fun onJoinRequestsClicked() {
        bus.post(RaftJoinRequestsClickEvent())
    }

    private fun onPendingInvitationsClicked() {
        bus.post(RaftPendingInvitationsClickedEvent())
    }

    private fun onLeaveRaftClicked() {
        bus.post(LeaveRaftClickEvent())
    }

    private fun onDeleteRaftClicked() {
        // Confirming runs the delete callback before dismissing the dialog; cancel only dismisses
        // it.
        ViewUtils.makeAlertDialog(
            activity,
                activity.getString(R.string.delete_raft_alert_title),
                activity.getString(R.string.delete_raft_alert_text),
                R.string.yes_delete,
                DialogInterface.OnClickListener { dialog, which ->
                    callbackDeleteRaft()
                    dialog.dismiss()
                },
                R.string.cancel,
                DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() },
                true
        ).show()
    }

    /**
     * Removing every existing listener first means repeated calls leave exactly one paging
     * listener on the list.
     */
    private fun addMembersScrollListener() {
        binding.members.membersList.clearOnScrollListeners()
        binding.members.membersList.addOnScrollListener(scrollListener)
    }

    /**
     * The layout manager is read and cast when this property is initialized, so the members list
     * must already have a LinearLayoutManager, or none, at construction time; any other type
     * throws ClassCastException. Page bookkeeping is done by EndlessRecyclerViewScrollListener;
     * this override only asks for the next page over the bus.
     */
    private val scrollListener: EndlessRecyclerViewScrollListener =
        object : EndlessRecyclerViewScrollListener(binding.members.membersList.layoutManager as LinearLayoutManager?) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                bus.post(LoadMoreMembersEvent())
            }
        }

    /**
     * Both member-status rows, banned here and restricted below, are hidden at a count of 0 and
     * show the number otherwise.
     */
    private fun setBannedView(count: Int) {
        if (count > 0) {
            binding.members.bannedMembersContainer.setVisibility(View.VISIBLE)
            binding.members.bannedMembersCount.setText(count.toString())
        } else {
            binding.members.bannedMembersContainer.setVisibility(View.GONE)
        }
    }

    private fun setRestrictedView(count: Int) {
        if (count > 0) {
            binding.members.restrictedMembersContainer.setVisibility(View.VISIBLE)
            binding.members.restrictedMembersCount.setText(count.toString())
        } else {
            binding.members.restrictedMembersContainer.setVisibility(View.GONE)
        }
    }

    private fun onBannedMembersClicked(){
        bus.post(BannedMembersClickEvent())
    }

    private fun onRestrictedMembersClicked(){
        bus.post(RestrictedMembersClickEvent())
    }

    private fun onEventsSettingsClicked(){
        bus.post(EventsSettingsClickEvent())
    }

    private fun onPostsSettingsClicked(){
        bus.post(PostsSettingsClickEvent())
    }

    private fun onCrossPostsSettingsClicked(){
        bus.post(CrossPostsSettingsClickEvent())
    }

    private fun onChannelsSettingsClicked(){
        bus.post(ChannelsSettingsClickEvent())
    }

    private fun onMoreClicked(){
        bus.post(MoreSettingsClickEvent())
    }

    /**
     * Each call replaces the stored dialog, so if it is called twice before a dismiss, only the
     * newest dialog can be closed.
     */
    fun showCompressionProgressDialog() {
        compressionDialog = ViewUtils.getCompressionProgressDialog(activity)
        if (compressionDialog != null) {
            compressionDialog!!.show()
        }
    }

    /**
     * Needs an earlier showCompressionProgressDialog that produced a dialog; otherwise the !!
     * throws NullPointerException.
     */
    fun dismissCompressionDialog() {
        compressionDialog!!.dismiss()
    }

    /**
     * Crops to a square for the raft icon; the result arrives through cropImageActivityResult,
     * which was registered when the view was built.
     */
    fun startImageCrop(mediaUri: Uri) {
        val intent = Intent(activity, CropPhotoActivity::class.java)
        intent.putExtra("media_uri", mediaUri)
        intent.putExtra("crop_mode", "square ratio")
        cropImageActivityResult?.launch(intent)
    }

    /**
     * Same flow as startImageCrop but with the cover's crop mode, and the result comes back
     * through the same launcher.
     */
    fun startCoverCrop(mediaUri: Uri){
        val intent = Intent(activity, CropPhotoActivity::class.java)
        intent.putExtra("media_uri", mediaUri)
        intent.putExtra("crop_mode", "16:9 image ratio")
        cropImageActivityResult?.launch(intent)
    }



}
