/*
 * Builds an announcement for a raft. The user types text against a character budget, picks a raft
 * through an external picker, attaches a post chosen or edited in other activities, and sets an
 * audience and a delivery time, all stored on the view model. Results come back from the view
 * model through composerState, which is collected only while the activity is started, and
 * handleComposerState routes each state to the tag sheet or to a result dialog. Send stays
 * disabled until text, a raft and a post are all present. Choosing a raft resets member or tag
 * audiences, and loading state toggles an overlay.
 */
package com.dorralia.raftr.composer

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.CreateMessageActivity
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Tag
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.composer.entities.PostBody
import com.dorralia.raftr.databinding.ActivityAnnouncementComposerBinding
import com.dorralia.raftr.events.announcements.SelectDeliveryWindowEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.events.privategroups.HideTabBar
import com.dorralia.raftr.events.privategroups.ShowTabBar
import com.dorralia.raftr.preview.setPostInfo
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.AnnouncementAudienceBottomSheetFragment
import com.dorralia.raftr.views.ChooseTagBottomSheetFragment
import com.dorralia.raftr.views.MultipleUsersPickerBottomSheetFragment
import com.dorralia.raftr.widgets.DeliveryWindowDialog
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class AnnouncementComposerActivity : BaseActivityKt() {

    companion object {
        /**
         * Only feeds the remaining-characters label: with 200 characters typed the label shows 40.
         */
        const val MAX_ANNOUNCEMENT_LENGTH = 240
    }

    override val viewModel: AnnouncementComposerViewModel by viewModel()
    private lateinit var binding: ActivityAnnouncementComposerBinding
    private val announcementTextWatcher: AfterTextWatcher = AfterTextWatcher()
    /**
     * Created on the first tags result and then reused, so later results update the open sheet
     * instead of stacking a new one.
     */
    private var tagsPicker: ChooseTagBottomSheetFragment? = null
    /**
     * Kept in a field so the bus handlers below can toggle the bottom container of the sheet that
     * is currently open.
     */
    private var multipleUsersPicker: MultipleUsersPickerBottomSheetFragment? = null

    /**
     * Accepts a result only when it succeeded and its guest_type extra equals "raft"; any other
     * result leaves the current raft untouched.
     */
    private val selectRaftActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { activityResult ->
        ActivityResults.checkResult(activityResult) { success, intent ->
            val guestType = intent?.getStringExtra("guest_type")
            if (success && "raft" == guestType) {
                val raft = intent?.getSerializableCompat(
                    "raft", Raft::class.java
                )
                updateRaft(raft)
            }
        }
    }

    /**
     * Shared by the post-selection and post-composer launches, which both return the post body,
     * the post and the raft under the same keys.
     */
    private val createPostActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { activityResult ->
        ActivityResults.checkResult(activityResult) { success, intent ->
            if (success) intent?.let { content ->
                viewModel.postBody = content.getSerializableCompat(
                    "announcement_post_body",
                    PostBody::class.java
                )
                val post = content.getSerializableCompat(
                    "announcement_post",
                    Post::class.java
                )
                val raft = content.getSerializableCompat(
                    "raft_info_data",
                    Raft::class.java
                )
                // The post is stored before updateRaft runs because updateRaft ends in
                // validateAnnouncement, which needs viewModel.post to enable Send.
                viewModel.post = post
                viewModel.selectedRaft = raft

                // A null raft in the result clears the raft selection and greys out the send-to
                // row.
                updateRaft(raft)
                post?.let {
                    updateAnnouncementPost(it)
                }
            }
        }
    }

    /**
     * Shows the attached-post card in place of the send-to description; reached both from a shared
     * post in the launch intent and from a returned post result.
     */
    internal fun updateAnnouncementPost(post: Post) {
        binding.announcementPost.visibility = View.VISIBLE
        setPostInfo(binding.postView, post)
        binding.sendToDescription.visibility = View.GONE
        ThemeUtils.setImageTintColor(binding.postIcon, ColorHelper.getBackgroundColor())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAnnouncementComposerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupUI()

        // repeatOnLifecycle cancels collection when the activity drops below STARTED and
        // relaunches it on the next start, so state dialogs are never opened while the activity is
        // stopped.
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.composerState.collect { handleComposerState(it) }
            }
        }
        observeLoadingState()
        checkSharePost()
    }

    /**
     * A post passed in the launch intent is shown as the attachment, and both click listeners are
     * cleared so that post cannot be swapped out.
     */
    private fun checkSharePost() {
        val post = intent.getSerializableCompat("post", Post::class.java)
        post?.let {
            updateAnnouncementPost(it)
            binding.sendTo.setOnClickListener(null)
            binding.announcementPost.setOnClickListener(null)
        }
    }

    /**
     * Null or unhandled states fall through every branch and are ignored.
     */
    internal fun handleComposerState(state: AnnouncementComposerState?) {
        if (state is AnnouncementComposerState.OnTagsReceived) {
            onTagsReceived(state.tags)
        } else if (state is AnnouncementComposerState.OnTagsNextPageReceived) {
            onTagsPageReceived(state.tags)
        } else if (state is AnnouncementComposerState.OnAnnouncementCreated) {
            onAnnouncementCreated()
        } else if (state is AnnouncementComposerState.OnRemainingAnnouncementsError) {
            onRemainingAnnouncementsError()
        } else if (state is AnnouncementComposerState.OnCreateAnnouncementError) {
            onCreateAnnouncementError()
        }
    }

    /**
     * Re-validating after the dialog re-enables Send, which disableSendButton switched off when
     * the send began, so the user can try again.
     */
    private fun onCreateAnnouncementError() {
        ViewUtils.makeAlertDialog(
            this,
            R.string.oops_title,
            R.string.oops_default_message,
            R.string.ok
        ) { dialog, _ ->
            dialog.dismiss()
        }.show()
        validateAnnouncement()
    }

    /**
     * Confirming the dialog posts SelectDeliveryWindowEvent on the bus before dismissing it; the
     * form is then re-validated so Send becomes usable again.
     */
    private fun onRemainingAnnouncementsError() {
        ViewUtils.makeAlertDialog(
            this,
            R.string.hold_on,
            R.string.you_have_already_sent_announcements_this_day,
            R.string.okay
        ) { dialog, _ ->
            bus.post(SelectDeliveryWindowEvent())
            dialog.dismiss()
        }.show()
        validateAnnouncement()
    }

    /**
     * Tracking runs as soon as the dialog is shown. On confirm, the activity finishes right away
     * and the home refresh event is posted 200 ms later on the main looper.
     */
    private fun onAnnouncementCreated() {
        ViewUtils.makeAlertDialog(
            this,
            R.string.success_title,
            R.string.announcement_success_message,
            R.string.ok
        ) { dialog, _ ->
            Handler(Looper.getMainLooper()).postDelayed({
                bus.post(RefreshHomePostsEvent())
            }, 200)
            dialog.dismiss()
            finish()
        }.show()
        trackAnnouncementCreated()
    }

    /**
     * Reports the current profile together with the post and raft held by the view model.
     */
    private fun trackAnnouncementCreated() {
        Analytics.with(this)
            .track(
                TrackPosts.onAnnouncementCreated(profile, viewModel.post, viewModel.selectedRaft)
            )
    }

    /**
     * Pages that arrive before the sheet exists are dropped, since only an existing picker is
     * updated.
     */
    private fun onTagsPageReceived(tags: List<Tag>) {
        tagsPicker?.updateList(tags, false)
    }

    /**
     * The first result builds the sheet. If the sheet is already attached, for example after a
     * search query, only its list is replaced; otherwise it is shown.
     */
    private fun onTagsReceived(tags: List<Tag>) {
        if (tagsPicker == null) {
            initTagsBottomSheet(tags)
        }
        if (tagsPicker?.isAdded == true) {
            tagsPicker?.setTagsList(tags)
        } else {
            tagsPicker?.show(
                supportFragmentManager,
                tagsPicker?.tag
            )
        }
    }

    /**
     * The callbacks, in order, are: fetch the next page, apply the selected tags as audience level
     * 4, and run a search query.
     */
    private fun initTagsBottomSheet(tags: List<Tag>) {
        tagsPicker = ChooseTagBottomSheetFragment.newInstance({
            viewModel.getTagsNextPage()
        }, { selectedTags ->
            viewModel.updateAudienceLevel(4)
            viewModel.setAudienceTags(getTagsPk(selectedTags))
            setAudienceLevel(4, selectedTags.size)
        }, tags,
            { query ->
                viewModel.getTags(query)
            })
    }

    /**
     * An empty selection yields null rather than an empty list, so the view model receives null
     * when no tag is chosen.
     */
    private fun getTagsPk(tags: List<Tag>): List<String>? {
        val pks = arrayListOf<String>()
        tags.forEach { pks.add(it.pk.toString()) }
        return if (pks.isEmpty()) null else pks
    }

    private fun setupUI() {
        val header = binding.composerHeader
        ThemeUtils.setImageTintColor(binding.deliveryWindowIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(binding.deliveryMethodIcon, ColorHelper.getBackgroundColor())
        ThemeUtils.setImageTintColor(binding.audienceIcon, ColorHelper.getBackgroundColor())

        header.title.setText(R.string.create_announcement)
        header.postButton.setText(R.string.send)

        // The remaining-characters label is visible only while the text field has focus.
        binding.announcementText.setOnFocusChangeListener { _, hasFocus ->
            binding.announcementCharsLeft.visibility = if (hasFocus) View.VISIBLE else View.GONE
        }
        // Every text change refreshes the counter and re-runs validation, so Send tracks whether
        // the text is empty.
        announcementTextWatcher.addEditText(binding.announcementText) {
            binding.announcementCharsLeft.text = "${MAX_ANNOUNCEMENT_LENGTH - it.length}"
            validateAnnouncement()
        }

        header.closeButton.setOnClickListener { finish() }
        binding.composerHeader.postButton.setOnClickListener { onSendClicked() }
        binding.composerRaftSelector.selectedRaftButton.setOnClickListener { openRaftSelection() }
        binding.announcementPost.setOnClickListener {
            navigateToPost()
        }
        binding.deliveryWindowButton.setOnClickListener { showDeliveryWindowDialog() }
        binding.audienceButton.setOnClickListener { showAudienceDialog() }
    }

    /**
     * The message is read at click time, so text edited while the confirmation is open is not
     * sent. Send is disabled right after sharing until an error state re-validates the form.
     */
    private fun onSendClicked() {
        val message = binding.announcementText.text.toString()
        // Any audience other than all members needs a confirmation first
        if (viewModel.audienceLevel != 0) {
            val alertDialog = ViewUtils.makeAlertDialog(this,
                getString(R.string.confirm_audience_title),
                getString(R.string.confirm_audience_text),
                R.string.yes,
                { dialog, _ ->
                    viewModel.shareAnnouncement(profile, message)
                    disableSendButton()
                    dialog.dismiss()
                },
                R.string.no,
                { dialog, _ -> dialog.dismiss() },
                false)
            alertDialog.show()
        } else {
            viewModel.shareAnnouncement(profile, message)
            disableSendButton()
        }
    }

    /**
     * Turns Send off and lets updatePostButtonState refresh the header to match.
     */
    private fun disableSendButton() {
        val header = binding.composerHeader
        header.postButton.isEnabled = false
        updatePostButtonState(header)
    }

    /**
     * Send needs all three inputs: text plus a raft but no attached post keeps it disabled.
     */
    private fun validateAnnouncement() {
        val hasAnnouncement = binding.announcementText.text.toString().isNotEmpty()
        val hasRaft = viewModel.selectedRaft != null
        val hasPost = viewModel.post != null
        val header = binding.composerHeader
        header.postButton.isEnabled = hasRaft && hasAnnouncement && hasPost
        updatePostButtonState(header)
    }

    /**
     * The extras mark this picker launch as an announcement flow; its answer arrives in
     * selectRaftActivityResult.
     */
    private fun openRaftSelection() {
        val intent = Intent(this, CreateMessageActivity::class.java).apply {
            putExtra("is_new_event", true)
            putExtra("is_regular_post", true)
            putExtra("is_announcement", true)
        }
        selectRaftActivityResult.launch(intent)
    }

    /**
     * Stores the raft on the view model and restyles the send-to row. With a raft, the row is
     * active and opens post navigation; with null, it is greyed out and not clickable.
     */
    internal fun updateRaft(raft: Raft?) {
        viewModel.selectedRaft = raft
        setRaft(binding.composerRaftSelector, raft)
        if (raft != null) {
            binding.sendToTitle.setTextColor(
                ContextCompat.getColor(
                    this, R.color.black
                )
            )
            binding.sendToDescription.setTextColor(
                ContextCompat.getColor(
                    this, R.color.grey
                )
            )
            ThemeUtils.setImageTintColor(binding.postIcon, R.color.grey)
            ThemeUtils.setImageTintColor(binding.sendToArrow, R.color.grey)
            binding.sendTo.setOnClickListener {
                navigateToPost()
            }
        } else {
            binding.sendToTitle.setTextColor(
                ContextCompat.getColor(
                    this, R.color.light_grey
                )
            )
            binding.sendToDescription.setTextColor(
                ContextCompat.getColor(
                    this, R.color.light_grey
                )
            )
            ThemeUtils.setImageTintColor(binding.postIcon, R.color.light_grey)
            ThemeUtils.setImageTintColor(binding.sendToArrow, R.color.light_grey)
            binding.sendTo.setOnClickListener(null)
        }
        // Selected members and tags belong to the previous raft, so reset the audience
        if (viewModel.audienceLevel == 3 || viewModel.audienceLevel == 4) {
            setAudienceAllMembers()
        }
        validateAnnouncement()
    }

    /**
     * A post written by the user's own profile reopens in the composer for editing; any other
     * post, or no post, goes to post selection.
     */
    private fun navigateToPost() {
        if (viewModel.post?.authorId?.equals(sharedPreferences.ownProfile.pk) == true) {
            openPostComposer()
            return
        }
        openPostSelection()
    }

    /**
     * Passes the selected raft, which may be null, so the selection screen can scope its posts.
     */
    private fun openPostSelection() {
        val intent = Intent(this, AnnouncementPostSelectionActivity::class.java).apply {
            putExtra("raft_info_data", viewModel.selectedRaft)
        }
        createPostActivityResult.launch(intent)
    }

    /**
     * edit_post is added only when a post is already attached; the answer returns through the same
     * launcher as post selection.
     */
    private fun openPostComposer() {
        val intent = Intent(this, PostComposerActivity::class.java).apply {
            putExtra("has_announcement", true)
            putExtra("raft_info_data", viewModel.selectedRaft)
            viewModel.post?.let {
                putExtra("edit_post", it)
            }
        }
        createPostActivityResult.launch(intent)
    }

    /**
     * The sheet callbacks, in order, are: all members (level 0), online members (level 1), the
     * member picker and the tag picker. The current level is passed in so the sheet can reflect
     * it.
     */
    private fun showAudienceDialog() {
        val audienceLevelBottomSheet = AnnouncementAudienceBottomSheetFragment(
            { setAudienceAllMembers() }, {
                viewModel.updateAudienceLevel(1)
                setAudienceLevel(1)
            },
            { showAudienceMembersDialog() },
            { showRaftTags() },
            viewModel.audienceLevel
        )
        audienceLevelBottomSheet.show(supportFragmentManager, audienceLevelBottomSheet.tag)
    }

    private fun setAudienceAllMembers() {
        viewModel.updateAudienceLevel(0)
        setAudienceLevel(0)
    }

    /**
     * Tag fetching needs a raft. The fetched tags come back as OnTagsReceived and open or refresh
     * the tag sheet.
     */
    private fun showRaftTags() {
        if (viewModel.selectedRaft == null) {
            ViewUtils.showErrorDialog(this, getString(R.string.post_raft_mandatory))
            return
        }
        viewModel.getTags()
    }

    /**
     * A new picker scoped to the selected raft's pk is built on every call; confirming a selection
     * sets audience level 3 with the chosen profile pks.
     */
    private fun showAudienceMembersDialog() {
        if (viewModel.selectedRaft == null) {
            ViewUtils.showErrorDialog(this, getString(R.string.post_raft_mandatory))
            return
        }
        multipleUsersPicker =
            MultipleUsersPickerBottomSheetFragment({ selectedProfiles ->
                viewModel.updateAudienceLevel(3)
                viewModel.setAudienceProfiles(getProfilesPk(selectedProfiles))
                setAudienceLevel(3, selectedProfiles.size)
            }, viewModel.selectedRaft?.pk)
        multipleUsersPicker?.show(supportFragmentManager, multipleUsersPicker?.tag)
    }

    /**
     * Otto bus handler: the picker's bottom container is shown only when the event carries at
     * least one profile.
     */
    @Subscribe
    fun onHideTabBar(event: HideTabBar) {
        if (event.profiles.isNotEmpty()) multipleUsersPicker?.setBottomContainerVisibility(true)
    }

    @Subscribe
    fun onShowTabBar(event: ShowTabBar) {
        // Hides that container when the event has no profiles or a null list.
        if (event.profiles.isNullOrEmpty()) multipleUsersPicker?.setBottomContainerVisibility(false)
    }

    /**
     * Same conversion as getTagsPk: string pks, with null for an empty selection.
     */
    private fun getProfilesPk(profiles: List<Profile>): List<String>? {
        val pks = arrayListOf<String>()
        profiles.forEach { pks.add(it.pk.toString()) }
        return if (pks.isEmpty()) null else pks
    }

    /**
     * Levels 3 and 4 change the label only when a count is given: two tags give the tags_count
     * plural for quantity 2. Any other level leaves the label as it was.
     */
    private fun setAudienceLevel(level: Int, count: Int? = null) {
        when (level) {
            0 -> {
                binding.audienceValue.text = getString(R.string.all_raft_members)
            }

            1 -> {
                binding.audienceValue.text = getString(R.string.online_members)
            }

            3 -> {
                count?.let {
                    binding.audienceValue.text = resources?.getQuantityString(
                        R.plurals.members_count, count, count
                    )
                }
            }

            4 -> {
                count?.let {
                    binding.audienceValue.text = resources?.getQuantityString(
                        R.plurals.tags_count, count, count
                    )
                }
            }
        }
    }

    /**
     * Any option other than 1 is stored directly and clears the custom time. Option 1 chains a
     * date picker into a time picker.
     */
    private fun showDeliveryWindowDialog() {
        val deliveryWindowDialog: DeliveryWindowDialog = DeliveryWindowDialog(viewModel.deliveryWindow)
        deliveryWindowDialog.setListener(object : DeliveryWindowDialog.DeliveryWindowListener {
            override fun onDeliveryWindowSelected(option: Int) {
                // Option 1 lets the user pick a custom date and time
                if (option != 1) {
                    viewModel.deliveryWindow = option
                    viewModel.customDeliveryWindow = null
                    updateDeliveryWindow(option, null)
                    return
                }
                // The pickers open at the previously chosen custom time if there is one, otherwise
                // at the current moment.
                val calendar = Calendar.getInstance()
                viewModel.customDeliveryWindow?.let {
                    calendar.time = it
                }
                DatePickerDialog(
                    this@AnnouncementComposerActivity, { _, year, month, dayOfMonth ->
                        calendar.set(Calendar.YEAR, year)
                        calendar.set(Calendar.MONTH, month)
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                        // The time picker opens only after a date is chosen. Cancelling either
                        // dialog leaves the earlier delivery window in place, because the view
                        // model changes only in the time callback.
                        val timePickerDialog = TimePickerDialog(
                            this@AnnouncementComposerActivity,
                            { _, hourOfDay, minute ->
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                calendar.set(Calendar.MINUTE, minute)
                                // Seconds and milliseconds are zeroed so the stored time matches
                                // the minute that is displayed.
                                calendar.set(Calendar.SECOND, 0)
                                calendar.set(Calendar.MILLISECOND, 0)
                                if (isValidDate(calendar)) {
                                    viewModel.deliveryWindow = 1
                                    viewModel.customDeliveryWindow = calendar.time
                                    updateDeliveryWindow(
                                        1,
                                        calendar.time
                                    )
                                }
                            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                            false
                        )
                        timePickerDialog.show()
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        })
        deliveryWindowDialog.show(supportFragmentManager, deliveryWindowDialog.tag)
    }

    /**
     * The chosen time must be strictly later than now to the millisecond. Because seconds are
     * zeroed, picking the current minute usually lands in the past and is rejected with the error
     * dialog.
     */
    private fun isValidDate(date: Calendar): Boolean {
        val now = Calendar.getInstance()
        if (date.time.time > now.time.time) {
            return true
        }
        showInvalidDateDialog()
        return false
    }

    private fun showInvalidDateDialog() {
        ViewUtils.showErrorDialog(this@AnnouncementComposerActivity, getString(R.string.picked_date_in_the_past))
    }

    /**
     * Option 0 shows the "now" label; any other option formats the custom date as abbreviated
     * month, day, and 12-hour time with an AM/PM marker in the default locale.
     */
    private fun updateDeliveryWindow(option: Int, customDeliveryWindow: Date?) {
        if (option == 0) {
            binding.deliveryWindowValue.setText(R.string.now)
        } else {
            val now = SimpleDateFormat("MMM d, h:mma", Locale.getDefault())
            binding.deliveryWindowValue.text = now.format(customDeliveryWindow!!)
        }
    }

    /**
     * Observed with the activity as lifecycle owner; states other than Loading and OnIdle leave
     * the overlay as it is.
     */
    private fun observeLoadingState() {
        viewModel.loadingState.observe(this, { state ->
            if (state is LoadingState.Loading) {
                showLoading()
            } else if (state is LoadingState.OnIdle) {
                hideLoading()
            }
        })
    }

    private fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    private fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    /**
     * Returns no presenter, because this screen gets its state from the view model.
     */
    override fun getBasePresenter(): BasePresenter? {
        return null
    }
}
