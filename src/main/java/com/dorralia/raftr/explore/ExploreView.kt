/*
 * Drives the explore screen's views for a fragment: the header toolbar, the community header, a
 * pager of pinned announcements, section-page tabs, the list of explore sections and a highlight
 * card that shows an image, a shortcut or a map of markers. Most user actions are posted as events
 * on the bus, and the owner answers by calling the show and update methods here with data. The
 * first non-empty call builds each adapter and later calls append to it, so clearAnnouncements,
 * clearSectionPages or showLoadingExplore must run first for a fresh rebuild. The map loads
 * asynchronously, so highlight data that arrives before onMapReady is stashed and replayed once
 * the map is ready. updateTooltips must run before updateSections for the tooltip to reach the
 * sections adapter.
 */
package com.dorralia.raftr.explore

import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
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
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ExploreSectionsAdapter
import com.dorralia.raftr.adapters.PinnedAnnouncementsAdapter
import com.dorralia.raftr.adapters.SectionPagesAdapter
import com.dorralia.raftr.adapters.SectionPagesTabsAdapter
import com.dorralia.raftr.api.entities.Announcement
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.SectionPage
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentExploreBinding
import com.dorralia.raftr.events.NotificationsScreenClicked
import com.dorralia.raftr.events.OnHelpButtonClicked
import com.dorralia.raftr.events.OnSearchBarClicked
import com.dorralia.raftr.events.eventscomponent.OpenExploreMapEvent
import com.dorralia.raftr.events.eventsfeed.NavigateToPostsFeedEvent
import com.dorralia.raftr.events.explore.LoadMoreSectionPagesEvent
import com.dorralia.raftr.events.explore.LoadMoreSectionsEvent
import com.dorralia.raftr.events.explore.RaftStatusChangedEvent
import com.dorralia.raftr.events.explore.RefreshDataEvent
import com.dorralia.raftr.events.explore.SeeAllSectionEvent
import com.dorralia.raftr.events.explore.ShowSectionPageIndexEvent
import com.dorralia.raftr.events.home.OpenCommunitySwitcherEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.OnSwipeTouchListener
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.handleShortcutLink
import com.dorralia.raftr.views.EndlessNestedScrollViewScrollListener
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener

import java.util.UUID

class ExploreView(
  fragment: BaseFragment,
  private val binding: FragmentExploreBinding,
  val callbackCampusPageActionAnnouncement: (Announcement) -> Unit,
  val callbackExtensionOpened: (ExploreSection) -> Unit,
  val callbackCampusPageActionSpotlight: (ExploreSection) -> Unit,
  private val callbackLaunchGooglePlay: ((url: String, originalUrl: String, title: String?) -> Unit)? = null) :

  BaseFragmentView(fragment, binding), OnMapReadyCallback {
  /**
   * Set once the adapter carrying the tooltip and callbacks has been built, so any later rebuild
   * uses the short constructor; only updateTooltips sets it back to false.
   */
  private var addedTooltip = false
  /**
   * Handed to the first sections adapter together with raftsTooltip; only updateTooltips sets it.
   */
  private var isSeeAllAvailable = false
  /**
   * Null means the next non-empty updateSections builds a new adapter; non-null means contents are
   * updated in place.
   */
  private var adapter: ExploreSectionsAdapter? = null
  /**
   * Created lazily by showSectionPagesList and reused after that; showSectionPages also appends
   * new pages to it.
   */
  private var sectionPagesAdapter: SectionPagesAdapter? = null
  private var announcementsAdapter: PinnedAnnouncementsAdapter? = null
  private var raftsTooltip: Tooltip? = null
  private var sectionPagesTabsAdapter: SectionPagesTabsAdapter? = null
  /**
   * Kept across initHighlightMap calls so the same map fragment instance is reattached instead of
   * being recreated.
   */
  private var highlightMapFragment: SupportMapFragment? = null
  /**
   * Null until onMapReady; while it is null, the highlight map methods stash their data instead of
   * drawing.
   */
  private var googleMap: GoogleMap? = null
  /**
   * Pending highlight data waiting for the map. onMapReady replays it and then nulls all three.
   */
  private var highlightRafts: List<Raft>? = null
  private var highlightPosts: List<Post>? = null
  private var section: ExploreSection? = null
  /**
   * One listener shared by the sections list and the highlight card, so a right swipe on either
   * returns to the section pages index.
   */
  private val sectionsSwipeListener: OnSwipeTouchListener

  init {
    val layoutManager = binding.contentScrolling.communityHeader.sectionPages.layoutManager
    // Reaching the end of the tab strip asks for more pages; the owner answers through
    // showSectionPages, which appends them to the tabs adapter.
    val sectionPagesScrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
      override fun onLoadMore() {
        bus.post(LoadMoreSectionPagesEvent())
      }
    }
    binding.contentScrolling.communityHeader.sectionPages.addOnScrollListener(sectionPagesScrollListener)
    // The right swipe does nothing unless a tabs adapter exists, which showSectionPages builds
    // only when there is more than one page.
    sectionsSwipeListener = object : OnSwipeTouchListener(activity) {
      override fun onSwipeRight() {
        //Swiping right goes back to the section pages index
        sectionPagesTabsAdapter?.let {
          bus.post(ShowSectionPageIndexEvent())
          it.selectIndex(0)
          binding.contentScrolling.communityHeader.sectionPages.smoothScrollToPosition(0)
        }
      }
    }

    //Show index
    binding.contentScrolling.communityHeader.subpagesIndexButton.setOnClickListener {
      // Does the same as the right swipe, then retints the button with the background color; it
      // has no effect before the tabs adapter exists.
      sectionPagesTabsAdapter?.let {
        bus.post(ShowSectionPageIndexEvent())
        it.selectIndex(0)
        binding.contentScrolling.communityHeader.sectionPages.smoothScrollToPosition(0)

        ThemeUtils.setImageTintColor(binding.contentScrolling.communityHeader.subpagesIndexButton, ColorHelper.backgroundColor)
      }
    }

    with(binding.contentScrolling) {
      sectionsForUser.setOnTouchListener(sectionsSwipeListener)
      highlight.root.setOnTouchListener(sectionsSwipeListener)
      // Clips children to the view's outline, so content cannot draw past the shape of its
      // background.
      exploreSections.clipToOutline = true
      showTrendingButton.setOnClickListener {
        bus.post(NavigateToPostsFeedEvent(true))
      }
    }

    // Attached during construction so the map can become ready before any highlight data arrives.
    initHighlightMap()
  }

  fun setHeaderToolbar(profile: Profile) {
    val headerToolbarBinding = binding.coordinatorHeader.header
    // Falls back to the home community when no community is active. With neither, no logo is
    // loaded, but all the click listeners below are still wired.
    val community = profile.activeCommunity ?: profile.homeCommunity

    community?.let {
      ViewUtils.loadOptimizedSizeImage(activity, community.logo?.url, headerToolbarBinding.headerCommunityImage)
    }
    headerToolbarBinding.headerCommunityImage.setOnClickListener {
      BusProvider.getInstance().post(OpenCommunitySwitcherEvent())
    }
    headerToolbarBinding.helpButton.setOnClickListener {
      BusProvider.getInstance().post(OnHelpButtonClicked())
    }

    headerToolbarBinding.headerSearchBar.setOnClickListener {
      bus.post(OnSearchBarClicked())
    }
    headerToolbarBinding.notificationsContainer.setOnClickListener {
      onNotificationsClicked()
    }
    // Tapping the nudge animation posts its own click event, then swaps back to the regular
    // notifications container.
    headerToolbarBinding.notificationsAnimationView.setOnClickListener {
      bus.post(ViewNotificationsNudgeClickEvent())
      hideNotificationsNudge()
    }
  }

  private fun onNotificationsClicked() {
    bus.post(NotificationsScreenClicked())
  }

  fun loadCommunity(profile: Profile) {
    // Unlike setHeaderToolbar, this reads only activeCommunity. With no active community the
    // header gets the coverless scene, the launcher icon and an empty name.
    val community = profile.activeCommunity

    binding.contentScrolling.communityHeader.communityLogo.setOnClickListener { bus.post(OpenCommunitySwitcherEvent()) }
    ThemeUtils.setBackgroundTintListColor(binding.coordinatorHeader.root, ColorHelper.backgroundColor)
    ThemeUtils.setBackgroundTintListColor(binding.coordinatorHeader.background, ColorHelper.backgroundColor)
    ThemeUtils.setBackgroundTintListColor(binding.contentScrolling.communityHeader.root, ColorHelper.backgroundColor)
    ThemeUtils.setBackgroundTintListColor(binding.contentScrolling.showTrendingButton, ColorHelper.primaryColor)

    // A cover image is used only when the image object exists and its url is non-empty.
    if (community?.exploreImage != null && !TextUtils.isEmpty(community.exploreImage.url)) {
      Glide.with(activity)
        .load(community.exploreImage.url)
        .transform(CenterCrop())
        .into(binding.coordinatorHeader.background)
    } else {
      //Without a cover image, switch to the coverless header scene
      Handler(Looper.getMainLooper()).postDelayed({
        // The scene swap is posted to the main looper with a 100 ms delay instead of being applied
        // at once.
        binding.coordinatorHeader.root.loadLayoutDescription(R.xml.scene_coordinator_coverless_header)
      }, 100)
    }

    if (community?.logo != null) {
      ViewUtils.loadOptimizedSizeImage(activity, community.logo?.url, binding.contentScrolling.communityHeader.communityLogo)
    } else {
      binding.contentScrolling.communityHeader.communityLogo.setImageResource(R.mipmap.ic_launcher)
    }

    binding.contentScrolling.communityHeader.communityName.text = community?.informalName ?: ""
  }

  fun initRecyclerView() {

    //Pull down to refresh screen
    binding.contentScrolling.explorerSwipeRefresh.setOnRefreshListener {
      // The spinner is stopped right after posting, so it does not wait for the refreshed data to
      // arrive.
      bus.post(RefreshDataEvent())
      binding.contentScrolling.explorerSwipeRefresh.isRefreshing = false
    }
  }

  /**
   * Locks on this instance, so two callers cannot both see a null adapter and each build one.
   */
  @Synchronized
  fun updateSections(sectionsWithContent: List<ExploreSection>, ownProfile: Profile) {
    if (adapter == null) {
      // An empty first call shows the empty view and leaves adapter null, so the next non-empty
      // call still builds the adapter and hooks up paging.
      if (sectionsWithContent.isNotEmpty()) {
        hideEmptySection()

        initSectionsAdapter(sectionsWithContent, ownProfile)
        binding.contentScrolling.sectionsForUser.adapter = adapter

        //Load more sections when scrolled to the end
        binding.contentScrolling.exploreScrollView.setOnScrollChangeListener(object : EndlessNestedScrollViewScrollListener() {
          override fun onLoadMore() {
            bus.post(LoadMoreSectionsEvent())
          }
        })
      } else {
        showEmptySection(ownProfile)
      }
    } else {
      // Later calls pass the whole current list to the existing adapter instead of rebuilding it.
      adapter!!.updateContents(sectionsWithContent)
    }
  }

  private fun initSectionsAdapter(sectionsWithContent: List<ExploreSection>, ownProfile: Profile) {
    // The first build after updateTooltips gets the tooltip, the see-all flag and the three
    // callbacks. Later builds, for example after showLoadingExplore, use the short constructor
    // until updateTooltips resets the flag.
    if (!addedTooltip) {
      addedTooltip = true
      adapter = ExploreSectionsAdapter(
        activity, sectionsWithContent, raftsTooltip, isSeeAllAvailable, ownProfile, this@ExploreView.fragment.childFragmentManager,
        { exploreSection -> callbackCampusPageActionSpotlight(exploreSection) }, { exploreSection -> callbackExtensionOpened(exploreSection) },
        { url, originalUrl, title -> callbackLaunchGooglePlay?.invoke(url, originalUrl, title) }
      )
    } else
      adapter = ExploreSectionsAdapter(activity, sectionsWithContent, ownProfile, this@ExploreView.fragment.childFragmentManager)
  }

  fun updateNotificationsCounter(count: Int) {
    // Only visibility changes here: any count above zero shows the badge, and zero or a negative
    // count hides it.
    if (count > 0) {
      binding.coordinatorHeader.header.notificationsCount.visibility = View.VISIBLE
    } else {
      binding.coordinatorHeader.header.notificationsCount.visibility = View.GONE
    }
  }

  fun updateTooltips(tooltip: Tooltip, isSeeAllAvailable: Boolean, ownProfile: Profile) {

    // Only a tooltip whose pk is 5 is stored; a null pk or any other value is ignored. Resetting
    // addedTooltip affects only the next adapter build, because an existing adapter is not
    // rebuilt.
    tooltip.pk?.let {

      if (tooltip.pk == 5) {
        this.addedTooltip = false
        this.raftsTooltip = tooltip
        this.isSeeAllAvailable = isSeeAllAvailable
      }
    }
  }

  fun updateRaftSpotlight(raft: Raft?, adapterPostition: Int) {
    // A position of -1 means there is no adapter row to refresh, so the change is broadcast
    // instead. That branch needs a non-null raft, and the other branch needs a built adapter.
    if (adapterPostition != -1) {
      adapter!!.updateRaftSpotlight(adapterPostition)
    } else {
      bus.post(RaftStatusChangedEvent(raft!!))
    }
  }

  fun updateRequestRaftSpotlight(raft: Raft?, adapterPosition: Int) {
    // Here any negative position takes the event branch, where updateRaftSpotlight checks only for
    // -1.
    if (adapterPosition >= 0) {
      adapter!!.updateRequestRaftSpotlight(raft, adapterPosition)
    } else {
      bus.post(RaftStatusChangedEvent(raft!!))
    }
  }

  fun showLoadingExplore() {
    // Dropping both content adapters makes the next updateSections or showSectionPagesList build
    // fresh ones instead of appending to stale data.
    adapter = null
    sectionPagesAdapter = null
    binding.contentScrolling.highlight.root.visibility = View.GONE

    binding.contentScrolling.sectionsForUser.adapter = ExploreSectionsAdapter()

    //No more items to load while loading
    binding.contentScrolling.exploreScrollView.setOnScrollChangeListener(object : EndlessNestedScrollViewScrollListener() {
      override fun onLoadMore() { /*Do nothing*/
      }
    })
  }

  fun showAnnouncements(announcements: List<Announcement>) {
    // The first non-empty call builds the pager. An empty first call hides it and leaves the
    // adapter null, and later calls append, so clearAnnouncements is needed before a full reload.
    val adapter = announcementsAdapter
    if (adapter == null) {
      if (announcements.isNotEmpty()) {
        announcementsAdapter = PinnedAnnouncementsAdapter(
          announcements.toMutableList()
        ) { callbackCampusPageActionAnnouncement(it) }
        binding.contentScrolling.communityHeader.announcementsList.adapter = announcementsAdapter
        binding.contentScrolling.communityHeader.announcementsList.visibility = View.VISIBLE
        //Resize the pager to the measured height of the page
        binding.contentScrolling.communityHeader.announcementsList.setPageTransformer { page, position ->
          page.post {
            page.measure(View.MeasureSpec.makeMeasureSpec(page.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val layoutParams = binding.contentScrolling.communityHeader.announcementsList.layoutParams
            layoutParams.height = page.measuredHeight
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            binding.contentScrolling.communityHeader.announcementsList.layoutParams = layoutParams
            binding.contentScrolling.communityHeader.announcementsList.invalidate()
          }
        }
        // Shows the pager when the collapsing MotionLayout settles at its start state and hides it
        // at the end state. The listener is set only when announcements are first shown.
        binding.root.setTransitionListener(object : MotionLayout.TransitionListener {
          override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
          }

          override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {
            //Do nothing
          }

          override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
            when (motionLayout?.currentState) {
              R.id.start -> binding.contentScrolling.communityHeader.announcementsList.visibility = View.VISIBLE
              R.id.end -> binding.contentScrolling.communityHeader.announcementsList.visibility = View.GONE
              else -> { /* Do nothing */
              }
            }
          }

          override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {
            //Do nothing
          }
        })
      } else {
        binding.contentScrolling.communityHeader.announcementsList.visibility = View.GONE
      }
    } else {
      adapter.addAnnouncements(announcements)
    }
  }

  fun clearAnnouncements() {
    announcementsAdapter = null
  }

  fun showSectionPages(sectionPages: List<SectionPage>) {
    val adapter = sectionPagesTabsAdapter
    if (adapter == null) {
      // Tabs appear only when there is more than one page. A single page hides the strip and
      // leaves the adapter null, but once the adapter exists, later calls append whatever size
      // arrives.
      if (sectionPages.size > 1) {
        binding.contentScrolling.communityHeader.sectionPages.visibility = View.VISIBLE

        sectionPagesTabsAdapter = SectionPagesTabsAdapter(activity!!, sectionPages.toMutableList())
        binding.contentScrolling.communityHeader.sectionPages.adapter = sectionPagesTabsAdapter
      } else {
        binding.contentScrolling.communityHeader.sectionPages.visibility = View.GONE
      }
    } else {
      adapter.addSectionPages(sectionPages)
    }

    // The section pages list, if it is showing, receives the same new pages as the tabs.
    sectionPagesAdapter?.addSectionPages(sectionPages)
  }

  fun clearSectionPages() {
    // Clears only the tabs adapter; showLoadingExplore clears the list adapter.
    sectionPagesTabsAdapter = null
  }

  fun showSectionPagesList(sectionPages: List<SectionPage>) {
    binding.contentScrolling.highlight.root.visibility = View.GONE

    // An existing adapter is kept as it is, so on later calls the sectionPages argument is not
    // used here.
    if (sectionPagesAdapter == null)
      sectionPagesAdapter = SectionPagesAdapter(sectionPages.toMutableList())
    binding.contentScrolling.sectionsForUser.adapter = sectionPagesAdapter

    //Load more section pages when scrolled to the end
    binding.contentScrolling.exploreScrollView.setOnScrollChangeListener(object : EndlessNestedScrollViewScrollListener() {
      override fun onLoadMore() {
        bus.post(LoadMoreSectionPagesEvent())
      }
    })
  }

  fun selectSectionPageTab(sectionPage: SectionPage) {
    sectionPagesTabsAdapter?.let {
      // The position comes from the tabs adapter, and the strip is scrolled to that tab before it
      // is selected.
      val position = it.getPosition(sectionPage)
      binding.contentScrolling.communityHeader.sectionPages.smoothScrollToPosition(position)
      sectionPagesTabsAdapter!!.selectIndex(position)
    }

    // The index button is retinted and then given a grey filter. Its own click handler later
    // reapplies only the tint.
    ThemeUtils.setImageTintColor(binding.contentScrolling.communityHeader.subpagesIndexButton, ColorHelper.backgroundColor)
    binding.contentScrolling.communityHeader.subpagesIndexButton.setColorFilter(ContextCompat.getColor(activity!!, R.color.grey), PorterDuff.Mode.SRC_IN)
  }

  fun showHighlight(highlight: ExploreSection) {
    // Resets the card to its base state: all three variants are hidden and the info click is
    // cleared. The caller then calls one of the variant methods to show its content.
    with(binding.contentScrolling.highlight) {
      imageHighlight.visibility = View.GONE
      shortcutHighlight.visibility = View.GONE
      mapHighlight.visibility = View.GONE
      root.visibility = View.VISIBLE
      name.text = highlight.name

      // A null or empty description hides its view, so no blank gap is left.
      if (highlight.description == null || highlight.description!!.isEmpty()) {
        description.visibility = View.GONE
      } else {
        description.visibility = View.VISIBLE
        description.text = highlight.description
      }

      highlightInfo.setOnClickListener(null)
    }
  }

  fun showImageHighlight(highlight: ExploreSection) {
    with(binding.contentScrolling.highlight) {
      imageHighlight.visibility = View.VISIBLE

      // Expects the first mixed content item to be a WildcardEntity; an empty list or any other
      // type throws here.
      val entity = highlight.mixedContent[0] as WildcardEntity

      val shortcut = entity.shortcut
      Glide.with(activity)
        .load(shortcut.image.url)
        .transform(CenterCrop(), RoundedCorners(20))
        .into(imageHighlight)
    }
  }

  fun showShortcutHighlight(highlight: ExploreSection, profile: Profile) {
    with(binding.contentScrolling.highlight) {
      shortcutHighlight.visibility = View.VISIBLE
      // Same expectation about the first mixed content item as in showImageHighlight.
      val shortcut = (highlight.mixedContent[0] as WildcardEntity).shortcut
      Glide.with(activity)
        .load(shortcut.image.url)
        .into(imageShortcut)
      textShortcut.text = shortcut.title

      // Tapping either the tile or the info area reports the opened section and then follows the
      // shortcut's link.
      val onClickListener = View.OnClickListener {
        callbackExtensionOpened(highlight)
        handleShortcutLink(shortcut, activity)
      }
      shortcutHighlight.setOnClickListener(onClickListener)
      highlightInfo.setOnClickListener(onClickListener)
    }
  }

  fun showPostsHighlightMap(section: ExploreSection?, posts: List<Post>) {
    // Without a map or with no posts, the data is stashed for onMapReady instead of being drawn.
    if (googleMap != null && posts.isNotEmpty()) {
      googleMap!!.clear()
      var firstLocation: android.location.Location? = null

      val markers = mutableListOf<Marker>()
      val builder = LatLngBounds.Builder()

      val locationsMap = HashMap<Int, Location>()
      for (post in posts) {
        // An event's location is preferred over the post's own location. Locations are
        // deduplicated by pk, and the first one kept becomes the anchor; any later location more
        // than 5000 km from it is skipped.
        if (post.event?.location != null) {
          val postLocation = post.event?.location

          if (postLocation != null && !locationsMap.containsKey(postLocation.pk)) {
            if (firstLocation == null) {
              firstLocation = android.location.Location("first")
              firstLocation.latitude = postLocation.latitude
              firstLocation.longitude = postLocation.longitude
            } else if (!isMarkerInMaxRange(firstLocation, postLocation))
              continue

            addMarkerToMap(builder, markers, locationsMap, postLocation, post.topics?.getOrNull(0), R.drawable.ic_events_marker_28dp)
          }
        } else if (post.location != null) {
          val postLocation = post.location

          if (postLocation != null && !locationsMap.containsKey(postLocation.pk)) {
            if (firstLocation == null) {
              firstLocation = android.location.Location("first")
              firstLocation.latitude = postLocation.latitude
              firstLocation.longitude = postLocation.longitude
            } else if (!isMarkerInMaxRange(firstLocation, postLocation))
              continue

            // A post that has an event with no location still gets the event icon. A topic emoji
            // replaces either icon.
            addMarkerToMap(builder, markers, locationsMap, postLocation, post.topics?.getOrNull(0),
              if (post.event != null) R.drawable.ic_events_marker_28dp else R.drawable.ic_posts_marker_28dp)
          }
        }
      }

      with(binding.contentScrolling.highlight) {
        // With no usable location, the map stays hidden and the info area opens the section's
        // see-all list instead.
        if (firstLocation == null) {
          mapHighlight.visibility = View.GONE

          highlightInfo.setOnClickListener {
            section?.let { s ->
              bus.post(SeeAllSectionEvent(s, ExploreSectionsAdapter.getSectionViewType(s)))
            }
          }
        } else {
          // When a location was found, the map is shown and both tap areas open the full explore
          // map for this section.
          setMapCamera(builder, markers)

          clickMapView.setOnClickListener {
            bus.post(OpenExploreMapEvent(section))
          }

          highlightInfo.setOnClickListener {
            bus.post(OpenExploreMapEvent(section))
          }

          mapHighlight.visibility = View.VISIBLE
        }
      }
    } else {
      highlightPosts = posts
      this.section = section
    }
  }

  fun showRaftsHighlightMap(section: ExploreSection?, rafts: List<Raft>) {
    // Follows the same flow as showPostsHighlightMap, with one location per raft and the raft's
    // own topic giving the emoji.
    if (googleMap != null && rafts.isNotEmpty()) {
      googleMap!!.clear()
      var firstLocation: android.location.Location? = null

      val markers = mutableListOf<Marker>()
      val builder = LatLngBounds.Builder()

      val locationsMap = HashMap<Int, Location>()
      for (raft in rafts) {
        val raftLocation = raft.location
        if (!locationsMap.containsKey(raftLocation.pk)) {
          if (firstLocation == null) {
            firstLocation = android.location.Location("first")
            firstLocation.latitude = raftLocation.latitude
            firstLocation.longitude = raftLocation.longitude
          } else if (!isMarkerInMaxRange(firstLocation, raftLocation))
            continue

          addMarkerToMap(builder, markers, locationsMap, raftLocation, raft.topic, R.drawable.ic_rafts_marker_28dp)
        }
      }

      with(binding.contentScrolling.highlight) {
        if (firstLocation == null) {
          mapHighlight.visibility = View.GONE
          highlightInfo.setOnClickListener {
            section?.let { s ->
              bus.post(SeeAllSectionEvent(s, ExploreSectionsAdapter.getSectionViewType(s)))
            }
          }
        } else {
          setMapCamera(builder, markers)
          mapHighlight.visibility = View.VISIBLE

          clickMapView.setOnClickListener {
            bus.post(OpenExploreMapEvent(section))
          }
          highlightInfo.setOnClickListener {
            bus.post(OpenExploreMapEvent(section))
          }
        }
      }
    } else {
      highlightRafts = rafts
      this.section = section
    }
  }

  private fun isMarkerInMaxRange(firstLocation: android.location.Location, markerLocation: Location): Boolean {
    val secondLocation = android.location.Location("point B")
    secondLocation.latitude = markerLocation.latitude
    secondLocation.longitude = markerLocation.longitude
    // distanceTo returns meters, so the limit is 5000 km. For example, a point 4000 km from the
    // anchor is kept, and one 6000 km away is skipped.
    val distance = firstLocation.distanceTo(secondLocation)
    return distance <= 5000000
  }

  private fun setMapCamera(builder: LatLngBounds.Builder, markers: List<Marker>) {
    //Avoid extremely high zoom
    if (markers.size == 1) {
      val cu = CameraUpdateFactory.newLatLngZoom(markers[0].position, 15f)
      googleMap!!.moveCamera(cu)
    } else if (markers.size > 1) {
      // Bounds over several markers wait for the map-loaded callback, because a bounds camera
      // update needs the map to have been laid out. With zero markers the camera is left alone.
      googleMap!!.setOnMapLoadedCallback {
        val bounds = builder.build()

        activity?.let {
          val padding = it.resources.getDimension(R.dimen.google_map_padding)
          val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding.toInt())
          googleMap!!.moveCamera(cu)
        }
      }
    }
  }

  private fun addMarkerToMap(builder: LatLngBounds.Builder, markers: MutableList<Marker>, locationsMap: HashMap<Int, Location>, location: Location, topic: Topic?, defaultIcon: Int) {
    // Locations missing an address or coordinates are skipped and not recorded in locationsMap, so
    // a later post with the same pk is checked again.
    if (location.address != null && location.latitude != null && location.longitude != null) {
      locationsMap[location.pk] = location

      val googleMapMarker = googleMap?.addMarker(MarkerOptions()
        .position(LatLng(location.latitude!!, location.longitude!!))
        .icon(
          BitmapDescriptorFactory.fromBitmap(
            if (topic == null) {
              ImageUtils.getBitmapFromVectorDrawable(binding.root.context, defaultIcon)
            } else {
              ViewUtils.createEmojiMarker(activity, topic.iconEmoji)
            }
          )
        )
      )

      // Only markers the map actually returned go into the bounds and the list, and those drive
      // setMapCamera.
      googleMapMarker?.let {
        builder.include(it.position)
        markers.add(it)
      }
    }
  }

  private fun initHighlightMap() {
    // The map works as a static preview: every gesture and the zoom controls are off, so taps
    // reach clickMapView instead. The camera starts at a fixed default target.
    if (highlightMapFragment == null) {
      val defaultLatLng = LatLng(37.773972, -122.431297)
      val options = GoogleMapOptions()
      options.zoomControlsEnabled(false)
      options.zoomGesturesEnabled(false)
      options.rotateGesturesEnabled(false)
      options.scrollGesturesEnabled(false)
      options.tiltGesturesEnabled(false)
      options.mapToolbarEnabled(false)
      options.camera(
        CameraPosition
          .builder()
          .target(defaultLatLng)
          .build()
      )

      highlightMapFragment = SupportMapFragment.newInstance(options)
    }

    val currentFragmentTransaction: FragmentTransaction = fragment.childFragmentManager.beginTransaction()
    // replace swaps out whatever is in the container. A random UUID in the tag gives each call a
    // distinct tag, and commitAllowingStateLoss lets the commit go through even after state has
    // been saved.
    currentFragmentTransaction.replace(binding.contentScrolling.highlight.mapViewHighlight.id, highlightMapFragment!!, "map_fragment" + UUID.randomUUID())
    currentFragmentTransaction.commitAllowingStateLoss()

    // Triggers onMapReady once the map is available.
    highlightMapFragment!!.getMapAsync(this)
  }

  override fun onMapReady(googleMap: GoogleMap) {
    this.googleMap = googleMap

    // Both stashes share one section. If both were stashed, the raft pass clears the map again, so
    // only raft markers remain.
    highlightPosts?.let {
      showPostsHighlightMap(section, it)
    }

    highlightRafts?.let {
      showRaftsHighlightMap(section, it)
    }

    //Clear the pending highlight data
    highlightPosts = null
    highlightRafts = null
    section = null
  }

  fun showEmptySection(ownProfile: Profile) {
    // Drops the list adapter and hides the highlight card. Explore editors get the setup prompt
    // without the trending button; everyone else gets the admin message and the button.
    with(binding.contentScrolling) {
      emptySectionView.visibility = View.VISIBLE
      sectionsForUser.adapter = null
      highlight.root.visibility = View.GONE

      if (ownProfile.isExploreEditor) {
        emptySectionMessage.setText(R.string.its_time_to_set_up)
        showTrendingButton.visibility = View.GONE
      } else {
        emptySectionMessage.setText(R.string.this_is_usually_where_community_admins)
        showTrendingButton.visibility = View.VISIBLE
      }
    }
  }

  private fun hideEmptySection() {
    binding.contentScrolling.emptySectionView.visibility = View.GONE
  }

  fun showNotificationsNudge() {
    // The nudge animation and the regular notifications container are never both visible;
    // hideNotificationsNudge swaps them back.
    binding.coordinatorHeader.header.notificationsAnimationView.visibility = View.VISIBLE
    binding.coordinatorHeader.header.notificationsContainer.visibility = View.GONE
  }

  fun hideNotificationsNudge() {
    binding.coordinatorHeader.header.notificationsAnimationView.visibility = View.GONE
    binding.coordinatorHeader.header.notificationsContainer.visibility = View.VISIBLE
  }
}
