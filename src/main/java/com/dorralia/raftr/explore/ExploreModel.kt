/*
 * Loads and pages the data behind the explore screen: section pages, the sections of the selected
 * page and each section's content, plus location suggestions, announcements, a tooltip, the
 * notification count and raft join requests. Every request runs on the IO scheduler, is observed
 * on the main thread and is held in compositeSubscription, and nearly every result is handed to
 * the UI by posting an event on bus rather than by returning it. A typical start is reading
 * loiNearMe, which sets communityLocation and then calls fetchSectionPages to choose a
 * sectionPage. The UI then reads localizedSections, which stores each section in sections and
 * sends one content request per section according to its type. sectionsToLoad rises for each
 * section that loads content and falls as each finishes or fails. The page and hasMore fields are
 * paging cursors, reset by resetSectionsForFiltering, resetSections and loadSectionPage.
 */
package com.dorralia.raftr.explore

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.dorralia.raftr.adapters.ExploreMutableAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.Announcement
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.SectionContent
import com.dorralia.raftr.api.entities.SectionPage
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.GetNotificationsCountFailedEvent
import com.dorralia.raftr.events.GetNotificationsCountSuccessEvent
import com.dorralia.raftr.events.explore.JoinRaftSpotlightSuccessEvent
import com.dorralia.raftr.events.explore.JoinRequestRaftSpotlightSuccessEvent
import com.dorralia.raftr.events.explore.PinnedAnnouncementsReceivedEvent
import com.dorralia.raftr.events.explore.SectionContentReceivedEvent
import com.dorralia.raftr.events.explore.SectionPageHighlightReceivedEvent
import com.dorralia.raftr.events.explore.SectionPageSelectedEvent
import com.dorralia.raftr.events.explore.SectionPagesReceivedEvent
import com.dorralia.raftr.events.explore.SectionsFetchFailedEvent
import com.dorralia.raftr.events.explore.ShowEmptyExploreEvent
import com.dorralia.raftr.events.explore.UpdateCommunityLocationFailedEvent
import com.dorralia.raftr.events.explore.UpdateCommunityLocationSuccessEvent
import com.dorralia.raftr.events.home.RetrieveTooltipsSuccessEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsPageSuccessEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsSuccessEvent
import com.dorralia.raftr.events.raftinfo.SuggestedLocationsFailedEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import timber.log.Timber

/**
 * Holds all explore paging state as plain mutable fields; they are only changed from main-thread
 * callbacks and from the caller's thread, so no locking is used.
 */
class ExploreModel : BaseFragmentModel() {

    /**
     * Keyed by section pk. LinkedHashMap keeps insertion order, so getSectionsWithContent lists
     * sections in the order the server sent them. Content callbacks look up pk here to tell a
     * regular section from the page's highlight section, which is never stored in this map.
     */
    private var sections = LinkedHashMap<Int, ExploreSection>()
    /**
     * Written only by setSectionToUpdate, together with sectionUrl.
     */
    var sectionId: Int = 0
        private set
    var sectionUrl: String? = null
        private set
    /**
     * Number of sections whose content is still pending. It is raised when sections are dispatched
     * or reloaded, and lowered once per section on first-page success or on failure. A
     * SectionContentReceivedEvent is posted after every change.
     */
    var sectionsToLoad: Int = 0
        private set
    /**
     * Starts false, so reading localizedSections does nothing until loadSectionPage or
     * resetSectionsForFiltering sets it to true. page is the 1-based number of the next page to
     * request.
     */
    private var hasMore = false
    private var page = 1

    /**
     * Next page of suggested locations to request. The flag turns false once a response has no
     * next link.
     */
    private var hasMoreLocations = true
    private var locationsPage = 1

    /**
     * Location whose pk is sent with section requests. When it is null, 0 is sent instead.
     */
    var communityLocation: CommunityLocation? = null
    var currentCommunity: Community? = null

    /**
     * Paging cursor for announcements. Like the other cursors, it only advances on a successful
     * response.
     */
    private var hasMoreAnnouncements = true
    private var announcementsPage = 1

    /**
     * Paging cursor for section pages. resetSectionsForFiltering sets it back to page 1.
     */
    private var hasMoreSectionPages = true
    private var sectionPagesPage = 1
    /**
     * Section pages gathered across all fetched pages. It stays null until the first page arrives
     * and after a reset.
     */
    var sectionPages: MutableList<SectionPage>? = null
        private set
    /**
     * Currently selected section page. While it is null, fetchSectionPages picks one from the next
     * page it receives.
     */
    private var sectionPage: SectionPage? = null

    /**
     * One-shot target for load-more results. Only a response whose request URL has page above 1 is
     * appended to this adapter, and the field is then cleared. This means each load-more needs a
     * fresh setAdapterToUpdate call.
     */
    private var adapterToUpdate: ExploreMutableAdapter? = null

    private val startTime = System.nanoTime()

    override fun getOwnProfile(): Profile {
        return raftrData.ownProfile
    }

    /**
     * Reading this property starts the request; the getter itself yields Unit. Without an own
     * profile that has an active community, nothing is requested, so fetchSectionPages is not
     * reached from here. Success and failure both continue into fetchSectionPages. On failure
     * communityLocation is cleared, so sections are then requested with location 0.
     */
    val loiNearMe: Unit
        get() {
            if (raftrData.ownProfile != null && raftrData.ownProfile.activeCommunity != null) {
                compositeSubscription.add(RaftrApiService.getInstance()
                        .getLoiNearMe(raftrData.ownProfile.activeCommunity.pk)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : CustomDisposableObserver<CommunityLocation>() {
                            override fun onNext(communityLocation: CommunityLocation) {
                                // Qualified with this@ExploreModel because the callback parameter
                                // has the same name as the field.
                                this@ExploreModel.communityLocation = communityLocation
                                fetchSectionPages()
                            }

                            override fun onError(e: Throwable) {
                                communityLocation = null
                                fetchSectionPages()
                            }
                        }))
            }
        }

    /**
     * Requests the next page of section pages, unless the last response had no next link. Results
     * are appended to sectionPages. A page is selected only while none is selected yet, so later
     * pages never change the selection.
     */
    fun fetchSectionPages() {
        if (!hasMoreSectionPages) {
            return
        }

        compositeSubscription.add(RaftrApiService.getInstance()
                .getSectionPages(sectionPagesPage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<SectionPage>>() {
                    override fun onNext(sectionPages: PagedResult<SectionPage>) {
                        // Both the flag and the cursor advance before anything else, so a second
                        // call made from an event handler asks for the following page.
                        hasMoreSectionPages = sectionPages.links.next != null
                        sectionPagesPage += 1

                        // Posts only this page's items, before they are merged into the
                        // accumulated list.
                        bus.post(SectionPagesReceivedEvent(sectionPages.result))

                        if (this@ExploreModel.sectionPages == null) {
                            this@ExploreModel.sectionPages = sectionPages.result
                        } else {
                            this@ExploreModel.sectionPages!!.addAll(sectionPages.result)
                        }

                        // Selection rule: when a saved pk (zero or more) exists, only an exact pk
                        // match counts and isDefault is ignored. Otherwise the first page marked
                        // default wins. For example, with a saved pk of 7 and results with pks 3
                        // and 5, nothing matches, and the fallback below picks 3.
                        if (sectionPage == null) {
                            val sectionPageId = raftrData.sectionPage
                            for (sp in sectionPages.result) {
                                if (sectionPageId >= 0) {
                                    if (sp.pk == sectionPageId) {
                                        sectionPage = sp
                                        break
                                    }
                                } else if (sp.isDefault) {
                                    sectionPage = sp
                                    break
                                }
                            }

                            // The fallback uses only this response's items. If the first response
                            // is empty, ShowEmptyExploreEvent is posted even when later pages
                            // exist.
                            if (sectionPage == null && !sectionPages.result.isEmpty()) {
                                sectionPage = sectionPages.result[0]
                            }

                            if (sectionPage != null) {
                                bus.post(SectionPageSelectedEvent(sectionPage!!))
                            } else {
                                bus.post(ShowEmptyExploreEvent())
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        Timber.e("Error loading explore sections")
                        bus.post(SectionsFetchFailedEvent())
                    }
                }))
    }

    /**
     * Reading this property loads the next page of sections for sectionPage. It returns early when
     * there is no more to load or no page is selected. On the first page it also fetches the page
     * detail, which brings the highlight section. The location pk sent is 0 when communityLocation
     * is null.
     */
    val localizedSections: Unit
        get() {
            if (!hasMore || sectionPage == null) {
                return Unit
            }

            if (page == 1) {
                getSectionPageDetail()
            }

            // Sends three values: the location pk, the selected page's pk and the page number.
            compositeSubscription.add(RaftrApiService.getInstance()
                    .getPageSections(if (communityLocation != null) communityLocation!!.location.pk else 0, sectionPage!!.pk, page)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<ExploreSection>>() {
                        override fun onNext(exploreSectionPagedResult: PagedResult<ExploreSection>) {
                            hasMore = exploreSectionPagedResult.links.next != null
                            page += 1

                            // All sections that load content (non-dynamic ones, and dynamic ones
                            // with a URL) are counted in a separate pass before any content
                            // request starts, so the total is in place before the first decrement.
                            for (section in exploreSectionPagedResult.result) {
                                // For example, a page with one static section, one dynamic section
                                // with a URL and one dynamic section without a URL adds 2 to
                                // sectionsToLoad. The last section is never stored in sections.
                                if (!TextUtils.isEmpty(section.apiUrl) || !(section.sectionType == null || section.sectionType.isDynamic)) {
                                    sectionsToLoad++
                                }
                            }

                            // Each section is put into sections before its request starts, because
                            // every content callback looks it up by pk. A dynamic section without
                            // apiUrl is skipped entirely.
                            for (section in exploreSectionPagedResult.result) {
                                if (section.sectionType == null || section.sectionType.isDynamic) {
                                    if (!TextUtils.isEmpty(section.apiUrl)) {
                                        sections[section.pk] = section
                                        fetchDynamicSectionContent(section)
                                    }
                                } else {
                                    sections[section.pk] = section
                                    // A static section tied to a raft goes through a chain: rooms,
                                    // then members, then content. Its url is null, so the chain
                                    // ends in getSectionContent.
                                    if (section.raft != null) {
                                        getRaftSpotlightChannelsSectionContent(section.pk, null)
                                    } else {
                                        getSectionContent(section.pk, 1)
                                    }
                                }
                            }

                            // No section was added
                            // Just update the UI with the empty list
                            if (sections.isEmpty()) {
                                // Posted only when the whole map is empty, not just this page.
                                // Later pages that add nothing post no event here.
                                bus.post(SectionContentReceivedEvent())
                            }
                        }

                        override fun onError(e: Throwable) {
                            bus.post(SectionsFetchFailedEvent())
                        }
                    }))
        }

    /**
     * Fetches the full detail of the selected page and loads content for its highlight section.
     * The highlight is not stored in sections, so its content callbacks take their not-found
     * branch and post SectionPageHighlightReceivedEvent instead of touching sectionsToLoad. Errors
     * are only logged.
     */
    private fun getSectionPageDetail() {
        compositeSubscription.add(RaftrApiService.getInstance()
                .getSectionPageDetail(sectionPage!!.pk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<SectionPage>() {
                    override fun onNext(sp: SectionPage) {
                        // The pk check discards a stale response that arrives after the user has
                        // switched to another page through loadSectionPage.
                        if (sectionPage!!.pk == sp.pk) {
                            sectionPage = sp
                            if (sectionPage!!.highlightSection != null) {
                                val section = sectionPage!!.highlightSection
                                if (section.sectionType == null || section.sectionType.isDynamic) {
                                    if (!TextUtils.isEmpty(section.apiUrl)) {
                                        fetchDynamicSectionContent(section)
                                    }
                                } else {
                                    getSectionContent(section.pk, 1)
                                }
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        Timber.e(e)
                    }
                }))
    }

    /**
     * Routes a dynamic section by checks in this order. First, a raft section uses the raft chain
     * whatever its URL is. Otherwise the choice depends on the substring in apiUrl: rafts, people
     * or posts. A URL matching none of these sends no request. For example, "/api/post/?page=2"
     * becomes
     * "/api/post/?page=2&serializer=skinny&related=location&related=author&related=image&related=raft&related=topic".
     */
    private fun fetchDynamicSectionContent(exploreSection: ExploreSection) {
        val relatedParams = Uri.parse(exploreSection.apiUrl).buildUpon()
                .appendQueryParameter("serializer", "skinny")
                .appendQueryParameter("related", "location")
                .appendQueryParameter("related", "author")
                .appendQueryParameter("related", "image")
                .appendQueryParameter("related", "raft")
                .appendQueryParameter("related", "topic")
                .toString()

        if (exploreSection.raft != null) {
            getRaftSpotlightChannelsSectionContent(exploreSection.pk, relatedParams)
        } else if (exploreSection.apiUrl.contains("/api/raft/")) {
            getRaftsSectionContent(exploreSection.pk, relatedParams)

        } else if (exploreSection.apiUrl.contains("/api/user/")) {
            // The people URL is built from the raw apiUrl, not from relatedParams. It has no
            // serializer parameter and adds exclude_hidden_users=1.
            val peopleUrl = Uri.parse(exploreSection.apiUrl).buildUpon()
                    .appendQueryParameter("related", "location")
                    .appendQueryParameter("related", "author")
                    .appendQueryParameter("related", "image")
                    .appendQueryParameter("related", "raft")
                    .appendQueryParameter("related", "topic")
                    .appendQueryParameter("exclude_hidden_users", "1")
                    .toString()

            getPeopleSectionContent(exploreSection.pk, peopleUrl)
        } else if (exploreSection.apiUrl.contains("/api/post/")) {
            getPostsSectionContent(exploreSection.pk, relatedParams)
        }
    }

    /**
     * Loads server-defined content for a static section by page number. For a regular section,
     * next is stored as the next page number as text, not as a URL. For example, page 1 with a
     * next link stores "2", while dynamic sections store the server's next link as given.
     */
    fun getSectionContent(pk: Int, page: Int) {
        compositeSubscription.add(RaftrApiService.getInstance().getSectionContent(pk, page) .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<SectionContent>() {
                    override fun onNext(sectionContent: SectionContent) {
                        // if pk is not among the current sections, the content is for the highlight section
                        val section = sections[pk]
                        if (section != null) {
                            section.mixedContent = sectionContent.result
                            if (sectionContent.links.next != null) {
                                section.next = "${page + 1}"
                            } else {
                                section.next = null
                            }

                            sectionsToLoad -= 1
                            bus.post(SectionContentReceivedEvent())
                        } else {
                            // Assumes a selected page with a highlight section, since the pk was
                            // not found among the regular sections.
                            val highlight = sectionPage!!.highlightSection
                            highlight.mixedContent = sectionContent.result
                            bus.post(SectionPageHighlightReceivedEvent(highlight))
                        }
                    }

                    override fun onError(e: Throwable) {
                        // The counter is lowered only if the section was still stored. A failed
                        // highlight load therefore changes neither the counter nor the UI.
                        val removed = sections.remove(pk)
                        if (removed != null) {
                            sectionsToLoad -= 1
                            bus.post(SectionContentReceivedEvent())
                        }
                    }
                }))
    }

    /**
     * Loads a page of profiles for a people section. The page query parameter of the request URL
     * separates an initial load (missing or 1) from a load-more (above 1). A load-more is appended
     * to adapterToUpdate and returns without touching sectionsToLoad or posting
     * SectionContentReceivedEvent.
     */
    fun getPeopleSectionContent(pk: Int, url: String?) {
        compositeSubscription.add(RaftrApiService.getInstance().getExplorePeople(url, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                    override fun onNext(profiles: PagedResult<Profile>) {
                        val pageString = Uri.parse(url).getQueryParameter("page")
                        val section = sections[pk]
                        if (section == null) {
                            // The highlight branch uses a safe call and silently drops the result
                            // when no highlight exists. For the highlight, related is replaced,
                            // while for a regular section it is merged.
                            val highlight = sectionPage?.highlightSection ?: return
                            highlight.addPeople(profiles.result)
                            highlight.related = profiles.related
                            bus.post(SectionPageHighlightReceivedEvent(highlight))
                            return
                        }

                        section.addPeople(profiles.result)
                        // Holds the server's next link as given, which a later load-more passes
                        // back as url.
                        section.next = profiles.links.next

                        if (section.related == null) {
                            section.related = profiles.related
                        } else {
                            section.related.addAll(profiles.related)
                        }

                        // For example, a url with page=3 sends the new profiles to the adapter,
                        // while page=1 or no page parameter counts the section as loaded. parseInt
                        // throws on a non-numeric value.
                        if (pageString != null && Integer.parseInt(pageString) > 1) {
                            if (this@ExploreModel.adapterToUpdate != null) {
                                this@ExploreModel.adapterToUpdate!!.addPeople(profiles.result)
                            }
                            this@ExploreModel.adapterToUpdate = null
                            return
                        }

                        sectionsToLoad -= 1
                        bus.post(SectionContentReceivedEvent())
                    }

                    // Decrements and removes without checking that the section was stored, unlike
                    // getSectionContent.
                    override fun onError(e: Throwable) {
                        sectionsToLoad -= 1
                        sections.remove(pk)
                        bus.post(SectionContentReceivedEvent())
                    }
                }))
    }

    /**
     * Same flow as getPeopleSectionContent, but for rafts. In the highlight branch, sectionPage
     * and its highlight are dereferenced with !!, so they must be present.
     */
    fun getRaftsSectionContent(pk: Int, url: String?) {
        compositeSubscription.add(RaftrApiService.getInstance().getExploreRafts(url, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Raft>>() {
                    override fun onNext(rafts: PagedResult<Raft>) {
                        val section = sections[pk]
                        if (section != null) {
                            val pageString = Uri.parse(url).getQueryParameter("page")

                            section.addRafts(rafts.result)
                            section.next = rafts.links.next
                            if (section.related == null) {
                                section.related = rafts.related
                            } else {
                                section.related.addAll(rafts.related)
                            }

                            if (pageString != null && Integer.parseInt(pageString) > 1) {
                                if (this@ExploreModel.adapterToUpdate != null) {
                                    this@ExploreModel.adapterToUpdate!!.addRafts(rafts.result)
                                }
                                this@ExploreModel.adapterToUpdate = null
                                return
                            }

                            sectionsToLoad -= 1
                            bus.post(SectionContentReceivedEvent())
                        } else {
                            val highlight = sectionPage!!.highlightSection
                            highlight.addRafts(rafts.result)
                            highlight.related = rafts.related
                            bus.post(SectionPageHighlightReceivedEvent(highlight))
                        }
                    }

                    override fun onError(e: Throwable) {
                        sectionsToLoad -= 1
                        sections.remove(pk)
                        bus.post(SectionContentReceivedEvent())
                    }
                }))
    }

    /**
     * Same flow as getRaftsSectionContent, but for posts. All six extra filter arguments are
     * passed as null, so only the URL shapes the query.
     */
    fun getPostsSectionContent(pk: Int, url: String?) {
        compositeSubscription.add(RaftrApiService.getInstance().getExplorePosts(url, null, null, null, null, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Post>>() {
                    override fun onNext(posts: PagedResult<Post>) {
                        val section = sections[pk]
                        if (section != null) {
                            val pageString = Uri.parse(url).getQueryParameter("page")

                            section.addPosts(posts.result)
                            section.next = posts.links.next
                            if (section.related == null) {
                                section.related = posts.related
                            } else {
                                section.related.addAll(posts.related)
                            }

                            if (pageString != null && Integer.parseInt(pageString) > 1) {
                                if (adapterToUpdate != null) {
                                    adapterToUpdate!!.addPosts(posts.result)
                                }
                                adapterToUpdate = null
                                return
                            }

                            sectionsToLoad -= 1
                            bus.post(SectionContentReceivedEvent())
                        } else {
                            val highlight = sectionPage!!.highlightSection
                            highlight.addPosts(posts.result)
                            highlight.related = posts.related
                            bus.post(SectionPageHighlightReceivedEvent(highlight))
                        }
                    }

                    override fun onError(e: Throwable) {
                        sectionsToLoad -= 1
                        sections.remove(pk)
                        bus.post(SectionContentReceivedEvent())
                    }
                }))
    }

    /**
     * Last step of the raft chain when the section has a URL. It differs from
     * getPostsSectionContent only in requiring the section to still be stored: a missing pk throws
     * at the !! instead of falling into a highlight branch.
     */
    fun getRaftSpotlightSectionContent(pk: Int, url: String?) {
        compositeSubscription.add(RaftrApiService.getInstance().getExplorePosts(url, null, null, null, null, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Post>>() {
                    override fun onNext(posts: PagedResult<Post>) {
                        val pageString = Uri.parse(url).getQueryParameter("page")
                        val section = sections[pk]!!

                        section.addPosts(posts.result)
                        section.next = posts.links.next

                        if (section.related == null) {
                            section.related = posts.related
                        } else {
                            section.related.addAll(posts.related)
                        }

                        if (pageString != null && Integer.parseInt(pageString) > 1) {
                            if (adapterToUpdate != null) {
                                adapterToUpdate!!.addPosts(posts.result)
                            }
                            adapterToUpdate = null
                            return
                        }

                        sectionsToLoad -= 1
                        bus.post(SectionContentReceivedEvent())
                    }

                    override fun onError(e: Throwable) {
                        sectionsToLoad -= 1
                        sections.remove(pk)
                        bus.post(SectionContentReceivedEvent())
                    }
                }))
    }

    /**
     * Second step of the raft chain. It requests the raft's members, passing the own profile pk,
     * replaces section.people with them and then loads the content. A null url means a static
     * section, so getSectionContent loads page 1; otherwise the posts at url are loaded. On
     * failure the section counts as done but stays stored, with no members or content.
     */
    private fun getRaftSpotlightMembersSectionContent(pk: Int, url: String?) {
        compositeSubscription.add(RaftrApiService.getInstance().getRaftSpotlightMembers(sections[pk]!!.raft.pk, raftrData.ownProfile.pk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                    override fun onNext(profiles: PagedResult<Profile>) {
                        val section = sections[pk]!!
                        section.people = profiles.result

                        if (url == null) {
                            getSectionContent(pk, 1)
                        } else {
                            getRaftSpotlightSectionContent(pk, url)
                        }
                    }

                    override fun onError(e: Throwable) {
                        sectionsToLoad -= 1
                        bus.post(SectionContentReceivedEvent())
                    }
                }))
    }

    /**
     * First step of the raft chain. It returns without a request when the section is no longer
     * stored, for example after a reset. It stores the room count and the first room, if any, and
     * then continues to the members step. For a frozen raft whose user is neither leader nor
     * co-leader, the chain stops here and the section counts as loaded with only room data.
     */
    private fun getRaftSpotlightChannelsSectionContent(pk: Int, url: String?) {
        val raftSection = sections[pk] ?: return
        compositeSubscription.add(RaftrApiService.getInstance().getRaftRooms(raftSection.raft.pk, null, 1, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Room>>() {
                    override fun onNext(rooms: PagedResult<Room>) {
                        val section = sections[pk]!!
                        section.chatRoomCount = rooms.count

                        // Guards against a null list, an empty list and a null first element. In
                        // those cases any chatRoom set earlier is kept.
                        if (rooms.result != null && !rooms.result.isEmpty() && rooms.result[0] != null) {
                            section.chatRoom = rooms.result[0]
                        }

                        if (section.raft.isFrozen && !section.raft.userIsLeaderOrCoLeader()) {
                            sectionsToLoad -= 1
                            bus.post(SectionContentReceivedEvent())
                        } else {
                            getRaftSpotlightMembersSectionContent(pk, url)
                        }
                    }

                    override fun onError(e: Throwable) {
                        sectionsToLoad -= 1
                        bus.post(SectionContentReceivedEvent())
                    }
                }))
    }

    fun getSectionsWithContent(): List<ExploreSection> {
        // Returns a copy, so callers can iterate it while callbacks keep adding or removing
        // sections.
        return ArrayList(sections.values)
    }

    /**
     * Records which section and URL a later load-more refers to. This model only stores the values
     * and does not read them back.
     */
    fun setSectionToUpdate(pk: Int, url: String) {
        this.sectionId = pk
        this.sectionUrl = url
    }

    /**
     * Reading notificationsCount starts the request. The failure event carries only the exception
     * message.
     */
    fun retrieveNotificationsCount() {
        compositeSubscription.add(RaftrApiService.getInstance().notificationsCount
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Int>() {
                    override fun onNext(unreadCount: Int) {
                        bus.post(GetNotificationsCountSuccessEvent(unreadCount))
                    }

                    override fun onError(e: Throwable) {
                        bus.post(GetNotificationsCountFailedEvent(e.message))
                    }
                }))
    }

    /**
     * Requests the explore tooltip only when the own profile exists and lists its pk among
     * unviewed tooltips. No other tooltip is fetched here.
     */
    fun retrieveTooltips() {
        val profile = raftrData.ownProfile
        if (profile != null) {
            val tooltips = profile.unviewedTooltips
            if (tooltips != null) {
                if (tooltips.contains(TooltipData.EXPLORE.pk)) {
                    retrieveTooltip(TooltipData.EXPLORE.pk)
                }
            }
        }
    }

    private fun retrieveTooltip(pk: Int) {
        compositeSubscription.add(RaftrApiService.getInstance().getTooltip(pk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Tooltip>() {
                    override fun onNext(tooltip: Tooltip) {
                        bus.post(RetrieveTooltipsSuccessEvent(tooltip))
                    }

                    // A failure posts no event and is not logged.
                    override fun onError(e: Throwable) {

                    }
                }))
    }

    fun hasNonMemberRafts(): Boolean {
        return raftrData.hasNonMemberRafts()
    }

    /**
     * Reading this property requests the next 20 suggested locations, unless the last response had
     * no next link. The first item whose googlePlaceId equals the current communityLocation is
     * removed from the result before posting.
     */
    val suggestedLocations: Unit
        get() {
            if (!hasMoreLocations)
                return Unit

            compositeSubscription.add(RaftrApiService.getInstance()
                    .getSectionLocations(locationsPage, 20)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<CommunityLocation>>() {
                        override fun onNext(locations: PagedResult<CommunityLocation>) {
                            if (communityLocation != null) {
                                var found = false
                                val locationsIterator = locations.result.iterator()

                                while (locationsIterator.hasNext() && !found) {
                                    val loi = locationsIterator.next()
                                    if (loi.location.googlePlaceId == communityLocation!!.location.googlePlaceId) {
                                        // Removing through the iterator changes locations.result
                                        // itself, so the posted list already lacks the current
                                        // location.
                                        locationsIterator.remove()
                                        found = true
                                    }
                                }
                            }

                            // This check uses the page that was just requested, because
                            // locationsPage is only incremented after posting. Page 1 replaces the
                            // list in the UI, later pages append.
                            if (locationsPage == 1) {
                                bus.post(SuggestLocationsSuccessEvent(locations.result))
                            } else {
                                bus.post(SuggestLocationsPageSuccessEvent(locations.result))
                            }

                            locationsPage++
                            hasMoreLocations = locations.links.next != null
                        }

                        override fun onError(e: Throwable) {
                            bus.post(SuggestedLocationsFailedEvent())
                        }
                    }))
        }

    /**
     * Lets the next suggestedLocations read start again from page 1, for example after the
     * location changed.
     */
    fun resetLocationsPagination() {
        locationsPage = 1
        hasMoreLocations = true
    }

    /**
     * Sets communityLocation before the server answers, so it stays changed even when the update
     * fails. On success the returned profile replaces the stored one and sections starts as a new
     * empty map. Paging cursors and sectionsToLoad are left as they were here.
     */
    fun saveCommunityLocation(location: CommunityLocation) {
        this.communityLocation = location
        compositeSubscription.add(RaftrApiService.getInstance()
                .updateCommunityLocation(location.location.googlePlaceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Profile>() {
                    override fun onNext(profile: Profile) {
                        raftrData.setOwnProfile(profile)
                        sections = LinkedHashMap()
                        bus.post(UpdateCommunityLocationSuccessEvent())
                    }

                    override fun onError(e: Throwable) {
                        bus.post(UpdateCommunityLocationFailedEvent())
                    }
                }))
    }

    /**
     * Resets section, announcement and section-page paging but keeps sectionPage. A following
     * fetchSectionPages therefore skips selection and posts no SectionPageSelectedEvent. Location
     * paging is not touched.
     */
    fun resetSectionsForFiltering() {
        sections.clear()
        hasMore = true
        page = 1
        sectionsToLoad = 0
        hasMoreAnnouncements = true
        announcementsPage = 1
        hasMoreSectionPages = true
        sectionPagesPage = 1
        sectionPages = null
    }

    /**
     * Also clears the selection, so the next fetchSectionPages selects again from the saved pk or
     * the default page.
     */
    fun resetSections() {
        resetSectionsForFiltering()
        sectionPage = null
    }

    fun clearRequestsQueue() {
        // Disposes every request added above. Their callbacks stop running, so counters such as
        // sectionsToLoad are not lowered for requests that were still pending.
        compositeSubscription.clear()
    }

    /**
     * Reads the active community's demographic and name from the own profile, so a profile with an
     * active community is required. The last track argument is always null here.
     */
    fun trackJoinedRaft(context: Context, raft: Raft) {
        val profile = raftrData.ownProfile
        val track = Track.createRaftJoinedTrack(
                profile.activeCommunity.demographic.name,
                profile.activeCommunity.name,
                raft.name,
                raft.pk,
                profile.analyticsId,
                null)

        Analytics.with(context)
                .track(track)
    }


    /**
     * adapterPosition is passed back in the success event, so the UI can update the matching row.
     * After a join, the joined-raft list on the profile is refreshed in the background.
     */
    fun joinRaft(raftPk: Int, adapterPosition: Int) {
        compositeSubscription.add(RaftrApiService.getInstance().joinRaft("$raftPk")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Raft>() {
                    override fun onNext(raft: Raft) {
                        bus.post(JoinRaftSpotlightSuccessEvent(raft, adapterPosition))
                        getAllJoinedRafts()
                    }

                    override fun onError(e: Throwable) {
                        bus.post(JoinRaftFailedEvent())
                    }
                }))
    }

    fun getAllJoinedRafts() {
        // Joined rafts are gathered page by page into a new list and stored on the profile only
        // after the last page. An error on any page leaves the stored list unchanged and is only
        // logged, since the join itself has already succeeded.
        fetchJoinedRafts(1, ArrayList())
    }

    /**
     * Requests one page and adds it to the shared list. While a next link exists, it calls itself
     * with the next page number, each time as a new subscription.
     */
    private fun fetchJoinedRafts(pageNumber: Int, joinedRafts: ArrayList<Raft>) {
        compositeSubscription.add(RaftrApiService.getInstance()
                .getMyRafts(pageNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Raft>>() {
                    override fun onNext(rafts: PagedResult<Raft>) {
                        joinedRafts.addAll(rafts.result)

                        if (rafts.links.next != null) {
                            fetchJoinedRafts(pageNumber + 1, joinedRafts)
                        } else {
                            raftrData.ownProfile.setMyRafts(joinedRafts)
                        }
                    }

                    override fun onError(e: Throwable) {
                        Timber.e(e)
                    }
                }))
    }

    /**
     * Stores the new request's pk as text on the raft, because cancelJoinRaftRequest sends
     * raft.requestId. The event's final false marks a sent request.
     */
    fun sendRaftMembershipRequest(raft: Raft, adapterPosition: Int, message: String?) {
        compositeSubscription.add(RaftrApiService.getInstance().requestJoinRaft("${raft.pk}", message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<RaftRequest>() {
                    override fun onNext(request: RaftRequest) {
                        raft.requestId = "${request.pk}"
                        bus.post(JoinRequestRaftSpotlightSuccessEvent(raft, adapterPosition, false))
                    }

                    override fun onError(e: Throwable) {
                        bus.post(JoinRaftFailedEvent())
                    }
                }))
    }

    /**
     * Needs raft.requestId from an earlier sendRaftMembershipRequest. On success the id is cleared
     * and the event's final true marks a cancellation.
     */
    fun cancelJoinRaftRequest(raft: Raft, adapterPosition: Int) {
        compositeSubscription.add(RaftrApiService.getInstance().cancelJoinRaftRequest(raft.requestId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onNext(res: ResponseBody) {
                        raft.requestId = null
                        bus.post(JoinRequestRaftSpotlightSuccessEvent(raft, adapterPosition, true))
                    }

                    override fun onError(e: Throwable) {
                        bus.post(JoinRaftFailedEvent())
                    }
                }))
    }

    /**
     * Set just before a load-more request, and cleared again by whichever content callback
     * consumes it.
     */
    fun setAdapterToUpdate(adapterToUpdate: ExploreMutableAdapter?) {
        this.adapterToUpdate = adapterToUpdate
    }

    /**
     * Reloads one stored section; an unknown pk does nothing. The content is cleared and the
     * counter raised, matching the decrement the content callbacks make. A raft section takes the
     * updated raft from the repository when one is present. The request then goes out by section
     * type, as in localizedSections.
     */
    fun reloadSection(sectionPk: Int) {
        val section = sections[sectionPk]
        if (section != null) {
            section.clearContent()
            sectionsToLoad++

            if (section.raft != null) {
                val raft = Services.raftsRepository.updated[section.raft.pk]
                if (raft != null) {
                    section.raft = raft
                }
            }

            if (section.sectionType == null || section.sectionType.isDynamic) {
                fetchDynamicSectionContent(section)
            } else {
                getSectionContent(sectionPk, 1)
            }
        }
    }

    /**
     * Reading this property requests the next 20 announcements. On failure it only logs, and the
     * cursor does not advance, so the next read asks for the same page again.
     */
    val announcements: Unit
        get() {
            if (!hasMoreAnnouncements)
                return Unit

            compositeSubscription.add(RaftrApiService.getInstance().getExploreAnnouncements(announcementsPage, 20)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<Announcement>>() {
                        override fun onNext(result: PagedResult<Announcement>) {
                            hasMoreAnnouncements = result.links.next != null
                            announcementsPage += 1
                            bus.post(PinnedAnnouncementsReceivedEvent(result.result))
                        }

                        override fun onError(e: Throwable) {
                            Timber.e(e)
                        }
                    }))
        }

    /**
     * Switches to another section page and starts loading it at once: it resets section paging and
     * saves the page pk in raftrData, so a later selection prefers it. Reading localizedSections
     * with page 1 starts both the sections and the page detail requests. Section-page and
     * announcement cursors are left as they were.
     */
    fun loadSectionPage(sectionPage: SectionPage) {
        this.sectionPage = sectionPage
        this.hasMore = true
        this.page = 1
        this.sectionsToLoad = 0
        this.sections.clear()

        raftrData.setSectionPage(sectionPage.pk)
        localizedSections
    }

    fun removeSavedTopics() {
        raftrData.removeTopicsData()
    }
}
