/*
 * Feeds a RecyclerView with explore sections, choosing a row layout from the content fields each
 * section carries, or a single placeholder row while loading. getItemViewType derives the layout
 * through getSectionViewType, onCreateViewHolder inflates the matching binding, and
 * onBindViewHolder fills it. List rows get a fresh nested adapter and scroll listener on each
 * bind, and both raft spotlight variants share setUpRaftHeader. Most user actions are posted as
 * events on the BusProvider bus, while the constructor callbacks handle the compact toggle, opened
 * extensions and store links. Callers push changes through updateContents, updateRaftSpotlight and
 * updateRequestRaftSpotlight, and each of these triggers a rebind.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dorralia.raftr.R
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.databinding.ItemExploreSectionBinding
import com.dorralia.raftr.databinding.ViewRaftSpotlightBinding
import com.dorralia.raftr.databinding.ViewRaftSpotlightCompactBinding
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.explore.JoinRaftSpotlightEvent
import com.dorralia.raftr.events.explore.SeeAllSectionEvent
import com.dorralia.raftr.events.home.MarkTooltipViewedEvent
import com.dorralia.raftr.events.home.StartChatRoomsScreenEvent
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.events.home.StartSectionDetailScreenEvent
import com.dorralia.raftr.events.raftinfo.OpenLocationsDialogEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import com.dorralia.raftr.views.OverlapDecorator

import jp.wasabeef.glide.transformations.BlurTransformation

/**
 * Holds the section list and the state shared by all rows. The constructor used decides the mode:
 * a loading placeholder, the full explore list with a tooltip and callbacks, or a plain list
 * without either.
 */
class ExploreSectionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private lateinit var context: Context
    /**
     * Read with !! by getItemCount, getItemViewType and bind whenever the adapter is not in
     * loading mode, so a non-null list must be in place before the RecyclerView asks for items.
     */
    private var exploreSections: List<ExploreSection>? = null
    /**
     * Called from the spotlight visibility toggle before the section's isCompact flag is flipped,
     * so it sees the old value.
     */
    private var callbackCampusPageAction: ((section: ExploreSection) -> Unit)? = null
    /**
     * Passed into each mixed-content adapter and invoked with the section that adapter was built
     * for.
     */
    private var callbackExtensionOpened: ((section: ExploreSection) -> Unit)? = null
    private var callbackLaunchGooglePlay: ((url: String, originalUrl: String, title: String?) -> Unit)? = null
    private var ownProfile: Profile? = null
    private var fragmentManager: FragmentManager? = null
    /**
     * Set only by the no-argument constructor. While true, the adapter reports one LOADING_VIEW
     * item and never reads exploreSections.
     */
    private var isLoadingView = false
    private var tooltip: Tooltip? = null
    /**
     * Row index where the raft tooltip may show. It is -1 when no section matches. The plain
     * constructor leaves it at 0, but there tooltip stays null, so the tooltip never shows.
     */
    private var tooltipPosition: Int = 0
    /**
     * Only decides whether the tooltip's second button is offered.
     */
    private var isSeeAllAvailable = false

    /**
     * context is left unset here. Loading rows return from onBindViewHolder before any code reads
     * it.
     */
    constructor() {
        isLoadingView = true
    }

    /**
     * exploreSections is assigned before getFirstRaftSection runs because that method walks the
     * list with !!. A null sections argument therefore throws during construction.
     */
    constructor(context: Context, sections: List<ExploreSection>?, tooltip: Tooltip?,
                isSeeAllAvailable: Boolean, ownProfile: Profile?, fragmentManager: FragmentManager?,
                callbackCampusPageAction: ((section: ExploreSection) -> Unit),
                callbackExtensionOpened: ((section: ExploreSection) -> Unit),
                callbackLaunchGooglePlay: ((url: String, originalUrl: String, title: String?) -> Unit)? = null) {
        this.callbackCampusPageAction = callbackCampusPageAction
        this.callbackExtensionOpened = callbackExtensionOpened
        this.callbackLaunchGooglePlay = callbackLaunchGooglePlay
        this.context = context
        this.exploreSections = sections
        this.tooltip = tooltip
        this.tooltipPosition = getFirstRaftSection()
        this.isSeeAllAvailable = isSeeAllAvailable
        this.ownProfile = ownProfile
        this.fragmentManager = fragmentManager
    }

    /**
     * No callbacks, no tooltip and isSeeAllAvailable stays false. The compact toggle and
     * mixed-content callbacks then invoke nothing.
     */
    constructor(context: Context,
                sections: List<ExploreSection>?,
                ownProfile: Profile?,
                fragmentManager: FragmentManager?) {
        this.context = context
        this.exploreSections = sections
        this.ownProfile = ownProfile
        this.fragmentManager = fragmentManager
    }

    /**
     * RAFTS, POSTS, PEOPLE and MIXED_CONTENT all share the generic section layout through the else
     * branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            RAFT_SPOTLIGHT -> {
                return RaftSpotlightViewHolder(binding = ViewRaftSpotlightBinding
                        .inflate(inflater, parent, false))
            }
            RAFT_SPOTLIGHT_COMPACT -> {
                return RaftSpotlightCompactViewHolder(binding = ViewRaftSpotlightCompactBinding
                        .inflate(inflater, parent, false))
            }
            LOADING_VIEW -> {
                return LoadingViewHolder(inflater.inflate(R.layout.view_explore_loading, parent, false))
            }
            else -> {
                return SectionViewHolder(binding = ItemExploreSectionBinding
                        .inflate(inflater, parent, false))
            }
        }
    }

    /**
     * The type is recomputed from the section's fields on every call. Flipping isCompact or
     * replacing the raft therefore changes the type at the next rebind.
     */
    override fun getItemViewType(position: Int): Int {
        if (isLoadingView) {
            return LOADING_VIEW
        } else {
            return getSectionViewType(exploreSections!![position])
        }
    }

    /**
     * Spotlight rows get the header plus members, posts and chat blocks, and compact rows get the
     * header only. Every other type fills a generic section row with its own nested adapter,
     * scroll listener, see-all link, tooltip and location control.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == LOADING_VIEW) {
            return
        }

        val exploreSection = exploreSections!![position]

        when (getItemViewType(position)) {
            RAFT_SPOTLIGHT -> {
                val spotlightViewHolder = holder as RaftSpotlightViewHolder
                val raft = exploreSection.raft
                // A recycled holder still carries the listener from its previous section. Removing
                // it first keeps one scroll listener per holder, so the old section gets no
                // callbacks from this list.
                spotlightViewHolder.listener?.let {
                    spotlightViewHolder.postAndEventsRecycler.removeOnScrollListener(it)
                }
                setUpRaftHeader(
                    spotlightViewHolder.container,
                    spotlightViewHolder.sectionTitle,
                    spotlightViewHolder.name,
                    spotlightViewHolder.coverImage,
                    spotlightViewHolder.blurredCover,
                    spotlightViewHolder.image,
                    spotlightViewHolder.teaser,
                    spotlightViewHolder.binding.raftSpotlightVisibility,
                    spotlightViewHolder.joinRaftButton,
                    spotlightViewHolder.binding.secretRaftIcon,
                    raft,
                    exploreSection,
                    position)

                // Members
                val members = exploreSection.people

                // When the raft is followed but ownProfile is not among the people, it is
                // appended, dropping the last entry first if the list would exceed six. Five
                // people become six; six people drop one and stay at six. The section's own list
                // is edited, so the same profile is found on the next bind.
                if(raft.isFollowing && members != null && !members.contains(this.ownProfile)) {
                    if (members.size + 1 > 6) {
                        members.removeAt(members.size - 1)
                    }
                    members.add(this.ownProfile)
                    // An existing avatar adapter receives the edited list here. The block below
                    // assigns it again and calls notifyDataSetChanged.
                    if (spotlightViewHolder.membersRecycler.adapter != null) {
                        (spotlightViewHolder.membersRecycler.adapter as ProfilePictureAdapter).profiles = members
                    }
                    spotlightViewHolder.membersRecycler.visibility = View.VISIBLE

                }

                // The first bind of a holder sets up the horizontal overlapping avatar strip.
                // Later binds only swap the list, so the OverlapDecorator is added once per
                // holder.
                if (members != null) {
                    spotlightViewHolder.membersRecycler.visibility = View.VISIBLE
                    if (spotlightViewHolder.membersRecycler.adapter == null) {
                        spotlightViewHolder.membersRecycler.addItemDecoration(OverlapDecorator())
                        spotlightViewHolder.membersRecycler.layoutManager =
                            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                        spotlightViewHolder.membersRecycler.adapter =
                            ProfilePictureAdapter(context, members)
                    } else {
                        (spotlightViewHolder.membersRecycler.adapter as ProfilePictureAdapter).profiles = members
                        spotlightViewHolder.membersRecycler.adapter?.notifyDataSetChanged()
                    }
                } else {
                    spotlightViewHolder.membersRecycler.visibility = View.GONE
                }

                // Posts
                if ((exploreSection.posts != null && !exploreSection.posts.isEmpty())
                    || (exploreSection.mixedContent != null && !exploreSection.mixedContent.isEmpty())
                ) {
                    spotlightViewHolder.postsHeader.visibility = View.VISIBLE
                    spotlightViewHolder.postAndEventsRecycler.visibility = View.VISIBLE
                    // The adapter is built on every bind for this section. When
                    // mixedContent is non-null it takes priority over posts, and ownProfile must
                    // then be non-null.
                    if (exploreSection.mixedContent == null) {
                        spotlightViewHolder.adapter = ExplorePostsAdapter(exploreSection)
                        (spotlightViewHolder.adapter as ExplorePostsAdapter).setRelated(
                            exploreSection.related
                        )
                    } else {
                        spotlightViewHolder.adapter = ExploreMixedContentAdapter(
                            this.context,
                            this.ownProfile!!,
                            exploreSection,
                            { callbackExtensionOpened?.invoke(exploreSection) },
                            callbackLaunchGooglePlay = callbackLaunchGooglePlay
                        )
                    }
                    spotlightViewHolder.postAndEventsRecycler.adapter =
                        spotlightViewHolder.adapter

                    // The nested list's layout manager is passed to the listener as is. This code
                    // never assigns one to this list.
                    val layoutManager = spotlightViewHolder.postAndEventsRecycler.layoutManager

                    // The listener is an anonymous PostsScrollListener bound to this section and
                    // holder. It is stored on the holder so the next bind can remove it before
                    // adding another.
                    spotlightViewHolder.listener = object: PostsScrollListener(
                        exploreSection, spotlightViewHolder, layoutManager
                    ) {}

                    spotlightViewHolder.listener?.let {spotlightListener ->
                        spotlightViewHolder.postAndEventsRecycler.addOnScrollListener(spotlightListener)
                    }

                } else {
                    spotlightViewHolder.postsHeader.visibility = View.GONE
                    spotlightViewHolder.postAndEventsRecycler.visibility = View.GONE
                }

                // Messages
                if (exploreSection.chatRoomCount != null
                        && exploreSection.chatRoomCount != 0) {

                    ThemeUtils.setImageTintColor(spotlightViewHolder.channelsIcon,
                                                 ColorHelper.getBackgroundColor())

                    ThemeUtils.setImageTintColor(spotlightViewHolder.channelsArrow,
                                                 ColorHelper.getPrimaryColor())

                    spotlightViewHolder.messagesHeader.visibility = View.VISIBLE
                    spotlightViewHolder.channelsContainer.visibility = View.VISIBLE
                    // With several rooms, the tile shows chatRoomCount minus one and opens the
                    // rooms screen; four rooms show 3. With exactly one, it shows that room's name
                    // and opens it directly, passing its pk converted to Int.
                    if (exploreSection.chatRoomCount != 1) {
                        spotlightViewHolder.channelsTitle.text = context.getString(R.string.channels)
                        spotlightViewHolder.channelsCount.text = (exploreSection.chatRoomCount - 1).toString()
                        spotlightViewHolder.channelsContainer.setOnClickListener {
                            BusProvider.getInstance().post(StartChatRoomsScreenEvent(raft, true))
                        }
                    } else {
                        spotlightViewHolder.channelsTitle.text = context.getString(R.string.chat)
                        spotlightViewHolder.channelsCount.text = exploreSection.chatRoom.name
                        spotlightViewHolder.channelsContainer.setOnClickListener {
                            BusProvider.getInstance().post(StartGroupChatScreenEvent(exploreSection.chatRoom.pk.toInt(), ChatUtils.getChatRoomName(exploreSection.chatRoom), true, null))
                        }
                    }
                } else {
                    spotlightViewHolder.messagesHeader.visibility = View.GONE
                    spotlightViewHolder.channelsContainer.visibility = View.GONE
                }
            }
            // The compact variant has no members, posts or chat views, so only the header is
            // filled.
            RAFT_SPOTLIGHT_COMPACT -> {
                val spotlightViewHolder = holder as RaftSpotlightCompactViewHolder
                val raft = exploreSection.raft
                setUpRaftHeader(
                    spotlightViewHolder.container,
                    spotlightViewHolder.sectionTitle,
                    spotlightViewHolder.name,
                    spotlightViewHolder.coverImage,
                    spotlightViewHolder.blurredCover,
                    spotlightViewHolder.image,
                    spotlightViewHolder.teaser,
                    spotlightViewHolder.binding.raftSpotlightVisibility,
                    spotlightViewHolder.joinRaftButton,
                    spotlightViewHolder.binding.secretRaftIcon,
                    raft,
                    exploreSection,
                    position
                )
            }
            else -> {
                val sectionViewHolder = holder as SectionViewHolder
                sectionViewHolder.sectionTitle.text = exploreSection.name
                sectionViewHolder.listener?.let {
                    sectionViewHolder.contentList.removeOnScrollListener(it)
                }
                // Sizes the nested list before content is attached. Rafts and people wrap their
                // content, posts use the fixed posts_section_height, and mixed content uses that
                // fixed height only when its first item is a post or shortcut.
                when (getItemViewType(position)) {
                    RAFTS, PEOPLE -> {
                        val layoutParams = sectionViewHolder.contentList.layoutParams
                                as ConstraintLayout.LayoutParams
                        layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                        sectionViewHolder.contentList.layoutParams = layoutParams
                    }
                    POSTS -> {
                        val layoutParams = sectionViewHolder.contentList.layoutParams
                                as ConstraintLayout.LayoutParams
                        layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.posts_section_height)
                        sectionViewHolder.contentList.layoutParams = layoutParams
                    }
                    MIXED_CONTENT -> {
                        // A null or empty mixedContent yields null here, which takes the
                        // wrap-content branch.
                        val content = exploreSection.mixedContent?.let {
                            if (it.isNotEmpty()) {
                                it[0]
                            } else null
                        }
                        val layoutParams = sectionViewHolder.contentList.layoutParams
                                as ConstraintLayout.LayoutParams
                        // For example, a mixed list whose first item has any other contentType
                        // wraps its content.
                        if (content != null && (content.contentType == "post" || content.contentType == "shortcut")) {
                            layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.posts_section_height)
                        } else {
                            layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                        }
                        sectionViewHolder.contentList.layoutParams = layoutParams
                    }
                }

                // Like the spotlight rows, these types build a fresh adapter on every bind. An
                // empty or null list shows the empty container instead.
                when (getItemViewType(position)) {
                    RAFTS -> {
                        // Each type builds a new adapter only for a non-empty list and shows the
                        // list. Otherwise it keeps the holder's previous adapter but swaps in the
                        // empty placeholder.
                        if (exploreSection.rafts != null && !exploreSection.rafts.isEmpty()) {
                            sectionViewHolder.adapter = ExploreRaftsAdapter(exploreSection)
                            (sectionViewHolder.adapter as ExploreRaftsAdapter).setRelated(exploreSection.related)
                            sectionViewHolder.contentList.adapter = sectionViewHolder.adapter
                            showContentList(sectionViewHolder)
                        } else {
                            showEmptyContainer(sectionViewHolder, exploreSection.hasLocation())
                        }
                    }
                    POSTS -> {
                        if (exploreSection.posts != null && !exploreSection.posts.isEmpty()) {
                            sectionViewHolder.adapter = ExplorePostsAdapter(exploreSection)
                            (sectionViewHolder.adapter as ExplorePostsAdapter).setRelated(exploreSection.related)
                            sectionViewHolder.contentList.adapter = sectionViewHolder.adapter
                            showContentList(sectionViewHolder)
                        } else {
                            showEmptyContainer(sectionViewHolder, exploreSection.hasLocation())
                        }
                    }
                    PEOPLE -> {
                        if (exploreSection.people != null && !exploreSection.people.isEmpty()) {
                            sectionViewHolder.adapter = ExplorePeopleAdapter(this.context, exploreSection.people)
                            sectionViewHolder.contentList.adapter = sectionViewHolder.adapter
                            showContentList(sectionViewHolder)
                        } else {
                            showEmptyContainer(sectionViewHolder, exploreSection.hasLocation())
                        }
                    }
                    MIXED_CONTENT -> {
                        if (exploreSection.mixedContent != null && exploreSection.mixedContent.isNotEmpty()) {
                            sectionViewHolder.adapter = ExploreMixedContentAdapter(
                                this.context,
                                this.ownProfile!!,
                                exploreSection,
                                { callbackExtensionOpened?.invoke(exploreSection) },
                                callbackLaunchGooglePlay = callbackLaunchGooglePlay
                            )
                            sectionViewHolder.contentList.adapter = sectionViewHolder.adapter
                            showContentList(sectionViewHolder)
                        } else {
                            showEmptyContainer(sectionViewHolder, exploreSection.hasLocation())
                        }
                    }
                }

                // The scroll listener is attached even when the empty placeholder is showing. The
                // previous one was removed at the top of this branch.
                val layoutManager = sectionViewHolder.contentList.layoutManager

                sectionViewHolder.listener = object: SectionScrollListener(
                        exploreSection, sectionViewHolder, layoutManager
                ) {}

                sectionViewHolder.listener?.let { listener ->
                    sectionViewHolder.contentList.addOnScrollListener(listener)
                }

                // See-all posts the section together with the type computed at click time for the
                // position captured during this bind.
                sectionViewHolder.binding.sectionSeeAll.setOnClickListener {
                    BusProvider.getInstance().post(SeeAllSectionEvent(exploreSection, this.getItemViewType(position)))
                }

                // Only the row at tooltipPosition shows the tooltip, and only while tooltip is
                // set. Every other row hides it explicitly, because holders move between
                // positions.
                if (position == tooltipPosition && tooltip != null) {
                    updateRaftTooltip(sectionViewHolder.raftsTooltip)
                    sectionViewHolder.raftsTooltip.visibility = View.VISIBLE
                } else {
                    sectionViewHolder.raftsTooltip.visibility = View.GONE
                }

                // Theme colours are reapplied on each bind, so recycled rows pick up the current
                // primary colour.
                ThemeUtils.setTextColor(sectionViewHolder.changeLocationText, ColorHelper.getPrimaryColor())
                ThemeUtils.setImageTintColor(sectionViewHolder.changeLocationIcon, ColorHelper.getPrimaryColor())
                ThemeUtils.setTextColor(sectionViewHolder.binding.sectionSeeAll, ColorHelper.getPrimaryColor())

                // The change-location link shows only for sections that report a location. Tapping
                // it posts an event to open the locations dialog.
                sectionViewHolder.changeLocation.visibility = if(exploreSection.hasLocation()) View.VISIBLE else View.GONE
                sectionViewHolder.changeLocation.setOnClickListener {
                    BusProvider.getInstance().post(OpenLocationsDialogEvent())
                }
            }
        }
    }

    /**
     * Paired with showEmptyContainer. In the list branch, exactly one of the two runs on each
     * bind, so visibility never carries over from a recycled row.
     */
    private fun showContentList(holder: SectionViewHolder) {
        holder.emptySectionContainer.visibility = View.GONE
        holder.contentList.visibility = View.VISIBLE
        holder.binding.sectionSeeAll.visibility = View.VISIBLE
    }

    /**
     * Hides the list and the see-all link along with it, so an empty section offers no see-all
     * action.
     */
    private fun showEmptyContainer(holder: SectionViewHolder, hasLocation: Boolean) {
        holder.emptySectionContainer.visibility = View.VISIBLE
        holder.contentList.visibility = View.GONE
        holder.binding.sectionSeeAll.visibility = View.GONE
    }

    /**
     * Returns one placeholder row in loading mode. Otherwise it returns the list size and throws
     * if the list is null.
     */
    override fun getItemCount(): Int {
        if (isLoadingView) {
            return 1
        }
        return exploreSections!!.size
    }

    /**
     * Row for the four list section types. It uses view binding for sectionSeeAll and ButterKnife
     * fields bound on the same root in init. listener and adapter hold the last ones attached, so
     * the next bind can replace them.
     */
    class SectionViewHolder(val binding: ItemExploreSectionBinding)
            : RecyclerView.ViewHolder(binding.root) {
        @BindView(R.id.section_change_location)
        lateinit var changeLocation: LinearLayout
        @BindView(R.id.section_change_location_icon)
        lateinit var changeLocationIcon: ImageView
        @BindView(R.id.section_change_location_text)
        lateinit var changeLocationText: TextView
        @BindView(R.id.section_content_list)
        lateinit var contentList: RecyclerView
        @BindView(R.id.empty_section_container)
        lateinit var emptySectionContainer: View
        @BindView(R.id.section_title)
        lateinit var sectionTitle: TextView
        @BindView(R.id.explore_rafts_tooltip)
        lateinit var raftsTooltip: ConstraintLayout

        var listener: EndlessRecyclerViewScrollListener? = null
        var adapter: ExploreMutableAdapter? = null

        init {
            ButterKnife.bind(this, binding.root)
        }
    }

    /**
     * Full spotlight row: the header views it shares with the compact variant, plus the members
     * strip, posts list and chat tile. The binding is read directly for the visibility toggle and
     * the secret icon.
     */
    class RaftSpotlightViewHolder(val binding: ViewRaftSpotlightBinding) : RecyclerView.ViewHolder(binding.root) {
        @BindView(R.id.raft_spotlight_container)
        lateinit var container: ConstraintLayout
        @BindView(R.id.raft_spotlight_section_title)
        lateinit var sectionTitle: TextView
        @BindView(R.id.raft_cover_blurred)
        lateinit var blurredCover: ImageView
        @BindView(R.id.raft_cover)
        lateinit var coverImage: ImageView
        @BindView(R.id.raft_image)
        lateinit var image: ImageView
        @BindView(R.id.raft_name)
        lateinit var name: TextView
        @BindView(R.id.raftr_teaser)
        lateinit var teaser: TextView
        @BindView(R.id.raft_spotlight_members)
        lateinit var membersRecycler: RecyclerView
        @BindView(R.id.raft_spotlight_post_and_event_header)
        lateinit var postsHeader: View
        @BindView(R.id.raft_spotlight_posts_events_recycler)
        lateinit var postAndEventsRecycler: RecyclerView
        @BindView(R.id.raft_spotlight_messages_header)
        lateinit var messagesHeader: TextView
        @BindView(R.id.raft_spotlight_channels_container)
        lateinit var channelsContainer: ConstraintLayout
        @BindView(R.id.raft_spotlight_channel_title)
        lateinit var channelsTitle: TextView
        @BindView(R.id.raft_spotlight_channel_name)
        lateinit var channelsCount: TextView
        @BindView(R.id.raft_spotlight_channel_icon)
        lateinit var channelsIcon: ImageView
        @BindView(R.id.raft_spotlight_channel_arrow)
        lateinit var channelsArrow: ImageView
        @BindView(R.id.join_raft_button)
        lateinit var joinRaftButton: TextView

        var listener: EndlessRecyclerViewScrollListener? = null
        var adapter: ExploreMutableAdapter? = null

        init {
            ButterKnife.bind(this, binding.root)
        }
    }

    /**
     * Compact spotlight row, holding only the views setUpRaftHeader fills.
     */
    class RaftSpotlightCompactViewHolder(val binding: ViewRaftSpotlightCompactBinding)
        : RecyclerView.ViewHolder(binding.root) {
        @BindView(R.id.raft_spotlight_container)
        lateinit var container: ConstraintLayout
        @BindView(R.id.raft_spotlight_section_title)
        lateinit var sectionTitle: TextView
        @BindView(R.id.raft_cover_blurred)
        lateinit var blurredCover: ImageView
        @BindView(R.id.raft_cover)
        lateinit var coverImage: ImageView
        @BindView(R.id.raft_image)
        lateinit var image: ImageView
        @BindView(R.id.raft_name)
        lateinit var name: TextView
        @BindView(R.id.raftr_teaser)
        lateinit var teaser: TextView
        @BindView(R.id.join_raft_button)
        lateinit var joinRaftButton: TextView

        init {
            ButterKnife.bind(this, binding.root)
        }
    }

    /**
     * Returns the index of the first section whose apiUrl contains "/api/raft", or -1 when none
     * does. -1 matches no row, so the tooltip stays hidden.
     */
    private fun getFirstRaftSection(): Int {
        for ((position, section) in exploreSections!!.withIndex()) {
            if (section.apiUrl.contains("/api/raft")) {
                return position
            }
        }
        return -1
    }

    /**
     * Replaces the whole list and rebinds every row. It neither recomputes tooltipPosition nor
     * clears isLoadingView, so a loading adapter keeps showing its single placeholder.
     */
    fun updateContents(sectionsWithContent: List<ExploreSection>?) {
        exploreSections = sectionsWithContent

        notifyDataSetChanged()
    }

    /**
     * Reads tooltip with !!, so it must be set. The colour gets a "#" prefix before
     * Color.parseColor, which throws on a string it cannot parse. The bubble and its triangle are
     * both tinted with SRC_ATOP, so each keeps its own shape.
     */
    private fun updateRaftTooltip(raftsTooltip: ConstraintLayout) {
        val tooltipContainer = raftsTooltip.findViewById<ConstraintLayout>(R.id.tooltip_container)
        val tooltipTriangle = raftsTooltip.findViewById<ImageView>(R.id.tooltip_triangle_left)
        val tooltipTitle = raftsTooltip.findViewById<TextView>(R.id.tooltip_title)
        val tooltipMessage = raftsTooltip.findViewById<TextView>(R.id.tooltip_text)
        val tooltipButtonPositive = raftsTooltip.findViewById<TextView>(R.id.tooltip_positive_button)
        val tooltipButtonNegative = raftsTooltip.findViewById<TextView>(R.id.tooltip_negative_button)

        tooltipContainer.background.setColorFilter(
                Color.parseColor("#${tooltip!!.backgroundColor}"), PorterDuff.Mode.SRC_ATOP)

        tooltipTriangle.setColorFilter(
                Color.parseColor("#${tooltip!!.backgroundColor}"), PorterDuff.Mode.SRC_ATOP)

        tooltipTitle.text = tooltip!!.title
        tooltipMessage.text = tooltip!!.text
        tooltipButtonPositive.text = context.getString(R.string.got_it)

        // "Got it" reports the tooltip pk as viewed through the bus, then hides this view.
        tooltipButtonPositive.setOnClickListener {
            dismissTooltip(raftsTooltip, tooltip!!.pk)
        }

        // The second button opens the rafts section detail only when see-all is available;
        // otherwise it is hidden.
        if (isSeeAllAvailable) {
            tooltipButtonNegative.text = context.getString(R.string.see_all)
            tooltipButtonNegative.setOnClickListener {
                BusProvider.getInstance().post(StartSectionDetailScreenEvent(
                        context.getString(R.string.rafts), "/api/raft/?status=0&exclude_member_rafts=1", true))
            }
        } else {
            tooltipButtonNegative.visibility = View.GONE
        }
    }

    /**
     * Only the view is hidden. tooltip and tooltipPosition are unchanged, so a rebind of that row
     * makes the tooltip visible again.
     */
    private fun dismissTooltip(raftsTooltip: ConstraintLayout, tooltipId: Int) {
        BusProvider.getInstance().post(MarkTooltipViewedEvent(tooltipId))
        raftsTooltip.visibility = View.GONE
    }

    /**
     * Fills the header shared by both spotlight variants: title, name, cover, avatar, teaser,
     * compact toggle, join button and secret icon. The click handlers capture the raft, the
     * section and the bind-time position. coverImage, blurredCoverImage and image are nullable in
     * the signature but are dereferenced with !! below, so callers must pass views.
     */
    private fun setUpRaftHeader(container: ConstraintLayout,
                               sectionTitle: TextView?,
                               name: TextView,
                               coverImage: ImageView?,
                               blurredCoverImage: ImageView?,
                               image: ImageView?,
                               teaser: TextView,
                               visibility: TextView,
                               joinRaftButton: TextView,
                               secretRaftIcon: ImageView,
                               raft: Raft,
                               exploreSection: ExploreSection,
                               position: Int) {

        ThemeUtils.setBackgroundTintListColor(joinRaftButton, ColorHelper.getPrimaryColor())

        container.clipToOutline = true

        // Stores the section pk in the explore repository, then posts OnRaftClicked with the raft
        // pk.
        container.setOnClickListener {
            Services.getExploreRepository().openedSectionPk = exploreSection.pk
            BusProvider.getInstance().post(OnRaftClicked(raft.pk))
        }

        sectionTitle?.text = exploreSection.name
        name.text = raft.name

        // Sizing is posted so it runs after the view is attached. Width is the screen width minus
        // the item separation on both sides, and height is two sixths of it in integer math. A
        // 1080 px screen with 16 px separation gives 1048 by 349.
        coverImage?.post {
            val displayMetrics = Resources.getSystem().displayMetrics
            val width = displayMetrics.widthPixels -
                    (context.resources.getDimensionPixelSize(R.dimen.explore_item_separation) * 2)
            val height = width * 2 / 6
            coverImage.layoutParams.width = width
            coverImage.layoutParams.height = height
            blurredCoverImage?.layoutParams?.width = width
            blurredCoverImage?.layoutParams?.height = height
        }

        // A video cover or a missing cover both show the raft image blurred with radius 15. Only a
        // plain cover is shown sharp. Each branch sets both image views' visibility, so a recycled
        // row cannot show both.
        if (raft.videoCover != null) {
            coverImage!!.visibility = View.GONE
            blurredCoverImage!!.visibility = View.VISIBLE
            Glide.with(context).load(raft.image.url).apply(
                RequestOptions.bitmapTransform(BlurTransformation(15))
            ).into(blurredCoverImage)
        } else if (raft.cover != null) {
            coverImage!!.visibility = View.VISIBLE
            blurredCoverImage!!.visibility = View.GONE
            Glide.with(context).load(raft.cover.url).into(coverImage)
        } else {
            coverImage!!.visibility = View.GONE
            blurredCoverImage!!.visibility = View.VISIBLE
            Glide.with(context).load(raft.image.url).apply(
                RequestOptions.bitmapTransform(BlurTransformation(15))
            ).into(blurredCoverImage)
        }

        Glide.with(context).load(EntityUtils.getRaftImageUrl(raft)).into(image!!)

        // Priority is restricted, then frozen, then the teaser text, then hidden. The teaser
        // branch clears the compound drawable, so an icon left by a recycled restricted or frozen
        // row does not linger.
        if (raft.isRestricted) {
            teaser.visibility = View.VISIBLE
            teaser.setText(R.string.restricted_by_the_admin)
            teaser.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_solid, 0, 0, 0)
        } else if (raft.isFrozen) {
            teaser.visibility = View.VISIBLE
            teaser.setText(R.string.frozen_by_the_admin)
            teaser.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_freeze_solid, 0, 0, 0)
        } else if (!TextUtils.isEmpty(raft.teaser)) {
            teaser.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            teaser.visibility = View.VISIBLE
            teaser.text = raft.teaser
        } else {
            teaser.visibility = View.GONE
        }

        // Computes the new flag, calls the campus callback while the section still holds the old
        // one, then stores the flag and rebinds. The new isCompact makes getSectionViewType return
        // the other spotlight type, so the row is recreated in the other layout.
        visibility.setOnClickListener {
            val isCompact = !exploreSection.isCompact
            this.callbackCampusPageAction?.invoke(exploreSection)
            exploreSection.isCompact = isCompact
            notifyItemChanged(position)
        }

        // A non-empty requestId switches the button to the cancel-request style. An empty or null
        // one restores the join style, which also resets caps and colours left by a recycled row.
        if (!TextUtils.isEmpty(raft.requestId)) {
            setJoinButtonToRequestSent(joinRaftButton)
        } else {
            setJoinButtonNormal(joinRaftButton)
        }

        // Shown only when the raft is not followed and its membership is not INVITE_ONLY.
        joinRaftButton.visibility =
                if (!raft.isFollowing && raft.membership != Raft.MembershipType.INVITE_ONLY) View.VISIBLE
                else View.GONE

        // Posts the raft and the bind-time position. updateRaftSpotlight and
        // updateRequestRaftSpotlight take that same position to refresh this row.
        joinRaftButton.setOnClickListener {
            BusProvider.getInstance().post(JoinRaftSpotlightEvent(raft, position))
        }

        // Compared with == false, so the icon appears only for an explicit false on an INVITE_ONLY
        // raft.
        if (raft.isVisibleSearchAndExplore == false &&
                raft.membership == Raft.MembershipType.INVITE_ONLY) {
            secretRaftIcon.visibility = View.VISIBLE
        } else {
            secretRaftIcon.visibility = View.GONE
        }
    }

    /**
     * Mixed-case text in the primary colour over a tint derived from the primary colour by
     * getTenPercentColor.
     */
    private fun setJoinButtonToRequestSent(joinRaftButton: TextView) {
        joinRaftButton.isAllCaps = false
        joinRaftButton.setText(R.string.cancel_request)
        ThemeUtils.setTextColor(joinRaftButton, ColorHelper.getPrimaryColor())

       joinRaftButton.setBackgroundTintList(ColorStateList.valueOf(
            ThemeUtils.parseColor(ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))))
    }

    /**
     * All-caps white text over a primary-colour tint. This undoes every property
     * setJoinButtonToRequestSent changes.
     */
    private fun setJoinButtonNormal(joinRaftButton: TextView) {
        joinRaftButton.isAllCaps = true
        joinRaftButton.setText(R.string.join_raft)
        joinRaftButton.setTextColor(ContextCompat.getColor(context, R.color.white))
        joinRaftButton.setBackgroundTintList(ColorStateList.valueOf(ThemeUtils.parseColor(ColorHelper.getPrimaryColor())))
    }

    /**
     * Marks the row's raft as followed and rebinds. The rebind hides the join button and, for a
     * full spotlight, adds ownProfile to the members strip.
     */
    fun updateRaftSpotlight(position: Int) {
        exploreSections!![position].raft.isFollowing = true
        notifyItemChanged(position)
    }

    /**
     * Replaces the raft outright. A null raft also changes the row's type on rebind, because
     * getSectionViewType tests raft first.
     */
    fun updateRequestRaftSpotlight(raft: Raft?, position: Int) {
        exploreSections!![position].raft = raft
        notifyItemChanged(position)
    }

    /**
     * Placeholder row; binding it does nothing.
     */
    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * View type codes. LOADING_VIEW sits apart from the section types, and POSTS and MIXED_CONTENT
     * are visible outside the class.
     */
    companion object {
        private const val RAFTS = 0
        const val POSTS = 1
        private const val PEOPLE = 2
        private const val RAFT_SPOTLIGHT = 3
        private const val RAFT_SPOTLIGHT_COMPACT = 4
        const val MIXED_CONTENT = 5
        private const val LOADING_VIEW = 99

        /**
         * Picks the type from the first non-null content field, in the order raft, rafts, posts,
         * people, mixedContent. A section with none of them falls back to RAFTS. For example, a
         * section with both posts and people set is POSTS, and one with a raft is a spotlight
         * regardless of its lists.
         */
        fun getSectionViewType(exploreSection: ExploreSection): Int {
            if (exploreSection.raft != null) {
                if (exploreSection.isCompact) return RAFT_SPOTLIGHT_COMPACT
                else return RAFT_SPOTLIGHT
            } else if (exploreSection.rafts != null) {
                return RAFTS
            } else if (exploreSection.posts != null) {
                return POSTS
            } else if (exploreSection.people != null) {
                return PEOPLE
            } else if (exploreSection.mixedContent != null) {
                return MIXED_CONTENT
            }

            return RAFTS
        }
    }
}
