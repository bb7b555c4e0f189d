/*
 * Shows a post whose content is a list: it reads the Post from its arguments, stores it in the
 * activity-shared view model, asks for the list items, for tasks when the list has any, and for
 * places when it has a location, then binds the header, cover media, topics, link preview, repost,
 * attachments, action bar and a child comments fragment. Results come back as ListViewState values
 * collected while the fragment is started and are sent to handlers that build ListItemsAdapter
 * instances, draw a static map with markers, or navigate to an item's detail screen. Loading
 * LiveData toggles an overlay. A cover video player is paused in onStop, resumed in onResume and
 * released with the view. Two top-level helpers pick a list's icon and its count label.
 */
package com.dorralia.raftr.isolatedview

import android.content.res.Resources
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.tabs.TabLayout
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ListItemsAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.ListSubtype
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentListIsolatedViewBinding
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.events.OnVideoClicked
import com.dorralia.raftr.events.post.OpenListLocationsMapEvent
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.playVideo
import com.dorralia.raftr.widgets.ExoVideoHandler
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import kotlinx.coroutines.launch
import java.util.UUID

class ListIsolatedViewFragment : BaseFragment() {

    private lateinit var binding: FragmentListIsolatedViewBinding
    /**
     * Koin's sharedViewModel scopes the view model to the hosting activity, so post, places and
     * the has-more flags are shared with other fragments there and outlive this view.
     */
    override val viewModel: ListIsolatedViewViewModel by sharedViewModel()
    /**
     * Only created when the cover is a video and there is no image; released and nulled in
     * onDestroyView.
     */
    private var videoHandler: ExoVideoHandler? = null
    /**
     * Set together with videoHandler; resumeVideo only plays when this is non-null.
     */
    private var videoUrl: String? = null

    /**
     * Replaced with a new adapter each time a first page of items arrives; later pages are
     * appended to it.
     */
    private var listItemsAdapter: ListItemsAdapter? = null
    /**
     * Same lifecycle as listItemsAdapter, but for tasks; stays null when the list has no tasks.
     */
    private var tasksItemsAdapter: ListItemsAdapter? = null
    /**
     * Holds the most recently created map fragment; a new one is made every time places arrive.
     */
    private var mapFragment: SupportMapFragment? = null

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container.
        binding = FragmentListIsolatedViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The launch lives in the view's scope and ends when the view is destroyed; inside it,
        // collection stops below STARTED and starts again on each return to STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect {
                    handleListIsolatedViewState(it)
                }
            }
        }

        observeLoadingState()

        // Precondition: the arguments hold a Post under POST, as newInstance puts it; if it is
        // missing, the cast throws.
        val post = requireArguments().getSerializableCompat(POST, Post::class.java) as Post
        // Assigned before any fetch, because every state handler and adapter callback reads
        // viewModel.post.
        viewModel.post = post

        // Items are always requested; tasks only when taskCount is above zero, e.g. 0 tasks means
        // no tasks request and tasksItemsAdapter stays null.
        viewModel.fetchContentListItems(post.contentlistId)
        if (post.contentList.taskCount > 0) {
            viewModel.getContentListTasks(post.contentlistId)
        }

        // Cleared first because the shared view model can still hold places from an earlier list,
        // and navigateToListItem passes places whenever they are non-null.
        viewModel.places = null
        if (post.contentList.hasLocation()) {
            viewModel.getContentListPlaces(post.contentlistId)
        }

        // The post header is bound before the comments fragment is added below it.
        setupPost(post)
        setupPostComments(post)
    }

    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) {
            when (it) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
            }
        }
    }

    override fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    private fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    private fun setupPostComments(post: Post) {
        val addCommentWidget = binding.addCommentWidget
        val usersList = binding.usersList
        // The add_comment argument defaults to false when absent and is passed on as isFromTap.
        val isFromTap = requireArguments().getBoolean("add_comment", false)

        val commentsListFragment = addCommentsFragment(
            post,
            addCommentWidget,
            usersList,
            isFromTap,
            callbackCommentsLoaded = {
                onMoreCommentsLoaded()
            },
            callbackAddedComment = {
                onAddedComment()
            },
            callbackRemovedComment = {
                onRemovedComment()
            })

        // replace swaps out any earlier comments fragment instead of stacking a second one, and
        // commitNow attaches it before onViewCreated returns.
        childFragmentManager.beginTransaction()
            .replace(com.dorralia.raftr.R.id.fragment_container, commentsListFragment)
            .commitNow()
    }

    private fun onMoreCommentsLoaded() {
        // Scrolls the outer scroll view to its bottom so newly loaded comments come into view.
        binding.scrollView.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * Changes the count on the shared post in place, then redraws the action bar; e.g. 4 replies
     * become 5.
     */
    private fun onAddedComment() {
        viewModel.post.apply {
            repliesCount += 1
        }
        setRepliesCount(binding.actionBar, viewModel.post)
    }

    /**
     * The mirror of onAddedComment: e.g. 5 replies become 4, and the action bar is redrawn from
     * the same post object.
     */
    private fun onRemovedComment() {
        viewModel.post.apply {
            repliesCount -= 1
        }
        setRepliesCount(binding.actionBar, viewModel.post)
    }

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        TODO("Not yet implemented")
    }

    /**
     * Every ListViewState kind has a branch; OnIdle changes nothing.
     */
    private fun handleListIsolatedViewState(state: ListViewState) {
        when (state) {
            is ListViewState.OnListItemsReceived -> {
                onListItemsReceived(state.items)
            }

            is ListViewState.OnNextListItemsReceived -> {
                onNextItemsReceived(state.items)
            }

            is ListViewState.OnPlacesReceived -> {
                onPlacesReceived(state.items)
            }

            is ListViewState.OnListTasksReceived -> {
                onTasksReceived(state.items)
            }

            is ListViewState.OnNextListTasksReceived -> {
                onNextTasksReceived(state.items)
            }

            is ListViewState.OnIdle -> {

            }

            is ListViewState.OnProfileReceived -> {
                onProfileReceived(state.profile, state.listItem)
            }

            is ListViewState.OnListItemReceived -> {
                onListItemDetailReceived(state.listItem)
            }
        }
    }

    /**
     * Appends to the adapter built for the first page; if that adapter has not been made yet, the
     * safe calls do nothing and only setIdle runs.
     */
    private fun onNextTasksReceived(items: List<ListItem>) {
        tasksItemsAdapter?.updateHasMorePages(viewModel.hasMoreTasks)
        tasksItemsAdapter?.addListItems(items)
        viewModel.setIdle()
    }

    /**
     * Builds a fresh tasks adapter with show-more, click and mark callbacks, then shows the tasks
     * list and hides the items list, whichever tab is selected.
     */
    private fun onTasksReceived(items: List<ListItem>) {
        viewModel.setIdle()

        tasksItemsAdapter = ListItemsAdapter(viewModel.post.pk.toString(), items)
        tasksItemsAdapter?.setCallbackShowMore {
            // Show more asks for the next page of tasks for the same content list id.
            viewModel.fetchContentListTasksNextPage(viewModel.post.contentlistId)
        }
        // The first page sets the has-more flag through setHasMorePages; later pages use
        // updateHasMorePages.
        tasksItemsAdapter?.setHasMorePages(viewModel.hasMoreTasks)
        tasksItemsAdapter?.setRaft(viewModel.post.raft)
        tasksItemsAdapter?.setProfile(profile, viewModel.post)

        tasksItemsAdapter?.setCallbackClickItem {
            onListItemClicked(it)
        }

        tasksItemsAdapter?.setCallbackMarkTask {
            onMarkTask(it)
        }

        binding.taskItems.adapter = tasksItemsAdapter

        binding.taskItems.visibility = View.VISIBLE
        binding.listItems.visibility = View.GONE
    }

    /**
     * Toggles the task: completed by me means mark incomplete; otherwise the completion is tracked
     * first and then the task is marked completed.
     */
    private fun onMarkTask(taskItem: ListItem) {
        if (taskItem.isCompletedByMe) {
            viewModel.markTaskIncomplete(taskItem.pk)
        }
        else {
            trackListTaskCompleted(viewModel.post)
            viewModel.markTaskCompleted(taskItem.pk)
        }
    }

    /**
     * Copies the fetched profile onto the clicked item in place and forces its type to USER, so
     * the detail screen gets contact, job and location fields from the profile.
     */
    private fun onProfileReceived(profile: Profile, listItem: ListItem) {
        viewModel.setIdle()

        listItem.apply {
            socialMedia = profile.socialMedia
            name = profile.name
            phone = profile.phone
            email = profile.email
            image = profile.profileImage
            objectPk = profile.pk
            itemType = ListItem.ItemType.USER
            jobTitle = profile.jobTitle
            department = profile.jobDepartment
            company = profile.company
            industry = profile.industry
            address = profile.residenceLocation
            nativeLocation = profile.nativeLocation
        }

        navigateToListItem(listItem)
    }

    private fun navigateToListItem(listItem: ListItem) {
        // The viewer counts as creator when the post author's pk equals the current profile's pk.
        val isCreator = viewModel.post.author.pk == profile.pk
        val extras = Bundle().apply {
            putBoolean("is_creator", isCreator)
            putSerializable("raft", viewModel.post.raft)
            putSerializable("content_list", viewModel.post.contentList)
            putSerializable("item", listItem)

            // Places are added only after they have been loaded; the cast needs the stored list to
            // be an ArrayList so it can go into the bundle as a Serializable.
            if (viewModel.places != null) {
                val places = viewModel.places as ArrayList<ListItem>
                putSerializable("places", places)
            }
        }

        findNavController().navigate(R.id.action_isolatedViewFragment_to_listItemFragment, extras)
    }

    /**
     * Shows the map container, creates a new map fragment and adds markers only after the map has
     * loaded, because fitting the camera to bounds with padding needs a map that has been laid
     * out.
     */
    private fun onPlacesReceived(items: List<ListItem>) {
        viewModel.setIdle()
        binding.mapContainer.visibility = View.VISIBLE
        initMapFragment()

        val callback = OnMapReadyCallback { googleMap ->
            googleMap.setOnMapLoadedCallback {
                setListMapMarkers(googleMap, items)
            }
        }
        mapFragment?.getMapAsync(callback)
    }

    private fun initMapFragment() {
        // Zoom, scroll, rotate and tilt gestures, the zoom controls and the map toolbar are all
        // turned off, so the map is a still preview and taps reach the click listeners.
        val options = GoogleMapOptions()
        options.zoomControlsEnabled(false)
        options.zoomGesturesEnabled(false)
        options.rotateGesturesEnabled(false)
        options.scrollGesturesEnabled(false)
        options.tiltGesturesEnabled(false)
        options.mapToolbarEnabled(false)
        // This camera target is only the starting view; setListMapMarkers moves the camera once it
        // has placed at least one marker.
        options.camera(CameraPosition.builder().target(LatLng(37.773972, -122.431297)).build())

        mapFragment = SupportMapFragment.newInstance(options)
        val ft = childFragmentManager.beginTransaction()
        // The random UUID gives each map fragment its own tag, replace removes the previous one,
        // and commitAllowingStateLoss lets the commit go through even after state has been saved.
        ft.replace(binding.mapContainer.id, mapFragment!!, "map_fragment" + UUID.randomUUID())
        ft.commitAllowingStateLoss()
    }

    private fun setListMapMarkers(googleMap: GoogleMap, list: List<ListItem>) {
        val builder: LatLngBounds.Builder = LatLngBounds.Builder()
        val markers = mutableListOf<Marker>()
        // An item is skipped if its address, latitude or longitude is null, so it gets no marker
        // and does not affect the bounds.
        list.forEach { listItem ->
            val addressData = listItem.address
            val lat = addressData?.latitude
            val lng = addressData?.longitude
            if (addressData != null && lat != null && lng != null) {
                val marker = googleMap.addMarker(
                    MarkerOptions().title(listItem.name)
                        .position(LatLng(lat, lng))
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                ViewUtils.createLocationMarker(
                                    requireContext(), false
                                )
                            )
                        )
                )

                // addMarker can return null; only markers that were really added go into the
                // bounds and the count.
                marker?.let {
                    builder.include(it.position)
                    markers.add(it)
                }
            }
        }

        // Two or more markers: fit all of them with the padding from resources. Exactly one: zoom
        // 15 on it, since bounds around a single point have no size. None: the camera stays on its
        // starting target. E.g. 3 items with one missing latitude gives 2 markers and takes the
        // bounds path.
        if (markers.size > 1) {
            val bounds: LatLngBounds = builder.build()
            val cu: CameraUpdate = CameraUpdateFactory.newLatLngBounds(
                bounds,
                this.resources.getDimensionPixelSize(R.dimen.google_map_padding)
            )
            googleMap.moveCamera(cu)
        } else if (markers.size == 1) {
            val cu: CameraUpdate =
                CameraUpdateFactory.newLatLngZoom(markers[0].position, 15f)
            googleMap.moveCamera(cu)
        }

        // A marker tap posts the full list, including items without coordinates, together with the
        // tapped position; returning true tells the map that the tap is handled, so its default
        // marker behavior does not run.
        googleMap?.setOnMarkerClickListener { clickedMarker ->
            bus.post(
                OpenListLocationsMapEvent(list,
                    clickedMarker.position.latitude,
                    clickedMarker.position.longitude
                )
            )

            true
        }
        // A tap elsewhere on the map posts the same event with both coordinates null.
        googleMap?.setOnMapClickListener {
            bus.post(OpenListLocationsMapEvent(list, null, null))
        }
    }

    private fun onNextItemsReceived(items: List<ListItem>) {
        listItemsAdapter?.updateHasMorePages(viewModel.hasMoreItems)
        listItemsAdapter?.addListItems(items)
        viewModel.setIdle()
    }

    /**
     * A first page always gets a new adapter; its show-more callback asks for the next items page
     * for the same content list id.
     */
    private fun onListItemsReceived(items: List<ListItem>) {
        listItemsAdapter = ListItemsAdapter(viewModel.post.pk.toString(), items)
        listItemsAdapter?.apply {
            setCallbackShowMore {
                viewModel.fetchContentListItemsNextPage(viewModel.post.contentlistId)
            }

            setCallbackClickItem {
                onListItemClicked(it)
            }

            setHasMorePages(viewModel.hasMoreItems)
        }

        binding.listItems.adapter = listItemsAdapter

        viewModel.setIdle()
    }

    private fun setupPost(post: Post) {
        // Tints the icon background and the tab layout with the app's primary color.
        ThemeUtils.setImageTintColor(binding.iconBackground, ColorHelper.primaryColor)
        ThemeUtils.setTabLayoutColors(binding.listsTabLayout, ColorHelper.primaryColor)
        val contentList = post.contentList
        // The map stays hidden until places arrive and onPlacesReceived shows it.
        binding.mapContainer.visibility = View.GONE


        binding.apply {
            listTitle.text = contentList.title
            listItemCount.text = getListItemsCountLabel(contentList, resources)

            // The description is hidden when the text is null or empty; otherwise its marked-up
            // spans get LinkMovementMethod so the links in them respond to taps.
            if (contentList.text.isNullOrEmpty()) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                description.text = UIBuilder.getMarkedSpanned(
                    requireContext(),
                    bus,
                    UIBuilder.getPostBodyAfterUrl(contentList)
                )
                description.movementMethod = LinkMovementMethod.getInstance()
            }

            // A cover counts as present if the list has an image or a video; the title and count
            // then turn white with a 3px shadow in 50% black so they stay readable over it.
            if (contentList.image !== null || contentList.video !== null) {
                gradientBackground.visibility = View.VISIBLE
                listCoverImage.visibility = View.VISIBLE
                coverBottomSpace.visibility = View.VISIBLE

                listItemCount.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                listTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                listTitle.setShadowLayer(
                    3.0f,
                    0.0f,
                    1.0f,
                    ContextCompat.getColor(requireContext(), R.color.fifty_percent_black)
                )
                listItemCount.setShadowLayer(
                    3.0f,
                    0.0f,
                    1.0f,
                    ContextCompat.getColor(requireContext(), R.color.fifty_percent_black)
                )

                // The image wins when both are present, so no video player is created in that
                // case.
                if (contentList.image !== null) {
                    val url = contentList.image.url
                    Glide.with(requireContext()).load(url).into(listCoverImage)
                    // A tap on the cover posts OnImageClicked with the image URL and a fixed
                    // image/png type; setSaveImageListener then adds a save handler for the same
                    // URL.
                    listCoverImage.setOnClickListener {
                        bus.post(
                            OnImageClicked(url, "image/png")
                        )
                    }

                    UIBuilder.setSaveImageListener(context, listCoverImage, url)
                } else {
                    // The video cover starts playing muted as soon as it is bound; a tap posts
                    // OnVideoClicked with the list's video.
                    videoHandler = ExoVideoHandler(requireContext(), listVideoCover)
                    listVideoCover.visibility = View.VISIBLE

                    val url = post.contentList.video.url
                    videoUrl = url
                    playVideo(videoHandler, url)

                    videoHandler?.mute()
                    videoHandler?.play()
                    listVideoCover.requestFocus()

                    listVideoCover.setOnClickListener {
                        val video = post.contentList.video
                        bus.post(
                            OnVideoClicked(video)
                        )
                    }
                }
            } else {
                // Without a cover, the title is black and the count grey, and a zero radius with a
                // transparent color removes any shadow left from the cover case.
                listCoverImage.visibility = View.GONE
                gradientBackground.visibility = View.GONE
                coverBottomSpace.visibility = View.GONE

                listItemCount.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey))
                listTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                listTitle.setShadowLayer(
                    0.0f,
                    0.0f,
                    0.0f,
                    ContextCompat.getColor(requireContext(), R.color.transparent)
                )
                listItemCount.setShadowLayer(
                    0.0f,
                    0.0f,
                    0.0f,
                    ContextCompat.getColor(requireContext(), R.color.transparent)
                )
            }


            // Tabs appear only when the list has both tasks and other items; e.g. itemCount 10 and
            // taskCount 4 leaves 6 other items, so tabs show with the tasks list first, while
            // taskCount 10 of 10 hides the tabs.
            val showTasksList = contentList.taskCount > 0 && contentList.itemCount - contentList.taskCount > 0
            listItems.visibility = if (showTasksList) View.GONE else View.VISIBLE
            taskItems.visibility = if (showTasksList) View.VISIBLE else View.GONE

            listsTabLayout.visibility = if (showTasksList) View.VISIBLE else View.GONE
            // Switches between the tasks list and the items list
            listsTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Tab 0 shows the tasks list; any other tab shows the items list.
                    val showTasks = tab?.position == 0
                    taskItems.visibility = if (showTasks) View.VISIBLE else View.GONE
                    listItems.visibility = if (showTasks) View.GONE else View.VISIBLE
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
        }

        setupPostTopics(post)

        post.linkPreview?.let {
            UIBuilder.setUpLinkPreview(
                activity,
                it,
                binding.preview.root,
                binding.preview.linkPreviewTitle,
                binding.preview.linkPreviewDescription,
                binding.preview.linkPreviewImage,
                binding.preview.linkPreviewSite
            )
        }

        // The repost view is filled in when the post has a repost and hidden when it does not.
        post.repost?.let {
            setupRePost(binding.repostView, post, profile)
        } ?: run {
            binding.repostView.root.visibility = View.GONE
        }

        // Attachments and the action bar are bound last, using the current profile and, for the
        // action bar, this fragment's child fragment manager.
        setUpAttachmentsList(binding.postAttachmentsView, post, requireContext(), profile)
        setupPostActionBar(binding.actionBar, post, profile, childFragmentManager)
    }

    /**
     * Each of the three topic chips, their labels and the count of other topics posts the same
     * TopicsClickedEvent for the whole post, not for a single topic.
     */
    private fun setupPostTopics(post: Post) {
        binding.apply {
            setupPostTopics(topicsView, post.topics)

            topicsView.topic1.setOnClickListener {
                onPostTopicClicked(post)
            }

            topicsView.topic1Label.setOnClickListener {
                onPostTopicClicked(post)
            }

            topicsView.topic2.setOnClickListener {
                onPostTopicClicked(post)
            }

            topicsView.topic2Label.setOnClickListener {
                onPostTopicClicked(post)
            }

            topicsView.topic3.setOnClickListener {
                onPostTopicClicked(post)
            }

            topicsView.topic3Label.setOnClickListener {
                onPostTopicClicked(post)
            }

            topicsView.otherTopicsCount.setOnClickListener {
                onPostTopicClicked(post)
            }
        }
    }

    private fun onPostTopicClicked(post: Post) {
        bus.post(TopicsClickedEvent(post))
    }

    /**
     * Only plays when a video cover was set up; the player stays muted, since nothing here unmutes
     * it.
     */
    fun resumeVideo() {
        if (videoUrl !== null) {
            videoHandler?.play()
        }
    }

    /**
     * Mutes before pausing.
     */
    fun pauseVideo() {
        videoHandler?.mute()
        videoHandler?.pause()
    }

    override fun onStop() {
        super.onStop()

        // Pauses whenever the fragment leaves the screen.
        pauseVideo()
    }

    override fun onResume() {
        super.onResume()

        // Resumes after pauseVideo from onStop when the fragment comes back.
        resumeVideo()
    }

    /** The player is bound to this view, so it is released with it; a new view builds its own. */
    override fun onDestroyView() {
        // Released before super.onDestroyView and then set to null, so resumeVideo and pauseVideo
        // do nothing until a new view builds a new player.
        videoHandler?.release()
        videoHandler = null
        super.onDestroyView()
    }

    /**
     * The opening is tracked first. USER items go through a profile fetch that leads to
     * onProfileReceived; any other type goes through a detail fetch that leads to
     * onListItemDetailReceived. Both paths end in navigateToListItem.
     */
    private fun onListItemClicked(listItem: ListItem) {
        trackItemOpened(listItem)
        if (listItem.contentType == ListItem.ItemType.USER.toString()) {
            viewModel.getUserProfile(listItem)
        } else {
            viewModel.getListItemDetail(listItem)
        }
    }

    private fun onListItemDetailReceived(listItem: ListItem) {
        navigateToListItem(listItem)
    }

    companion object {
        /**
         * The arguments key under which newInstance stores the Post and onViewCreated reads it
         * back.
         */
        private const val POST = "POST"

        /**
         * The factory that puts the post into the arguments bundle; onViewCreated expects to find
         * it there.
         */
        fun newInstance(post: Post): ListIsolatedViewFragment {
            val args = Bundle().apply {
                putSerializable(POST, post)
            }
            val fragment = ListIsolatedViewFragment()
            fragment.arguments = args

            return fragment
        }
    }

    private fun trackItemOpened(listItem: ListItem) {
        // Builds a list-item-viewed event, adds the post's raft details to it, then sends it to
        // analytics.
        Track.listItemViewed(profile, viewModel.post, listItem).apply {
            TrackRaft.addRaftInfo(this, viewModel.post.raft)
            Analytics.with(requireContext()).track(this)
        }
    }

    private fun trackListTaskCompleted(post: Post) {
        // Only sent from onMarkTask when a task goes from not completed to completed.
        Analytics.with(activity).track(TrackPosts.onListTaskCompleted(profile, post))
    }
}

/**
 * The Directory list type gets the members icon; every other type gets the list icon.
 */
fun getListDefaultIcon(list: ContentList): Int {
    return when (list.listType) {
        ListSubtype.Directory.id -> R.drawable.ic_members_solid
        else -> R.drawable.ic_list_solid
    }
}

fun getListItemsCountLabel(list: ContentList, resources: Resources): String {
    // A task count above zero takes precedence over the list type; e.g. taskCount 3 with itemCount
    // 8 gives the tasks plural for 3.
    if (list.taskCount > 0) {
        val tasksCount = list.taskCount
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        return resources.getQuantityString(R.plurals.tasks_count, tasksCount, tasksCount)
    }
    return when (list.listType) {
        // Directory lists use the people plural and every other type uses the items plural, both
        // with itemCount.
        ListSubtype.Directory.id -> {
            val itemsCount = list.itemCount
            return resources.getQuantityString(
                R.plurals.people_count,
                itemsCount,
                itemsCount
            )
        }
        else -> {
            val itemsCount = list.itemCount
            return resources.getQuantityString(R.plurals.items_count, itemsCount, itemsCount)
        }
    }
}
