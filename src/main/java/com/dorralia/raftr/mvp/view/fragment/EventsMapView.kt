/*
 * Shows a Google map next to a horizontal pager of posts, rafts or mixed content, and keeps the
 * two in step. The first show call fixes which pager adapter is used, and later calls append
 * batches to it. Markers are placed for a batch when it arrives if the map is ready, or for the
 * whole adapter list in onMapReady. `pageMarkers` links page positions to markers so that paging
 * selects a marker and clicking a marker turns the page. Reaching the last page posts
 * LoadMoreMapEvents, and a user drag reveals a button that posts FilterEventWithAreaEvent for the
 * visible centre.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.EventsMapFilterAdapter
import com.dorralia.raftr.adapters.MixedContentPagerAdapter
import com.dorralia.raftr.adapters.PostsPagerAdapter
import com.dorralia.raftr.adapters.RaftsPagerAdapter
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RelatedContent
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentEventsMapBinding
import com.dorralia.raftr.events.eventsmap.FilterEventWithAreaEvent
import com.dorralia.raftr.events.eventsmap.LoadMoreMapEvents
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.EventLocationOptionsBottomSheetFragment

/**
 * The click callback is handed only to the mixed-content adapter; the posts and rafts pagers never
 * call it.
 */
class EventsMapView(
    fragment: BaseFragment,
    private val binding: FragmentEventsMapBinding,
    val callbackPostClicked: ((Post) -> Unit)
) : BaseFragmentView(fragment, binding), OnMapReadyCallback {

    /**
     * Null until getMapAsync delivers the map. Marker placement returns nothing until then, so
     * each show method checks it and onMapReady covers batches that arrived earlier.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Every marker placed, in insertion order, so `markers[0]` is the first one placed. Its
     * emptiness tells a batch whether it is the first to put anything on the map.
     */
    private var markers: MutableList<Marker> = mutableListOf()
    // The marker of each pager page, by page position. Items without a location have none.
    private val pageMarkers = mutableMapOf<Int, Marker>()

    /**
     * Set by the first showPosts, showRafts or showMixedContent call and cast back to that same
     * type on later calls. clearMap nulls it so the next show call builds a new one.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    private val filterAdapter = EventsMapFilterAdapter(activity)
    /**
     * The highlighted marker, drawn with the larger, raised post icon.
     */
    private var selectedMarker: Marker? = null
    /**
     * True only between a gesture-started camera move and the next idle event.
     */
    private var userMovedCamera = false

    init {
        val mapFragment =
            fragment.childFragmentManager.findFragmentById(R.id.events_map) as SupportMapFragment
        // The callback comes later, so data may already be in the adapter when onMapReady runs.
        mapFragment.getMapAsync(this)
        binding.eventsFiltersList.adapter = filterAdapter

        binding.eventsPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // With no markers there is nothing to select. This early return also skips the
                // load-more check below.
                if (markers.isEmpty()) return
                binding.searchAreaButton.visibility = View.GONE
                // Pages without a marker leave the selection unchanged.
                pageMarkers[position]?.let {
                    updateSelectedMarker(it)

                    // Pager-driven moves are programmatic, so the move-started listener sets
                    // userMovedCamera to false for them and the search button stays hidden.
                    val cu = CameraUpdateFactory.newLatLngZoom(selectedMarker!!.position, 15f)
                    googleMap!!.moveCamera(cu)
                }

                // Reaching the last page requests the next batch of items
                if (position == (adapter!!.itemCount - 1)) {
                    bus.post(LoadMoreMapEvents())
                }
            }
        })

        setListeners()
    }

    /**
     * Restores the previous marker to its unselected icon before highlighting the new one, so at
     * most one marker looks selected.
     */
    private fun updateSelectedMarker(marker: Marker) {
        selectedMarker?.apply {
            updateMarkerIcon(this, false)
        }
        selectedMarker = marker
        updateMarkerIcon(selectedMarker!!, true)
    }

    /**
     * Only markers tagged with a Post are restyled. Raft markers get no tag here, so selecting a
     * raft page leaves its icon and z-order as they were.
     */
    private fun updateMarkerIcon(marker: Marker, selected: Boolean) {
        val item = marker.tag as? Any
        when (item) {
            is Post -> setPostMarkerIcon(marker, item, selected)
        }
    }

    private fun setListeners() {
        setOnCloseListener()
        setOptionsButtonListener()
        setSearchAreaListener()
    }

    /**
     * Hides itself on click. The camera target is the centre of the visible map, which becomes the
     * point to filter around.
     */
    private fun setSearchAreaListener() {
        binding.searchAreaButton.setOnClickListener {
            binding.searchAreaButton.visibility = View.GONE
            if (googleMap != null) {
                bus.post(FilterEventWithAreaEvent(googleMap!!.cameraPosition.target))
            }
        }
    }

    private fun setOptionsButtonListener() {
        binding.mapOptionsButton.setOnClickListener {
            // Any other adapter is treated as a RaftsPagerAdapter here. The current item must have a
            // non-null location; a mixed item's is read as its marker was placed.
            val location = when (adapter) {
                is PostsPagerAdapter -> (adapter as PostsPagerAdapter).posts[binding.eventsPager.currentItem].location
                is MixedContentPagerAdapter -> (adapter as MixedContentPagerAdapter).content[binding.eventsPager.currentItem]
                    .let { if (it.contentType == "post") it.post.event?.location ?: it.post.location else it.raft.location }
                else -> (adapter as RaftsPagerAdapter).rafts[binding.eventsPager.currentItem].location
            }
            val options = EventLocationOptionsBottomSheetFragment(location!!)
            options.show(activity.supportFragmentManager, options.tag)
        }
    }

    private fun setOnCloseListener() {
        binding.closeMapButton.setOnClickListener {
            activity.onBackPressed()
        }
    }

    /**
     * The map toolbar is turned off. Any items the adapter already holds get their markers now,
     * and since the whole list is passed, page numbering starts at 0.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        googleMap!!.uiSettings.setMapToolbarEnabled(false)

        if (adapter != null) {
            if (adapter is PostsPagerAdapter) {
                addPostsMarkers((adapter as PostsPagerAdapter).posts)
            } else if (adapter is MixedContentPagerAdapter) {
                addMixedContentMarkers((adapter as MixedContentPagerAdapter).content)
            } else {
                addRaftsMarkers((adapter as RaftsPagerAdapter).rafts)
            }
        }
    }

    /**
     * A z-index of 1 draws the selected marker above the unselected ones at 0. A post with topics
     * shows its first topic's emoji, sized by the active or default marker dimension. Otherwise it
     * uses a vector icon that tells events from plain posts, 32dp when selected and 28dp when not.
     */
    private fun setPostMarkerIcon(marker: Marker, post: Post, selected: Boolean) {
        marker.zIndex = if (selected) 1.0f else 0.0f
        if (post.topics != null && post.topics!!.isNotEmpty()) {
            val topic = post.topics!![0]
            val size =
                activity.resources.getDimensionPixelSize(if (selected) R.dimen.active_marker_size else R.dimen.default_marker_size)
            val icon = BitmapDescriptorFactory.fromBitmap(
                ViewUtils.createEmojiMarker(
                    activity,
                    topic.iconEmoji,
                    size
                )
            )
            marker.setIcon(icon)
        } else {
            val iconRes = if (selected) {
                if (post.event != null) R.drawable.ic_events_marker_32dp else R.drawable.ic_posts_marker_32dp
            } else {
                if (post.event != null) R.drawable.ic_events_marker_28dp else R.drawable.ic_posts_marker_28dp
            }
            val icon =
                BitmapDescriptorFactory.fromBitmap(
                    ImageUtils.getBitmapFromVectorDrawable(
                        activity,
                        iconRes
                    )
                )
            marker.setIcon(icon)
        }
    }

    /**
     * Runs only when a batch places the first markers on the map. It selects the earliest marker
     * and installs the camera and marker-click listeners, so those listeners do not exist before
     * any marker is placed.
     */
    private fun setCameraToFirstMarker() {
        val marker = markers[0]
        updateSelectedMarker(marker)

        val cu = CameraUpdateFactory.newLatLngZoom(selectedMarker!!.position, 15f)
        googleMap?.moveCamera(cu)
        // Only camera moves made by the user offer a search of the visible area
        googleMap?.setOnCameraMoveStartedListener {
            // Only REASON_GESTURE counts. Animations and moveCamera calls made by the code reset
            // the flag to false.
            userMovedCamera = it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
        }
        googleMap?.setOnCameraIdleListener {
            // Shows the button once per finished drag, then clears the flag so later programmatic
            // moves do not show it again.
            if (userMovedCamera) {
                binding.searchAreaButton.visibility = View.VISIBLE
                userMovedCamera = false
            }
        }

        // Finds the page whose marker was clicked and turns the pager to it, which runs
        // onPageSelected to update the selection. Returning false keeps the map's default click
        // handling.
        googleMap?.setOnMarkerClickListener { marker ->
            binding.eventsPager.currentItem = pageMarkers.entries.first { it.value == marker }.key
            return@setOnMarkerClickListener false
        }
    }

    /**
     * Events are shown as posts with no related content.
     */
    fun showEvents(ownProfile: Profile, events: List<Post>, initialPost: Post?) {
        showPosts(ownProfile, events, null, initialPost)
    }

    private fun showPager() {
        binding.emptyEventsMessage.visibility = View.GONE
        binding.mapOptionsButton.visibility = View.VISIBLE
        binding.eventsPager.visibility = View.VISIBLE
    }

    /**
     * The first call creates the adapter, attaches it and picks the empty or pager state. Later
     * calls append to the existing adapter and replace its related content.
     */
    fun showPosts(
        ownProfile: Profile,
        posts: List<Post>,
        relatedContent: RelatedContent?,
        initialPost: Post?
    ) {
        if (adapter == null) {
            adapter = PostsPagerAdapter(activity, ownProfile, posts.toMutableList())
            (adapter as PostsPagerAdapter).setRelated(relatedContent)
            binding.eventsPager.adapter = adapter

            // An empty first batch shows the no-results message and hides the pager and options
            // button.
            if (posts.isEmpty()) {
                setNoResultsState()
            } else {
                showPager()
            }
        } else {
            (adapter as PostsPagerAdapter).addPosts(posts)
            (adapter as PostsPagerAdapter).setRelated(relatedContent)
        }

        if (googleMap != null) {
            // The adapter already contains this batch, so addPostsMarkers can work out the batch's
            // page numbers from its item count.
            addPostsMarkers(posts)
        }

        // Matches by pk against this batch only and sets the pager to the batch index. If no post
        // matches, or initialPost is null, the pager stays where it is.
        scrollToPost(posts, initialPost)
    }

    private fun scrollToPost(posts: List<Post>, post: Post?) {
        if (post != null) {
            for ((index, p) in posts.withIndex()) {
                if (p.pk == post.pk) {
                    binding.eventsPager.currentItem = index
                    return
                }
            }
        }
    }

    /**
     * Only entries whose contentType is "post" can match. Rafts are skipped.
     */
    private fun scrollToMixedContentPost(content: List<WildcardEntity>, post: Post?) {
        if (post != null) {
            for ((index, c) in content.withIndex()) {
                if (c.contentType == "post" && c.post.pk == post.pk) {
                    binding.eventsPager.currentItem = index
                    return
                }
            }
        }
    }

    private fun setNoResultsState() {
        binding.mapOptionsButton.visibility = View.GONE
        binding.emptyEventsMessage.visibility = View.VISIBLE
        binding.eventsPager.visibility = View.GONE
    }

    /**
     * Removes every marker from the map and forgets the page links. The pager keeps showing the
     * old adapter until the next show call attaches a new one.
     */
    fun clearMap() {
        adapter = null
        for (marker in markers) {
            marker.remove()
        }
        markers.clear()
        pageMarkers.clear()
    }

    fun setDateFilterLabel(filterLabel: String?) {
        filterAdapter?.setDateFilterLabel(filterLabel)
    }

    /**
     * Replaces the filter chips with the section name. A posts section also resizes the pager to
     * the posts pager height dimension.
     */
    fun showSectionInformation(section: ExploreSection, postsSection: Boolean) {
        binding.eventsFiltersList.visibility = View.GONE
        binding.sectionName.visibility = View.VISIBLE
        binding.sectionName.text = section.name

        if (postsSection) {
            val params = binding.eventsPager.layoutParams
            params.height = activity.resources.getDimensionPixelSize(R.dimen.posts_pager_height)
            binding.eventsPager.layoutParams = params
        }
    }

    /**
     * Each raft's topic is looked up by topicId in the related content before the adapter and
     * marker icons use it. Rafts without a topicId keep their current topic.
     */
    fun showRafts(rafts: List<Raft>, relatedContent: RelatedContent?) {
        if (relatedContent != null) {
            for (raft in rafts) {
                if (raft.topicId != null) {
                    raft.topic = relatedContent.topic[raft.topicId!!]
                }
            }
        }
        if (adapter == null) {
            adapter = RaftsPagerAdapter(activity, rafts)
            (adapter as RaftsPagerAdapter).setRelated(relatedContent)
            binding.eventsPager.adapter = adapter

            if (rafts.isEmpty()) {
                setNoResultsState()
            } else {
                showPager()
            }
        } else {
            (adapter as RaftsPagerAdapter).addRafts(rafts)
        }

        if (googleMap != null) {
            addRaftsMarkers(rafts)
        }
    }

    /**
     * The location comes from the event first and falls back to the post's own. A post with
     * neither gets no marker and no pageMarkers entry, so turning to its page keeps the previous
     * selection.
     */
    private fun addPostsMarkers(posts: List<Post>) {
        val isEmptyMarkers = markers.isEmpty()
        // The batch is the adapter's last pages.
        val firstPage = adapter!!.itemCount - posts.size
        for ((index, post) in posts.withIndex()) {
            val location = post.event?.location ?: post.location
            location?.let {
                val marker = addMarkerToMap(it, R.drawable.ic_posts_marker_28dp)
                marker?.let {
                    pageMarkers[firstPage + index] = it
                    it.tag = post
                    setPostMarkerIcon(it, post, false)
                }
            }
        }

        // The camera is only moved for the batch that places the first markers. Later batches do
        // not move it.
        if (isEmptyMarkers && markers.size > 0) {
            setCameraToFirstMarker()
        }
    }

    /**
     * Returns null and records nothing while the map is not ready. Both coordinates must be
     * non-null.
     */
    private fun addMarkerToMap(addObject: Location, iconRes: Int): Marker? {
        val marker = googleMap?.addMarker(
            MarkerOptions()
                .position(LatLng(addObject.latitude!!, addObject.longitude!!))
                .icon(
                    BitmapDescriptorFactory.fromBitmap(
                        ImageUtils.getBitmapFromVectorDrawable(
                            activity,
                            iconRes
                        )
                    )
                )
        )
        marker?.let {
            markers.add(marker)
        }
        return marker
    }

    /**
     * An entry whose contentType is "post" is placed like a post and tagged with it. Any other
     * entry is read as a raft and gets no tag.
     */
    private fun addMixedContentMarkers(content: List<WildcardEntity>) {
        val isEmptyMarkers = markers.isEmpty()
        val firstPage = adapter!!.itemCount - content.size
        for ((index, wildcardEntity) in content.withIndex()) {
            if (wildcardEntity.contentType == "post") {
                val post = wildcardEntity.post
                val location = post.event?.location ?: post.location
                location!!.let {
                    val iconRes =
                        R.drawable.ic_posts_marker_28dp
                    val marker = addMarkerToMap(it, iconRes)
                    marker?.let {
                        pageMarkers[firstPage + index] = it
                        setPostMarkerIcon(it, post, false)
                        it.tag = post
                    }
                }
            } else {
                val raft = wildcardEntity.raft
                raft.location!!.let {
                    addMarkerToMap(it, R.drawable.ic_rafts_marker_28dp)?.let { marker ->
                        pageMarkers[firstPage + index] = marker
                        setRaftMarkerIcon(raft, marker)
                    }

                }
            }
        }

        if (isEmptyMarkers && markers.size > 0) {
            setCameraToFirstMarker()
        }
    }

    private fun addRaftsMarkers(rafts: List<Raft>) {
        val isEmptyMarkers = markers.isEmpty()
        val firstPage = adapter!!.itemCount - rafts.size
        for ((index, raft) in rafts.withIndex()) {
            raft.location?.let {
                // The marker starts with the posts icon, which only a topic's emoji replaces.
                addMarkerToMap(it, R.drawable.ic_posts_marker_28dp)?.let { marker ->
                    pageMarkers[firstPage + index] = marker
                    setRaftMarkerIcon(raft, marker)
                }
            }
        }

        if (isEmptyMarkers && markers.size > 0) {
            setCameraToFirstMarker()
        }
    }

    /**
     * Topicless rafts keep whatever icon the marker already has. No size is passed, unlike the
     * sized post emoji markers.
     */
    private fun setRaftMarkerIcon(raft: Raft, marker: Marker) {
        raft.topic?.let {
            val icon =
                BitmapDescriptorFactory.fromBitmap(ViewUtils.createEmojiMarker(activity, it.iconEmoji))
            marker.setIcon(icon)
        }
    }

    fun setTopicFilter(filterName: String) {
        filterAdapter.setTopic(filterName)
    }

    /**
     * ownProfile must be non-null on the first call, because that call builds the adapter. The
     * adapter's post clicks are forwarded to callbackPostClicked.
     */
    fun showMixedContent(ownProfile: Profile?, content: List<WildcardEntity>, initialPost: Post?) {
        if (adapter == null) {
            adapter =
                MixedContentPagerAdapter(
                    activity,
                    ownProfile!!,
                    content.toMutableList()
                ) {
                    callbackPostClicked.invoke(it)
                }
            binding.eventsPager.adapter = adapter

            if (content.isEmpty()) {
                setNoResultsState()
            } else {
                showPager()
            }
        } else {
            (adapter as MixedContentPagerAdapter).addContent(content)
        }

        if (googleMap != null) {
            addMixedContentMarkers(content)
        }

        scrollToMixedContentPost(content, initialPost)
    }

}
