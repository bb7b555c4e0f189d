/*
 * Drives the screen for composing or editing a list post (guide, checklist, directory or virtual
 * tour) on top of the shared ComposerActivity. onCreate builds one adapter for ordinary items and
 * one for tasks, wires the UI and starts collecting composer state; when editing, it loads the
 * stored list before checkListType fills in the type-specific labels. Each add or edit of an entry
 * opens a separate composer activity through one of two result launchers. The returned ListItem is
 * written to both the view model and the matching adapter, then the add button text, list
 * visibility and post button are recomputed. The view model's listType, listItems and listTasks
 * are the shared state read by the labelling, visibility and validation helpers.
 */
package com.dorralia.raftr.composer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.common.ListSubtype
import com.dorralia.raftr.composer.list.AddGuideItemBottomSheetFragment
import com.dorralia.raftr.composer.list.ComposerListItemAdapter
import com.dorralia.raftr.databinding.ActivityListComposerBinding
import com.dorralia.raftr.isolatedview.setupPostTopics
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import kotlinx.coroutines.launch

class ListComposerActivity : ComposerActivity() {

    private lateinit var binding: ActivityListComposerBinding

    private lateinit var itemsAdapter: ComposerListItemAdapter
    private lateinit var tasksAdapter: ComposerListItemAdapter
    private val titleTextWatcher = AfterTextWatcher()

    /**
     * Handles results from the item, person and place composers. The "list_item" extra is read for
     * both result codes; if it is missing, neither the view model nor the adapter changes, but the
     * button, visibility and post validity are still recomputed. Any other result code falls
     * through the when and triggers only that refresh.
     */
    private val itemComposerActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val listItem: ListItem? = result.data?.getSerializableExtra("list_item") as ListItem?
        // 1 = item added or updated, 2 = item deleted
        when (result.resultCode) {
            ListItemComposerActivity.RESULT_ADD_OR_UPDATE -> if (listItem != null) {
                // View model and adapter are updated together so the rows shown stay in step with
                // the lists that validatePost and updateAddItemButton read.
                viewModel.addOrUpdateItem(item = listItem)
                itemsAdapter.addOrUpdateItem(listItem)
            }

            ListItemComposerActivity.RESULT_DELETE ->  if (listItem != null) {
                viewModel.removeItem(item = listItem)
                itemsAdapter.deleteItem(listItem)
            }
        }
        updateAddItemButton()
        updateItemsTitleVisibility()

        validatePost()
    }

    /**
     * Same flow as the item launcher, but it writes to the task lists. tasksList is made visible
     * first, and updateItemsTitleVisibility below then settles the final visibility from whether
     * any tasks exist.
     */
    private val taskComposerActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        binding.tasksList.visibility = View.VISIBLE
        val listItem: ListItem? = result.data?.getSerializableExtra("list_item") as ListItem?
        // 1 = task added or updated, 2 = task deleted
        when (result.resultCode) {
            ListItemComposerActivity.RESULT_ADD_OR_UPDATE -> if (listItem != null) {
                viewModel.addOrUpdateTask(item = listItem)
                tasksAdapter.addOrUpdateItem(listItem)
            }

            ListItemComposerActivity.RESULT_DELETE ->  if (listItem != null) {
                viewModel.removeTask(item = listItem)
                tasksAdapter.deleteItem(listItem)
            }

        }
        updateAddItemButton()
        updateItemsTitleVisibility()
        validatePost()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both adapters must exist before setupUi attaches them to the RecyclerViews. Both route
        // taps to onItemClicked, which picks the launcher from the tapped item itself.
        itemsAdapter = ComposerListItemAdapter(profile) { listItem ->
            onItemClicked(listItem)
        }
        tasksAdapter = ComposerListItemAdapter(profile) { listItem ->
            onItemClicked(listItem)
        }
        binding = ActivityListComposerBinding.inflate(layoutInflater).apply {
            // A missing extra defaults to the Guide id; checkEditPost may overwrite this value
            // later.
            viewModel.listType = intent.getIntExtra("new_list_type", ListSubtype.Guide.id)
        }
        setContentView(binding.root)
        setupUi()

        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED, and a fresh collect
            // starts each time it returns to that state.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.composerState.collect { handleComposerState(it) }
            }
        }

        observeLoadingState()
        checkSelectedRaft()
        // This must run before checkListType: when editing, checkEditPost replaces listType with
        // the stored list's type, and checkListType then picks icon, hints and items title from
        // that value, keeping the edit header.
        checkEditPost()
        checkListType()
    }

    override fun clearEditTextFocus() {
        binding.composerTitle.postTitle.clearFocus()
        binding.composerText.clearFocus()
    }

    /**
     * Any listType other than Checklist, Directory or VirtualTour gets the Guide texts and icon.
     * Example: the Directory id gives the create_directory header, the members icon, and both
     * hints formatted with the directory string. The edit header is set after the when, so it
     * replaces the create title.
     */
    private fun checkListType() {
        when(viewModel.listType) {
            ListSubtype.Checklist.id -> {
                binding.composerHeader.title.setText(R.string.create_checklist)
                binding.composerImages.listDefaultIcon.setImageResource(R.drawable.ic_check_all)
                binding.composerTitle.postTitle.hint = getString(R.string.give_this_list_a_title, getString(R.string.checklist))
                binding.composerText.hint = getString(R.string.give_this_list_a_description, getString(R.string.checklist))
            }
            ListSubtype.Directory.id-> {
                binding.composerHeader.title.setText(R.string.create_directory)
                binding.composerImages.listDefaultIcon.setImageResource(R.drawable.ic_members_solid)
                binding.composerTitle.postTitle.hint = getString(R.string.give_this_list_a_title, getString(R.string.directory))
                binding.composerText.hint = getString(R.string.give_this_list_a_description, getString(R.string.directory))
            }
            ListSubtype.VirtualTour.id-> {
                binding.composerHeader.title.setText(R.string.create_virtual_tour)
                binding.composerImages.listDefaultIcon.setImageResource(R.drawable.ic_virtual_tour)
                binding.composerTitle.postTitle.hint = getString(R.string.give_this_list_a_title, getString(R.string.virtual_tour))
                binding.composerText.hint = getString(R.string.give_this_list_a_description, getString(R.string.virtual_tour))
            }
            else -> {
                binding.composerHeader.title.setText(R.string.create_guide)
                binding.composerImages.listDefaultIcon.setImageResource(R.drawable.ic_list_solid)
                binding.composerTitle.postTitle.hint = getString(R.string.give_this_list_a_title, getString(R.string.guide))
                binding.composerText.hint = getString(R.string.give_this_list_a_description, getString(R.string.guide))
            }
        }
        if (intent.hasExtra("edit_post")) {
            binding.composerHeader.title.setText(R.string.edit_list)
        }
        setItemsTitle()
        updateAddItemButton()
    }

    /**
     * After the base class runs, a new composer gets a fresh list from createList. An edit instead
     * copies the stored post's contentList and its listType into the view model and requests its
     * items and tasks. Every entry composer intent built below carries viewModel.contentList, so
     * it has to be set here first.
     */
    override fun checkEditPost() {
        super.checkEditPost()

        if (intent.hasExtra("edit_post")) {
            binding.composerHeader.apply {
                title.setText(R.string.edit_list)
                postButton.setText(R.string.save)
            }
        }

        if (viewModel.post == null){
            viewModel.createList()
        } else {
            // The !! follows the null check above; a post being edited must carry a contentList.
            val contentList = viewModel.post!!.contentList
            viewModel.contentList = contentList
            viewModel.listType = contentList.listType
            viewModel.getContentListItemsAndTasks()
        }
    }

    /**
     * Replaces the whole item list in both the model and the adapter, then refreshes the same
     * three pieces of UI as the result launchers.
     */
    override fun onListItemsReceived(items: List<ListItem>) {
        viewModel.setListItems(items)
        itemsAdapter.updateList(items)
        updateAddItemButton()
        updateItemsTitleVisibility()
        validatePost()
    }

    private fun updateAddItemButton() {
        // Tasks count too, so a checklist with one task and no items has hasItems set to true.
        val hasItems = !viewModel.listItems.isNullOrEmpty() || !viewModel.listTasks.isNullOrEmpty()
        // The "option required" note stays visible until at least one item or task exists,
        // matching the hasItems condition in validatePost.
        binding.textOptionRequired.visibility = if (hasItems) View.GONE else View.VISIBLE
        // Example: a Directory with no entries shows add_a_person; once one person is saved, the
        // button switches to add_more_people.
        when (viewModel.listType) {
            ListSubtype.Checklist.id -> binding.addItemButton.text = if (hasItems) getString(R.string.add_more_tasks) else getString(R.string.add_a_task)
            ListSubtype.Directory.id -> binding.addItemButton.text = if (hasItems) getString(R.string.add_more_people) else getString(R.string.add_a_person)
            ListSubtype.VirtualTour.id -> binding.addItemButton.text = if (hasItems) getString(R.string.add_more_places) else getString(R.string.add_a_place)
            else -> binding.addItemButton.text = if (hasItems) getString(R.string.add_more_items) else getString(R.string.add_item)
        }
    }

    override fun onListTasksReceived(tasks: List<ListItem>) {
        viewModel.setListTasks(tasks)
        tasksAdapter.updateList(tasks)
        updateAddItemButton()
        updateItemsTitleVisibility()
        validatePost()
    }

    /**
     * Fills the form from an existing post, and the !! on contentList requires it to be a list
     * post. Topics and cross-posted rafts go through the overrides below, which also update their
     * bar icons. Attachments are added to the adapter one by one, and validatePost runs last so
     * the post button reflects the loaded data.
     */
    override fun setPostContentForEdit(post: Post) {
        val raft = post.raft
        updateRaft(raft)
        val contentList = post.contentList!!
        binding.composerTitle.postTitle.setText(contentList.title)
        binding.composerText.setText(contentList.text)
        onTopicsSelected(post.topics)
        onCrossPostRaftSelected(post.crosspostedRafts)
        updateImagePreview()

        binding.composerActionBar.apply {
            updateTopicIcon(post.topics)
            updateMediaIcon(viewModel.attachedMedia, post)
            updateAttachmentIcon(viewModel.attachments, viewModel.attachmentsToUpload)
            updateCrossPostIcon(post.crosspostedRafts)
        }

        (post.attachments ?: listOf()).forEach { attachment ->
            attachmentsAdapter.addAttachment(attachment, attachment.path)
        }

        validatePost()
    }

    override fun observeLoadingState() {
        // Only Loading and OnIdle change the overlay; any other LoadingState leaves it as it is.
        viewModel.loadingState.observe(this) { state ->
            if (state is LoadingState.Loading) showLoading() else if (state is LoadingState.OnIdle) hideLoading()
        }
    }

    override fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    override fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    /**
     * The base class records the selection first; this override then mirrors it in the cross-post
     * view and the action bar icon.
     */
    override fun onCrossPostRaftSelected(rafts: List<Raft>?) {
        super.onCrossPostRaftSelected(rafts)
        binding.composerCrossPosted.setRafts(rafts)
        binding.composerActionBar.updateCrossPostIcon(rafts)
    }

    private fun setupUi() {
        binding.composerActionBar.setThemeColors()
        ThemeUtils.setImageTintColor(
            binding.composerAuthor.postAsBackground,
            ColorHelper.backgroundColor
        )
        ThemeUtils.setTabLayoutColors(binding.listsTabLayout, ColorHelper.primaryColor)

        val badgeDrawable = ContextCompat.getDrawable(this, R.drawable.ic_add_solid)
        ThemeUtils.tintResource(badgeDrawable, ColorHelper.primaryColor)
        binding.addItemButton.setCompoundDrawablesWithIntrinsicBounds(badgeDrawable, null, null, null)
        ThemeUtils.setTextColor(binding.addItemButton, ColorHelper.primaryColor)

        // When alias users exist, the post-as control is enabled and the chooser opens straight
        // away; a null or empty list skips both.
        profile.aliasUsers?.let {
            if (it.isNotEmpty()) {
                setPostAsView()
                showPostAsDialog()
            }
        }
        setUserInformation(profile)

        // The remaining-character counter is shown only while the title has focus.
        binding.composerTitle.postTitle.setOnFocusChangeListener { _, hasFocus ->
            binding.composerTitle.titleCharsLeft.visibility = if (hasFocus) View.VISIBLE else View.GONE
        }

        // Title is limited to 180 characters
        titleTextWatcher.addEditText(binding.composerTitle.postTitle) {
            // Example: with 30 characters typed, the counter shows MAX_TITLE_LENGTH minus 30.
            // validatePost runs on every change because an empty title disables posting.
            binding.composerTitle.titleCharsLeft.text = (MAX_TITLE_LENGTH - it.toString().length).toString()
            validatePost()
        }

        binding.addItemButton.setOnClickListener {
            onAddItemClicked()
        }

        setItemsTitle()

        // These assignments rely on the adapters created in onCreate before setupUi was called.
        binding.itemsList.adapter = itemsAdapter
        binding.tasksList.adapter = tasksAdapter
        binding.composerAttachments.attachmentsList.adapter = attachmentsAdapter

        binding.apply {
            composerRaftSelector.selectedRaftButton.setOnClickListener {
                openRaftSelection()
            }

            composerTopics.root.setOnClickListener {
                showPostTopicsDialog(viewModel.topics ?: listOf())
            }

            composerCrossPosted.crossPostRafts.setOnClickListener {
                showCrossPostRaftsDialog()
            }

            binding.composerImages.apply {
                imageOptions.setOnClickListener {
                    onImageOptionsClicked(false)
                }
                imagePreview.setOnClickListener {
                    showAllPostImages(false)
                }
                uploadPlaceholder.setOnClickListener {
                    showAddMediaDialog()
                }
            }

            composerHeader.apply {
                closeButton.setOnClickListener {
                    finish()
                }
                postButton.apply {
                    setOnClickListener {
                        onPostButtonClicked()
                    }
                }
            }

            composerActionBar.apply {
                // The GIF buttons are hidden and the media label asks for a cover photo or video,
                // since addCroppedMediaToPost keeps only one media entry.
                gifButton.visibility = View.GONE
                restingGifButton.visibility = View.GONE
                restingMediaLabel.setText(R.string.add_a_cover_photo_video)
                // Each action has an active and a resting button, and both variants are wired to
                // the same handler.
                topicsButton.setOnClickListener {
                    showPostTopicsDialog(viewModel.topics ?: listOf())
                }
                restingTopicsButton.setOnClickListener {
                    showPostTopicsDialog(viewModel.topics ?: listOf())
                }
                mediaButton.setOnClickListener {
                    showAddMediaDialog()
                }
                restingMediaButton.setOnClickListener {
                    showAddMediaDialog()
                }
                attachmentButton.setOnClickListener {
                    onAttachmentClicked()
                }
                restingAttachmentButton.setOnClickListener {
                    onAttachmentClicked()
                }
                crossPostButton.setOnClickListener {
                    showCrossPostRaftsDialog()
                }
                restingCrossPostButton.setOnClickListener {
                    showCrossPostRaftsDialog()
                }
            }

            listsTabLayout.addOnTabSelectedListener(object : com.google.android.material.tabs.TabLayout.OnTabSelectedListener{
                override fun onTabSelected(tab: com.google.android.material.tabs.TabLayout.Tab?) {
                    // The first tab shows the items, the other one the tasks
                    itemsList.visibility = if (tab?.position == 0) View.VISIBLE else View.GONE
                    // A null tab also counts as not the first one, so the tasks list is shown in
                    // that case.
                    tasksList.visibility = if (tab?.position == 0) View.GONE else View.VISIBLE
                }

                override fun onTabUnselected(tab: com.google.android.material.tabs.TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: com.google.android.material.tabs.TabLayout.Tab?) {
                }
            })
        }
    }

    /**
     * Any unmatched listType falls back to the generic items heading, in line with the Guide
     * fallback in checkListType.
     */
    private fun setItemsTitle() {
        when (viewModel.listType) {
            ListSubtype.Checklist.id -> binding.itemsTitle.setText(R.string.tasks)
            ListSubtype.Directory.id -> binding.itemsTitle.setText(R.string.people)
            ListSubtype.VirtualTour.id -> binding.itemsTitle.setText(R.string.places)
            else -> binding.itemsTitle.setText(R.string.items)
        }
    }

    override fun addCroppedMediaToPost(mediaUri: Uri) {
        viewModel.attachedMedia.apply {
            // Clearing before adding keeps at most one media entry, so a new crop replaces the
            // previous cover instead of adding to it.
            clear()
            add(hashMapOf(IMAGE_MEDIA to mediaUri))
        }
        updateImagePreview()
    }

    /**
     * Checklist, Directory and VirtualTour each go straight to a single composer. A Guide, or any
     * other type, opens a sheet offering all four kinds of entry.
     */
    private fun onAddItemClicked() {
        hideRestingActionBar()
        when (viewModel.listType) {
            ListSubtype.Checklist.id -> onAddTask()
            ListSubtype.Directory.id -> onAddPerson()
            ListSubtype.VirtualTour.id -> onAddPlace()
            else -> showAddItemDialog()
        }
    }

    private fun showAddItemDialog() {
        val addItemFragment = AddGuideItemBottomSheetFragment.newInstance(
            addItemClicked = { onAddItem() },
            addPlaceClicked = { onAddPlace() },
            addPersonClicked = { onAddPerson() },
            addTaskClicked = { onAddTask() }
        )
        addItemFragment.show(supportFragmentManager, addItemFragment.tag)
    }

    private fun onAddTask() {
        // Tasks use their own launcher so the result lands in the task lists rather than the item
        // lists.
        taskComposerActivityResult.launch(getListTaskIntent())
    }

    private fun onAddPlace() {
        itemComposerActivityResult.launch(getListPlaceIntent())
    }

    private fun onAddPerson() {
        itemComposerActivityResult.launch(getListPersonIntent().apply {
            // Mode 0 is sent for a new person; onItemClicked sends mode 1 with a profile id when
            // the entry is linked to a profile.
            putExtra("add_person_mode", 0)
        })
    }

    private fun onAddItem() {
        itemComposerActivityResult.launch(getListItemIntent())
    }

    /**
     * Each composer intent carries the current contentList as "content_list"; the edit path in
     * onItemClicked adds the entry itself as "list_item".
     */
    private fun getListItemIntent() : Intent = Intent(this, AddItemComposerActivity::class.java).apply {
        putExtra("content_list", viewModel.contentList)
    }

    private fun getListPersonIntent() : Intent = Intent(this, AddPersonComposerActivity::class.java).apply {
        putExtra("content_list", viewModel.contentList)
    }

    private fun getListPlaceIntent() : Intent = Intent(this, AddPlaceComposerActivity::class.java).apply {
        putExtra("content_list", viewModel.contentList)
    }

    private fun getListTaskIntent() : Intent = Intent(this, AddTaskComposerActivity::class.java).apply {
        putExtra("content_list", viewModel.contentList)
    }

    override fun updateActionBarAttachments() {
        binding.composerActionBar.updateAttachmentIcon(viewModel.attachments, viewModel.attachmentsToUpload)
    }

    override fun showAttachmentsInComposer() {
        binding.composerAttachments.attachmentsList.visibility = View.VISIBLE
    }

    override fun hideRestingActionBar() {
        binding.composerActionBar.hideRestingActionBar()
    }

    override fun updateImagePreview() {
        binding.composerImages.updateImagePreview(getFirstMediaItem())
        binding.composerActionBar.updateMediaIcon(viewModel.attachedMedia, viewModel.post)
    }

    override fun setUserInformation(profile: Profile) {
        binding.composerAuthor.setProfileInformation(profile)
    }

    override fun setPostAsView() {
        binding.composerAuthor.setPostAs()
        binding.composerAuthor.userName.setOnClickListener {
            showPostAsDialog()
        }
    }

    override fun disablePostAsView() {
        binding.composerAuthor.removePostAsView()
    }

    override fun onTopicsSelected(topics: List<Topic>) {
        super.onTopicsSelected(topics)
        binding.composerTopics.setupPostTopics(topics)
        binding.composerActionBar.updateTopicIcon(topics)
    }

    /**
     * Reads the title and text straight from the fields. The same call serves new and edited
     * lists, because checkEditPost has already either created the list or loaded the stored one.
     */
    override fun onPostButtonClicked() {
        val title = binding.composerTitle.postTitle.text.toString()
        val text = binding.composerText.text.toString()
        viewModel.updateList(title, text)
    }

    /**
     * Example: with a raft chosen, the title "Trip", one task and no upload running, the button is
     * enabled; clearing the title disables it. updatePostButtonState is called after isEnabled is
     * assigned, so it sees the new value.
     */
    override fun validatePost() {
        val isRaftSelected = viewModel.selectedRaft != null
        val isTitleLengthValid = binding.composerTitle.postTitle.text.toString().isNotEmpty()
        val hasItems = !viewModel.listItems.isNullOrEmpty() || !viewModel.listTasks.isNullOrEmpty()

        binding.composerHeader.apply {
            postButton.isEnabled =
                isRaftSelected &&
                isTitleLengthValid &&
                hasItems &&
                !uploadingAttachments
            updatePostButtonState()
        }
    }

    /**
     * validatePost runs again because a selected raft is one of the posting conditions.
     */
    override fun updateRaft(raft: Raft?) {
        super.updateRaft(raft)
        binding.composerRaftSelector.setRaft(raft)
        validatePost()
    }

    /**
     * ITEM entries go to the task launcher when isTask is set and to the item launcher otherwise.
     * LOCATION and USER entries open the place and person composers, and any other type opens
     * nothing.
     */
    private fun onItemClicked(item: ListItem) {
        when(item.itemType) {
            ListItem.ItemType.ITEM -> {
                if (!item.isTask) {
                    itemComposerActivityResult.launch(getListItemIntent().apply {
                        putExtra("list_item", item)
                    })
                } else {
                    taskComposerActivityResult.launch(getListTaskIntent().apply {
                        putExtra("list_item", item)
                    })
                }
            }
            ListItem.ItemType.LOCATION -> {
                itemComposerActivityResult.launch(getListPlaceIntent().apply {
                    putExtra("list_item", item)
                })
            }
            ListItem.ItemType.USER -> {
                itemComposerActivityResult.launch(getListPersonIntent().apply {
                    putExtra("list_item", item)
                    // A person tied to a profile opens in mode 1, with the profile's "id" read
                    // from contentObject as a map and sent as a string. A free-form person uses
                    // mode 0.
                    if (item.contentObject != null) {
                        putExtra("add_person_mode", 1)
                        putExtra(
                            "selected_profile_pk",
                            (item.contentObject as LinkedHashMap<*, *>)["id"].toString()
                        )
                    } else {
                        putExtra("add_person_mode", 0)
                    }
                })
            }
            else -> return
        }
    }

    /**
     * Example: 3 items and 0 tasks show the items list and title with no tabs. 0 items and 2 tasks
     * show the tasks list and title with no tabs. 3 items and 2 tasks show the tabs and hide the
     * title, with the tasks list visible until the tab listener switches it.
     */
    private fun updateItemsTitleVisibility() {
        val hasTasks = !viewModel.listTasks.isNullOrEmpty()
        val hasItems = !viewModel.listItems.isNullOrEmpty()
        val hasTabs = hasTasks && hasItems
        binding.itemsList.visibility = if (hasTasks) View.GONE else View.VISIBLE
        binding.tasksList.visibility = if (hasTasks) View.VISIBLE else View.GONE
        binding.itemsTitle.visibility = if (hasTabs) View.GONE else View.VISIBLE
        binding.listsTabLayout.visibility = if (hasTabs) View.VISIBLE else View.GONE
    }
}
