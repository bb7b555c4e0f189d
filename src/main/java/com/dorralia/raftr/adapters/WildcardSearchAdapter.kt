/*
 * Backs a RecyclerView list of search results that can hold profiles, rafts, rooms and generic
 * SearchResult entries side by side. Every row uses one wildcard_item holder whose dynamicLayout
 * is emptied on each bind and refilled by inflating a layout chosen from the item's class or, for
 * SearchResult, from its contentType; a matching setUp method then fills the views and wires the
 * clicks. Clicks post events on BusProvider's bus, except follow and unfollow, which go on newBus,
 * and most clicks also send an analytics track when the user's own profile and active community
 * are known. The add methods append items and notify the adapter, while updateRaft and
 * updateChatRoom swap one matching entry in place. The context must be an AppCompatActivity,
 * because every inflate casts it to one.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.viewholders.WildcardViewHolder
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.SearchResult
import com.dorralia.raftr.base.BaseRaftrAdapter
import com.dorralia.raftr.events.CancelRequestClickedEvent
import com.dorralia.raftr.events.JoinChannelClicked
import com.dorralia.raftr.events.JoinPrivateChannelClicked
import com.dorralia.raftr.events.MemberFollow
import com.dorralia.raftr.events.MemberUnfollow
import com.dorralia.raftr.events.NavigateChannelNotMemberEvent
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.events.search.SearchJoinRaftClicked
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.loadUsingSharp

import de.hdodenhof.circleimageview.CircleImageView

/**
 * compact switches raft and people rows to their compact layouts and, for rafts, skips the join
 * button entirely. The constructor list may be null or empty.
 */
class WildcardSearchAdapter(private val context: Context, list: List<Any>?, private val compact: Boolean) :
        BaseRaftrAdapter() {

    /**
     * Mixed list of Profile, Raft, Room and SearchResult objects, in display order. It is null
     * only until init runs. init always leaves it set, either through an add method or as an empty
     * ArrayList, and getItemCount and the update methods rely on that.
     */
    private var items: MutableList<Any>? = null

    companion object {
        /**
         * Compared with SearchResult.status to decide whether a raft search result is shown as
         * frozen.
         */
        private const val STATUS_FROZEN = "frozen"
    }

    /**
     * raftrData is declared in the base adapter and is assigned here because every row click
     * handler reads ownProfile from it.
     */
    init {
        raftrData = RaftrData(context)
        // The element type of the whole list is chosen from its first element only, and the list
        // is cast to that type. Because generics are erased, the cast does not check each element,
        // so mixed elements are still stored and are routed one by one at bind time.
        if (list != null && list.isNotEmpty()) {

            if (list[0] is Profile) {
                // items is still null at this point, so whichever add method runs takes its else
                // branch and builds a new ArrayList.
                addProfiles(list as MutableList<out Profile>)
            } else if (list[0] is Raft) {
                addRafts(list as MutableList<out Raft>)
            } else if (list[0] is Room) {
                addRooms(list as MutableList<Room>)
            } else {
                // Anything that is not a Profile, Raft or Room is treated as a list of
                // SearchResult.
                addSearchResults(list as MutableList<out SearchResult>)
            }
        } else {
            // Null or empty input leaves an empty list, so the adapter starts with zero rows.
            items = ArrayList()
        }
    }

    /**
     * All rows share one holder and one outer layout; the row's actual content is added later in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.wildcard_item, parent, false)
        return WildcardViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as WildcardViewHolder
        val item: Any? = items?.get(position)

        // A recycled holder still carries the child it got for its previous item, so that child is
        // removed before a fresh one is inflated. Without this step, rows would stack old content
        // under new content.
        viewHolder.dynamicLayout.removeAllViews()

        if (item != null) {
            if (item is Raft) {
                inflateRaft(viewHolder, item)
            } else if (item is Profile) {
                inflateProfile(viewHolder, item)
            } else if (item is Room) {
                // A Room tied to a raft is shown as a channel row; a Room with no raft uses the
                // PMG layout with member pictures.
                if (item.raft != null) {
                    inflateChatRoom(viewHolder, item)
                } else {
                    inflatePMG(viewHolder, item)
                }
            } else {
                // Any item that is not a Raft, Profile or Room is cast to SearchResult and
                // dispatched on contentType, compared with the SearchType names. A contentType
                // that matches none of the five leaves the row empty, since the layout was cleared
                // above.
                val searchResult: SearchResult = item as SearchResult
                if (searchResult.contentType == SearchType.RAFT.toString()) {
                    inflateRaft(viewHolder, searchResult)
                } else if (searchResult.contentType == SearchType.USER.toString()) {
                    inflateProfile(viewHolder, searchResult)
                } else if (searchResult.contentType == SearchType.CHAT_ROOM.toString()) {
                    inflateChatRoom(viewHolder, searchResult)
                } else if (searchResult.contentType == SearchType.CHAT_MESSAGE.toString()) {
                    inflateMessage(viewHolder, searchResult)
                } else if (searchResult.contentType == SearchType.POST.toString()) {
                    inflatePost(viewHolder, searchResult)
                }
            }
        }
    }

    /**
     * Inflates with attachToRoot set to false and then adds the view itself, so the row takes its
     * layout params from dynamicLayout. The setUp call then finds the new child's views by id
     * inside dynamicLayout.
     */
    private fun inflateRaft(viewHolder: WildcardViewHolder?, raft: Raft) {
        if (compact) {
            viewHolder?.dynamicLayout?.addView((context as AppCompatActivity).layoutInflater
                    .inflate(R.layout.search_raft_item_compact, viewHolder.dynamicLayout, false))
        } else {
            viewHolder?.dynamicLayout?.addView((context as AppCompatActivity).layoutInflater
                    .inflate(R.layout.search_raft_item, viewHolder.dynamicLayout, false))
        }
        viewHolder?.dynamicLayout?.let { setUpRaft(it, raft) }
    }

    /**
     * Same pattern as inflateRaft: compact picks the smaller people layout, then setUpPeople fills
     * it and sets up the follow button when the layout has one.
     */
    private fun inflateProfile(viewHolder: WildcardViewHolder?, profile: Profile) {
        if (compact) {
            viewHolder?.dynamicLayout?.addView((context as AppCompatActivity).layoutInflater
                    .inflate(R.layout.search_people_item_compact, viewHolder.dynamicLayout, false))
        } else {
            viewHolder?.dynamicLayout?.addView((context as AppCompatActivity).layoutInflater
                    .inflate(R.layout.search_people_item, viewHolder.dynamicLayout, false))

        }
        viewHolder?.dynamicLayout?.let { setUpPeople(it, profile) }
    }

    /**
     * Channel rows use a single layout regardless of compact.
     */
    private fun inflateChatRoom(viewHolder: WildcardViewHolder?, room: Room) {
        viewHolder?.dynamicLayout?.addView((context as AppCompatActivity)
                .layoutInflater
                .inflate(R.layout.search_raft_channel_item, viewHolder.dynamicLayout, false))
        viewHolder?.dynamicLayout?.let { setUpChatRoom(it, room) }
    }

    private fun inflatePMG(viewHolder: WildcardViewHolder?, room: Room) {
        viewHolder?.dynamicLayout?.addView((context as AppCompatActivity)
                .layoutInflater
                .inflate(R.layout.search_pmg_item, viewHolder.dynamicLayout, false))
        viewHolder?.dynamicLayout?.let { setUpPMG(it, room) }
    }

    /**
     * SearchResult twin of inflateRaft; the layouts are the same and only the data source differs.
     */
    private fun inflateRaft(viewHolder: WildcardViewHolder?, searchResult: SearchResult) {
        if (compact) {
            viewHolder?.dynamicLayout?.addView((context as AppCompatActivity)
                    .layoutInflater
                    .inflate(R.layout.search_raft_item_compact, viewHolder.dynamicLayout, false))
        } else {
            viewHolder?.dynamicLayout?.addView((context as AppCompatActivity)
                    .layoutInflater
                    .inflate(R.layout.search_raft_item, viewHolder.dynamicLayout, false))

        }
        viewHolder?.dynamicLayout?.let { setUpRaft(it, searchResult) }
    }

    private fun inflateProfile(viewHolder: WildcardViewHolder?, searchResult: SearchResult) {
        if (compact) {
            viewHolder?.dynamicLayout?.addView((context as AppCompatActivity)
                    .layoutInflater
                    .inflate(R.layout.search_people_item_compact, viewHolder.dynamicLayout, false))
        } else {
            viewHolder?.dynamicLayout?.addView((context as AppCompatActivity)
                    .layoutInflater
                    .inflate(R.layout.search_people_item, viewHolder.dynamicLayout, false))

        }
        viewHolder?.dynamicLayout?.let { setUpPeople(it, searchResult) }
    }

    private fun inflateChatRoom(viewHolder: WildcardViewHolder?, searchResult: SearchResult) {
        viewHolder?.dynamicLayout?.addView((context as AppCompatActivity)
                .layoutInflater
                .inflate(R.layout.search_raft_channel_item, viewHolder.dynamicLayout, false))
        viewHolder?.dynamicLayout?.let { setUpChatRoom(it, searchResult) }
    }

    /**
     * Messages and posts share search_wildcard_item; setUpMessage and setUpPost differ in the
     * title, the icon and the click target.
     */
    private fun inflateMessage(viewHolder: WildcardViewHolder?, searchResult: SearchResult) {
        viewHolder?.dynamicLayout?.addView((context as AppCompatActivity)
                .layoutInflater
                .inflate(R.layout.search_wildcard_item, viewHolder.dynamicLayout, false))
        viewHolder?.dynamicLayout?.let { setUpMessage(it, searchResult) }
    }

    private fun inflatePost(viewHolder: WildcardViewHolder?, searchResult: SearchResult) {
        viewHolder?.dynamicLayout?.addView((context as AppCompatActivity)
                .layoutInflater
                .inflate(R.layout.search_wildcard_item, viewHolder.dynamicLayout, false))
        viewHolder?.dynamicLayout?.let { setUpPost(it, searchResult) }
    }

    /**
     * items is always non-null after init, so the !! holds for any adapter built through the
     * constructor.
     */
    override fun getItemCount(): Int {
        return items!!.size
    }

    /**
     * The lookups typed as nullable are reached with safe calls, so those views may be absent from
     * a layout. statusIcon and joinButton are read as non-null, but joinButton is only touched
     * when compact is false.
     */
    private fun setUpRaft(layout: LinearLayout, raft: Raft) {
        val image = layout.findViewById<ImageView?>(R.id.raft_item_image)
        val text = layout.findViewById<TextView?>(R.id.raft_item_text)
        val title = layout.findViewById<TextView?>(R.id.raft_item_title)
        val arrow = layout.findViewById<ImageView?>(R.id.raft_item_arrow)
        val container = layout.findViewById<ViewGroup?>(R.id.people_item_container)
        val statusIcon = layout.findViewById<ImageView>(R.id.status_icon)
        val joinButton = layout.findViewById<TextView>(R.id.join_raft)

        arrow?.visibility = View.GONE
        container?.clipToOutline = true

        // The shared overload sets the image, the name, the tagline and the row click. The raft is
        // passed so the click can build its analytics track, and getRaftImageUrl must return
        // non-null here.
        setUpRaft(EntityUtils.getRaftImageUrl(raft)!!, image!!, text!!, raft.name,
                title, raft.teaser, layout, raft.pk, raft.isFrozen, raft)

        // Only one status icon is shown, in order of precedence: banned (tinted red), then frozen,
        // then hidden invite-only (anonymous icon). For example, a raft that is both banned and
        // frozen gets the ban icon. The join button is set up only when none of the three applies.
        if (raft.isBanned) {
            statusIcon.visibility = View.VISIBLE
            val icon: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_ban)!!
            icon.setTint(ContextCompat.getColor(context, R.color.alert_red))
            statusIcon.setImageDrawable(icon)
        } else if (raft.isFrozen) {
            statusIcon.visibility = View.VISIBLE
            statusIcon.setImageResource(R.drawable.ic_freeze_solid)
        } else {
            if (!raft.isVisibleSearchAndExplore && raft.membership == Raft.MembershipType.INVITE_ONLY) {
                statusIcon.visibility = View.VISIBLE
                statusIcon.setImageResource(R.drawable.ic_anon_solid)
            } else {

                statusIcon.visibility = View.GONE

                if (!compact) {
                    // A non-empty requestId means a join request is pending. The button then shows
                    // the requested label in primary text over a ten-percent tint instead of a
                    // filled join button.
                    if (!TextUtils.isEmpty(raft.requestId)) {
                        joinButton.setText(R.string.requested)
                        ThemeUtils.setTextColor(joinButton!!, ColorHelper.getPrimaryColor())
                        joinButton.setBackgroundResource(R.drawable.rounded_light_turquoise_join_background)
                        ThemeUtils.setBackgroundTintListColor(joinButton,
                                ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))
                    } else {
                        joinButton.setText(R.string.join)
                        joinButton.setTextColor(ContextCompat.getColor(context, R.color.white))
                        joinButton.setBackgroundResource(R.drawable.rounded_turquoise_join_background)
                        ThemeUtils.setBackgroundTintListColor(joinButton, ColorHelper.getPrimaryColor())
                        // Any membership other than OPEN gets a white secret icon at the button's
                        // start and 10 dp of left padding, converted to pixels by getPx.
                        if (!raft.membership.equals(Raft.MembershipType.OPEN)) {
                            val secretIcon: VectorDrawable =
                                    ContextCompat.getDrawable(context, R.drawable.ic_secret) as VectorDrawable

                            secretIcon.setTint(ContextCompat.getColor(context, R.color.white))
                            joinButton.setCompoundDrawablesWithIntrinsicBounds(secretIcon, null, null, null)
                            joinButton.setPadding(getPx(10), 0, 0, 0)
                        }
                    }
                    // The join button is hidden when the raft is already followed. Its click posts
                    // SearchJoinRaftClicked with the whole raft.
                    joinButton.visibility = if (!raft.isFollowing) View.VISIBLE else View.GONE
                    joinButton.setOnClickListener { BusProvider.getInstance().post(SearchJoinRaftClicked(raft)) }
                }
            }
        }
    }

    /**
     * Converts dp to pixels with the system display density and truncates toward zero. For
     * example, with density 2.75, 10 dp gives 27.5, which returns 27.
     */
    fun getPx(dp: Int): Int {
        val density = Resources.getSystem().displayMetrics.density
        return (dp * density).toInt()
    }

    private fun setUpRaft(layout: LinearLayout, searchResult: SearchResult) {
        val image = layout.findViewById<ImageView?>(R.id.raft_item_image)
        val text = layout.findViewById<TextView?>(R.id.raft_item_text)
        val title = layout.findViewById<TextView?>(R.id.raft_item_title)
        val arrow = layout.findViewById<ImageView?>(R.id.raft_item_arrow)
        val container = layout.findViewById<ViewGroup?>(R.id.people_item_container)
        arrow?.visibility = View.GONE
        container?.clipToOutline = true
        // A missing image or an empty url falls back to the empty string, which is passed on to
        // loadUsingSharp as the url.
        val imageUrl = if (searchResult.image != null && !TextUtils.isEmpty(searchResult.image!!.url)) {
            searchResult.image!!.url
        } else {
            ""
        }
        // For search results, the status string alone decides the frozen tagline; no ban or
        // invite-only status icon is set on this path.
        val frozen = STATUS_FROZEN == searchResult.status

        // Passes null as the raft, so clicks on raft search results post OnRaftClicked but never
        // send the raft analytics track.
        setUpRaft(imageUrl, image!!, text!!, searchResult.title, title,
                searchResult.text, layout, searchResult.pk, frozen, null)
    }

    /**
     * Shared by both raft setUp methods. A null title view skips the tagline line entirely.
     * Otherwise a frozen raft replaces the tagline with the frozen notice and icon, and a
     * non-frozen raft clears the start drawable and shows the tagline.
     */
    private fun setUpRaft(imageUrl: String, image: ImageView, text: TextView, raftName: String,
                          title: TextView?, tagline: String, layout: ViewGroup, raftPk: Int,
                          frozen: Boolean, raft: Raft?) {
        loadUsingSharp(imageUrl, image, R.dimen.sharp_square_thumbnail_size, context)
        text.text = raftName
        if (title != null) {
            if (frozen) {
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_freeze_solid, 0, 0, 0)
                title.setText(R.string.frozen_by_the_admin)
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                title.text = tagline

            }
        }

        // ownProfile is read when the row is clicked, not when it is bound. Analytics needs the
        // profile, an active community and the raft; OnRaftClicked with the pk is posted
        // regardless.
        layout.setOnClickListener {

            //Analytics
            val profile = raftrData.ownProfile
            if (profile != null && profile.activeCommunity != null && raft != null) {
                val track = Track.createRaftSearchResultOpenedTrack(profile.activeCommunity.demographic.name,
                        profile.activeCommunity.name, profile.analyticsId, raft)
                Analytics.with(context).track(track)
            }
            BusProvider.getInstance().post(OnRaftClicked(raftPk))
        }

    }

    /**
     * Only this Profile overload sets up the follow button; the SearchResult overload leaves that
     * button as it was inflated.
     */
    private fun setUpPeople(layout: LinearLayout, profile: Profile) {
        val image = layout.findViewById<ImageView?>(R.id.people_item_image)
        val text = layout.findViewById<TextView?>(R.id.people_item_text)
        val arrow = layout.findViewById<ImageView?>(R.id.people_item_arrow)
        val container = layout.findViewById<ViewGroup?>(R.id.people_item_container)
        val followButton = layout.findViewById<TextView?>(R.id.member_follow_button)
        arrow?.visibility = View.GONE
        container?.clipToOutline = true
        // When following, the button shows the Following label with toggleTextButton's false
        // style. When not following, only the true style is applied and the text stays as the
        // layout inflates it.
        if (followButton != null) {
            followButton.visibility = View.VISIBLE
            if (profile.following) {
                followButton.setText(R.string.following)
                ThemeUtils.toggleTextButton(context, followButton, false)
            } else {
                ThemeUtils.toggleTextButton(context, followButton, true)
            }

            followButton.setOnClickListener {
                // The current button text is the only follow state the click reads, so the label
                // must stay in step with the toggles. Following is optimistic: the label flips
                // before MemberFollow is posted, and that event goes on newBus rather than
                // BusProvider.
                if (followButton.text == context.getString(R.string.follow)) {
                    followButton.setText(R.string.following)
                    ThemeUtils.toggleTextButton(context, followButton, false)
                    newBus.post(MemberFollow(profile.pk.toString(), profile.analyticsId))
                } else {
                    val followQuestion = context.getString(R.string.unfollow_question, profile.name)
                    val followMessage = context.getString(R.string.unfollow_message, profile.name)
                    ViewUtils.makeAlertDialog(context, followQuestion, followMessage,
                            R.string.unfollow, DialogInterface.OnClickListener { _, _ ->
                        followButton.setText(R.string.follow)
                        ThemeUtils.toggleTextButton(context, followButton, true)
                        newBus.post(MemberUnfollow(profile.pk.toString()))
                    }, R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }, true).show()
                }
            }
        }
        // Reads profile.profileImage.url directly. The overload below sets the avatar, the name
        // and the row click.
        setUpPeople(profile.profileImage.url, image!!, text!!, profile.name, layout, profile.pk)
    }

    private fun setUpPeople(layout: LinearLayout, searchResult: SearchResult) {
        val image = layout.findViewById<ImageView?>(R.id.people_item_image)
        val text = layout.findViewById<TextView?>(R.id.people_item_text)
        val arrow = layout.findViewById<ImageView?>(R.id.people_item_arrow)
        val container = layout.findViewById<ViewGroup?>(R.id.people_item_container)
        arrow?.visibility = View.GONE
        container?.clipToOutline = true
        // Same empty-string fallback as the raft path; the name comes from the result's title.
        val imageUrl = if (searchResult.image != null && !TextUtils.isEmpty(searchResult.image!!.url)) {
            searchResult.image!!.url
        } else {
            ""
        }
        setUpPeople(imageUrl, image!!, text!!, searchResult.title, layout, searchResult.pk)
    }

    /**
     * Shared by both people paths: loads the avatar, sets the name and makes the whole row open
     * the profile. ProfileClicked carries the pk, the name and the same url that was loaded here.
     */
    private fun setUpPeople(imageUrl: String, image: ImageView, text: TextView, name: String, layout: ViewGroup, pk: Int) {
        loadUsingSharp(imageUrl, image, R.dimen.sharp_square_thumbnail_size, context)
        text.text = name
        layout.setOnClickListener {
            val profile = raftrData.ownProfile
            // Analytics is skipped when there is no own profile or no active community.
            // ProfileClicked is posted in every case.
            if (profile != null && profile.activeCommunity != null) {
                //Analytics
                val track = Track.createProfileSearchResultOpenedTrack(profile.activeCommunity.demographic.name,
                        profile.activeCommunity.name, profile.analyticsId, pk.toString())
                Analytics.with(context).track(track)
            }
            BusProvider.getInstance().post(ProfileClicked(pk, name, imageUrl))
        }
    }

    /**
     * room.raft is non-null here because onBindViewHolder only sends Rooms that have a raft to
     * this method. In the frozen case, this method sets up no join button and no row click
     * listener.
     */
    private fun setUpChatRoom(layout: LinearLayout, room: Room) {
        val placeholder = layout.findViewById<ImageView?>(R.id.raft_channel_placeholder_image)
        val image = layout.findViewById<ImageView?>(R.id.raft_channel_image)
        val raftName = layout.findViewById<TextView>(R.id.raft_name)
        val channelName = layout.findViewById<TextView?>(R.id.raft_channel_name)
        val description = layout.findViewById<TextView>(R.id.raft_channel_description)
        val container = layout.findViewById<ViewGroup?>(R.id.raft_channel_item_container)
        val arrow = layout.findViewById<ImageView?>(R.id.raft_channel_arrow)
        val joinButton = layout.findViewById<TextView>(R.id.room_join)
        arrow?.visibility = View.GONE
        container?.clipToOutline = true
        // An empty or null room.image becomes the empty string, which makes the shared overload
        // show the placeholder.
        val imageUrl = if (!TextUtils.isEmpty(room.image)) room.image!! else ""
        raftName.visibility = View.VISIBLE

        raftName.text = room.raft!!.name

        if (room.isFrozen) {
            description.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_freeze_solid, 0, 0, 0)
            description.setText(R.string.frozen_by_the_admin)
        } else {
            if (!TextUtils.isEmpty(room.description)) {
                description.visibility = View.VISIBLE
                description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                description.text = room.description
            } else {
                description.visibility = View.GONE
            }

            //Not a member yet (no rank, invitee or none): offer to join
            if (room.myRank == null || room.myRank == StatusChoices.INVITEE || room.myRank == StatusChoices.NONE) {
                // The button starts as a primary-tinted join button with no icon and no drawable
                // padding; the requested branch then overrides the tint and the text color.
                joinButton.visibility = View.VISIBLE
                ThemeUtils.setBackgroundTintListColor(joinButton, ColorHelper.getPrimaryColor())
                joinButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                joinButton.compoundDrawablePadding = 0
                // A pending request turns the button into a cancel action behind a yes/no dialog.
                // Only yes posts CancelRequestClickedEvent with the request id and the room pk.
                if (!TextUtils.isEmpty(room.requestId)) {
                    joinButton.text = context.getString(R.string.requested)
                    ThemeUtils.setBackgroundTintListColor(joinButton,
                            ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))
                    ThemeUtils.setTextColor(joinButton!!, ColorHelper.getPrimaryColor())
                    joinButton.setOnClickListener {
                        ViewUtils.makeAlertDialog(context, R.string.chat_room_cancel_request, R.string.yes,
                                DialogInterface.OnClickListener { _, _ ->
                                    BusProvider.getInstance().post(CancelRequestClickedEvent(room.requestId, room.pk))
                                }, R.string.no, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).show()
                    }
                } else {
                    joinButton.text = context.getString(R.string.join)
                    // Public channels join directly by room.id. Other channels show a white
                    // privacy icon with 10 px padding, a raw pixel value not passed through getPx,
                    // and post JoinPrivateChannelClicked.
                    if (room.isPublic) {
                        joinButton.setOnClickListener { BusProvider.getInstance().post(JoinChannelClicked(room.id)) }
                    } else {
                        val drawable: Drawable =
                                ContextCompat.getDrawable(context, R.drawable.ic_privacy_secret_solid)!!
                        drawable.setTint(ContextCompat.getColor(context, R.color.white))
                        joinButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                        joinButton.compoundDrawablePadding = 10
                        joinButton.setOnClickListener { BusProvider.getInstance().post(JoinPrivateChannelClicked(room.id)) }
                    }

                }
                // Non-members tapping the row get the not-member navigation with the whole room,
                // while members open the group chat directly by pk and name.
                layout.setOnClickListener { BusProvider.getInstance().post(NavigateChannelNotMemberEvent(room)) }
            } else {

                layout.setOnClickListener { BusProvider.getInstance().post(StartGroupChatScreenEvent(room
                        .pk.toInt(), room.name, true, null)) }
            }
        }
        // The channel title comes from ChatUtils.getChatRoomName rather than from room.name.
        setUpChatRoom(imageUrl, placeholder!!, image!!, channelName!!, ChatUtils.getChatRoomName(room))
    }

    /**
     * Replaces the first Room whose pk matches and rebinds only that row. Entries stored as
     * SearchResult never match, and when nothing matches the list is left unchanged. The scan is
     * linear in the item count.
     */
    fun updateChatRoom(room: Room) {
        for (i in 0 until items!!.size) {
            if (items!![i] is Room) {
                val item = items!![i] as Room
                if (item.pk == room.pk) {
                    items!![i] = room
                    notifyItemChanged(i)
                    return
                }
            }
        }
    }

    /**
     * Same replace-and-notify as updateChatRoom, but for Raft entries matched by pk.
     * notifyItemChanged makes onBindViewHolder rebuild the row from the new object.
     */
    fun updateRaft(raft: Raft) {
        for (i in 0 until items!!.size) {
            if (items!![i] is Raft) {
                val item = items!![i] as Raft
                if (item.pk == raft.pk) {
                    items!![i] = raft
                    notifyItemChanged(i)
                    return
                }
            }
        }
    }

    /**
     * Search-result channels hide the raft name and get no join button. As in the Room path,
     * frozen ones get no row click listener.
     */
    private fun setUpChatRoom(layout: LinearLayout, searchResult: SearchResult) {
        val placeholder = layout.findViewById<ImageView?>(R.id.raft_channel_placeholder_image)
        val image = layout.findViewById<ImageView?>(R.id.raft_channel_image)
        val raftName = layout.findViewById<TextView>(R.id.raft_name)
        val channelName = layout.findViewById<TextView?>(R.id.raft_channel_name)
        val description = layout.findViewById<TextView>(R.id.raft_channel_description)
        val container = layout.findViewById<ViewGroup?>(R.id.raft_channel_item_container)
        val arrow = layout.findViewById<ImageView?>(R.id.raft_channel_arrow)
        arrow?.visibility = View.GONE
        container?.clipToOutline = true
        val imageUrl = if (searchResult.image != null && !TextUtils.isEmpty(searchResult.image!!.url)) {
            searchResult.image!!.url
        } else {
            ""
        }
        raftName.visibility = View.GONE


        // This path reads searchResult.isFrozen, whereas the raft result path compares status with
        // STATUS_FROZEN.
        if (searchResult.isFrozen) {
            description.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_freeze_solid, 0, 0, 0)
            description.setText(R.string.frozen_by_the_admin)
        } else {
            description.visibility = View.VISIBLE
            description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            description.text = searchResult.text
            // As in the Raft path, analytics is recorded only with an own profile and an active
            // community. The chat opens either way.
            layout.setOnClickListener {
                val profile = raftrData.ownProfile
                //Analytics
                if (profile != null && profile.activeCommunity != null) {
                    val track = Track.createChannelSearchResultOpenedTrack(profile.activeCommunity.demographic.name,
                            profile.activeCommunity.name, profile.analyticsId, searchResult.pk.toString(),
                            searchResult.title)
                    Analytics.with(context).track(track)
                }
                BusProvider.getInstance().post(StartGroupChatScreenEvent(searchResult.pk, searchResult.title, true, null))
            }
        }

        setUpChatRoom(imageUrl, placeholder!!, image!!, channelName!!, searchResult.title)
    }

    /**
     * A non-empty url loads the image and hides the placeholder. Otherwise the placeholder shows
     * and the image is made INVISIBLE, which, unlike GONE, keeps its space in the layout.
     */
    private fun setUpChatRoom(imageUrl: String, placeholder: ImageView, image: ImageView, channelName: TextView, name: String) {
        if (!TextUtils.isEmpty(imageUrl)) {
            placeholder.visibility = View.GONE
            image.visibility = View.VISIBLE
            loadUsingSharp(imageUrl, image, R.dimen.sharp_square_thumbnail_size, context)
        } else {
            placeholder.visibility = View.VISIBLE
            image.visibility = View.INVISIBLE
        }
        channelName.text = name
    }

    /**
     * Group rows show either the room's own image or, when it has none, three member picture views
     * that UIBuilder fills from memberPreview.
     */
    private fun setUpPMG(layout: LinearLayout, room: Room) {

        val container = layout.findViewById<ViewGroup>(R.id.pmg_item_container)
        val profilesGroup = layout.findViewById<ViewGroup>(R.id.room_group_profiles)
        val roomFirstProfilePic: CircleImageView = layout.findViewById(R.id.room_first_profile_pic)
        val roomSecondProfilePic: CircleImageView = layout.findViewById(R.id.room_second_profile_pic)
        val roomThirdProfilePic: CircleImageView = layout.findViewById(R.id.room_third_profile_pic)
        val groupImage: CircleImageView = layout.findViewById(R.id.room_group_image)
        val name = layout.findViewById<TextView>(R.id.pmg_name)
        val membersCount = layout.findViewById<TextView>(R.id.pmg_members_count)

        container.clipToOutline = true

        if (!TextUtils.isEmpty(room.image)) {
            groupImage.visibility = View.VISIBLE
            profilesGroup.visibility = View.GONE
            loadUsingSharp(room.image, groupImage, R.dimen.sharp_square_thumbnail_size, context)
        } else {
            groupImage.visibility = View.GONE
            profilesGroup.visibility = View.VISIBLE

            // memberPreview must be non-null whenever the room has no image. An empty preview
            // leaves the three pictures as they were inflated.
            if (room.memberPreview!!.isNotEmpty()) {
                UIBuilder.setUpPMGImages(context, room.memberPreview, roomFirstProfilePic,
                        roomSecondProfilePic, roomThirdProfilePic)
            }
        }

        // An unnamed room takes its shown name from EntityUtils.getGroupRoomName over the member
        // preview. The click below uses ChatUtils.getChatRoomName for the same case, so the shown
        // name and the opened name come from different helpers.
        if (!TextUtils.isEmpty(room.name)) {
            name.text = room.name
        } else {
            name.text = EntityUtils.getGroupRoomName(room.memberPreview)
        }
        // participantsCount is turned into a string before it is formatted into
        // raft_number_members.
        membersCount.text = context.getString(R.string.raft_number_members,
                room.participantsCount.toString())

        layout.setOnClickListener { BusProvider.getInstance().post(StartGroupChatScreenEvent(room.pk.toInt(),
                if (!TextUtils.isEmpty(room.name)) room.name else ChatUtils.getChatRoomName(room), true, null)) }
    }

    /**
     * The room pk is not a field of the result. It is parsed from the value of what
     * NotificationMatcher.getNotificationMap returns for searchResult.url, and Integer.valueOf
     * throws NumberFormatException if that value is not a decimal integer.
     */
    private fun setUpMessage(layout: LinearLayout, searchResult: SearchResult) {
        val map = NotificationMatcher.getNotificationMap(searchResult.url)
        val roomPk: Int = Integer.valueOf(map.value)
        val roomName = searchResult.title
        val imageResponse = searchResult.image
        val text = searchResult.text
        setUpMessage(layout, roomPk, roomName, imageResponse, text)
    }

    /**
     * Message rows hide the title and show the sender image, a white message icon on a
     * primary-tinted circle, and the text with UIBuilder's marked spans. Clicking the row opens
     * the room's chat by pk and title.
     */
    private fun setUpMessage(layout: LinearLayout, roomPk: Int, roomName: String, image: ImageResponse, text: String) {
        val container = layout.findViewById<ViewGroup>(R.id.wildcard_item_container)
        val userImage: CircleImageView = layout.findViewById(R.id.user_image)
        val iconBackground: CircleImageView = layout.findViewById(R.id.icon_background)
        val icon = layout.findViewById<ImageView>(R.id.post_icon)
        val title = layout.findViewById<TextView>(R.id.wildcard_title)
        val description = layout.findViewById<TextView>(R.id.wildcard_description)
        container.clipToOutline = true

        title.visibility = View.GONE

        loadUsingSharp(image.url, userImage, R.dimen.sharp_square_thumbnail_size, context)

        ThemeUtils.setImageTintColor(iconBackground, ColorHelper.getPrimaryColor())

        icon.setImageResource(R.drawable.ic_messages_solid)
        // SRC_IN recolors only the icon's opaque pixels, so the shape stays the same and its color
        // becomes white.
        icon.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)

        description.text = UIBuilder.getMarkedSpanned(context, BusProvider.getInstance(), text)
        layout.setOnClickListener {
            //Analytics
            val profile = raftrData.ownProfile
            if (profile != null && profile.activeCommunity != null) {
                val track = Track.createMessageSearchResultOpenedTrack(profile.activeCommunity.demographic.name,
                        profile.activeCommunity.name, profile.analyticsId, roomPk.toString(), roomName)
                Analytics.with(context).track(track)
            }
            BusProvider.getInstance().post(StartGroupChatScreenEvent(roomPk, roomName, true, null))
        }
    }

    /**
     * Post rows show the title only when it is non-empty, and load the icon from contentIconImage
     * at icon size instead of using a fixed drawable. image and contentIconImage are read without
     * null checks.
     */
    private fun setUpPost(layout: LinearLayout, searchResult: SearchResult) {
        val container = layout.findViewById<ViewGroup>(R.id.wildcard_item_container)
        val userImage: CircleImageView = layout.findViewById(R.id.user_image)
        val iconBackground: CircleImageView = layout.findViewById(R.id.icon_background)
        val icon = layout.findViewById<ImageView>(R.id.post_icon)
        val title = layout.findViewById<TextView>(R.id.wildcard_title)
        val description = layout.findViewById<TextView>(R.id.wildcard_description)
        container.clipToOutline = true
        if (!TextUtils.isEmpty(searchResult.title)) {
            title.text = UIBuilder.getMarkedSpanned(context, BusProvider.getInstance(), searchResult.title)
        } else {
            title.visibility = View.GONE
        }

        loadUsingSharp(searchResult.image.url, userImage, R.dimen.sharp_square_thumbnail_size, context)

        ThemeUtils.setImageTintColor(iconBackground, ColorHelper.getPrimaryColor())
        loadUsingSharp(searchResult.contentIconImage.url, icon!!, R.dimen.sharp_icon_size, context)
        description.text = UIBuilder.getMarkedSpanned(context, BusProvider.getInstance(), searchResult.text)
        layout.setOnClickListener {
            val profile = raftrData.ownProfile
            //Analytics
            if (profile != null && profile.activeCommunity != null) {
                val track = Track.createPostSearchResultOpenedTrack(profile.activeCommunity.demographic.name,
                        profile.activeCommunity.name, profile.analyticsId, searchResult.pk.toString(), searchResult.title)
                Analytics.with(context).track(track)
            }
            // Opens the post by its pk as a string. The analytics track passes the title even when
            // it was empty and hidden.
            BusProvider.getInstance().post(OpenPostDetailEvent(searchResult.pk.toString()))
        }
    }

    /**
     * Appending to a non-empty list notifies only the inserted range, starting at the old size.
     * For example, with 20 items, adding 10 notifies positions 20 to 29. A null or empty list is
     * replaced by a new ArrayList and the whole data set is reported changed. A null argument
     * throws on the !!.
     */
    fun addProfiles(profileList: MutableList<out Profile>?) {
        if (items != null && items!!.isNotEmpty()) {
            val size = items!!.size
            items!!.addAll(profileList!!)
            notifyItemRangeInserted(size, profileList.size)
        } else {
            items = ArrayList()
            items!!.addAll(profileList!!)
            notifyDataSetChanged()
        }
    }

    /**
     * Same append rules as addProfiles. Because items holds Any, rafts can follow profiles or
     * other types in one list, and each item is routed by its own class at bind time.
     */
    fun addRafts(raftList: MutableList<out Raft>?) {
        if (items != null && items!!.isNotEmpty()) {
            val size = items!!.size
            items!!.addAll(raftList!!)
            notifyItemRangeInserted(size, raftList.size)
        } else {
            items = ArrayList()
            items!!.addAll(raftList!!)
            notifyDataSetChanged()
        }
    }

    /**
     * Same append rules; the SearchResult entries are later dispatched on contentType.
     */
    fun addSearchResults(searchResultList: MutableList<out SearchResult>?) {
        if (items != null && items!!.isNotEmpty()) {
            val size = items!!.size
            items!!.addAll(searchResultList!!)
            notifyItemRangeInserted(size, searchResultList.size)
        } else {
            items = ArrayList()
            items!!.addAll(searchResultList!!)
            notifyDataSetChanged()
        }
    }

    /**
     * Same append and notify rules as the other add methods; rooms are later routed on whether
     * raft is set.
     */
    fun addRooms(roomList: MutableList<Room>?) {
        if (items != null && items!!.isNotEmpty()) {
            val size = items!!.size
            items!!.addAll(roomList!!)
            notifyItemRangeInserted(size, roomList.size)
        } else {
            items = ArrayList()
            items!!.addAll(roomList!!)
            notifyDataSetChanged()
        }
    }
}
