/*
 * Calls the app's own API clients directly, without screens, against the TestBackend. Storing a
 * session switches which user every later call is made as. search flattens each result to
 * "TYPE:title", using the text when the title is empty, so one list of strings can be checked for
 * both kind and name. blockingFirst waits for each RxJava call's first emission, and runBlocking
 * hosts the repository calls.
 */
package com.dorralia.raftr.search

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.recentsearches.model.SearchClient
import com.dorralia.raftr.recentsearches.model.SearchRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules search and explore rest on, through the app's own clients: what a search may find,
 * whose history it keeps, how the people filters narrow, which sections a page shows.
 */
@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {

    /**
     * Each test gets its own backend, so history saved in one test does not carry into another.
     */
    @get:Rule
    val server = TestBackend()

    /**
     * A getter, so each use asks getInstance again instead of holding a client in a field.
     */
    private val api get() = RaftrApiService.getInstance()

    /**
     * Page 1 of up to 50 results. A result with an empty title is labelled with its text instead.
     */
    private fun search(query: String) = api.search(query, 1, 50, null).blockingFirst().result.map { "${it.contentType}:${it.title.ifEmpty { it.text }}" }

    @Test
    fun searchFindsOnlyWhatTheCallerMaySee() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        val found = search("chess")
        assertTrue(found.toString(), "USER:Hugo Chessman" in found && "RAFT:Chess Club" in found && "CHAT_ROOM:Chess Club #general" in found)
        assertTrue(found.toString(), found.any { it.startsWith("CHAT_MESSAGE:") })
        // Ada is not in the tournaments channel, so its message stays hidden; the channel itself is public.
        assertTrue(found.toString(), "CHAT_ROOM:Chess Club #tournaments" in found && found.none { "brackets" in it })
        // Endgame Circle is unlisted and Ada isn't in it; Robotics Lab is of Lakeside.
        assertTrue(search("endgame").none { it.startsWith("RAFT:") })
        assertTrue(search("robot").isEmpty())
        // From here on, every call is made as the other user, and each side finds only its own
        // community's raft.
        server.storeSession("dev@lakeside.example", "dev-pass-4")
        assertTrue(search("robot").contains("RAFT:Robotics Lab"))
        assertTrue(search("chess").isEmpty())
    }

    @Test
    fun historyIsEachUsersOwnPagedAndCleared() = runBlocking {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        val repository = SearchRepository(SearchClient())
        // Saves a bare query first, then the same query tied to raft 12005, so one query gives two
        // entries.
        repository.saveSearch("quiet", null, null, null)
        repository.saveSearch("quiet", "RAFT", "RAFT", 12005)
        val history = repository.getSearchHistory().body()!!
        // Newest entries come first. An entry with a result shows that result's title, and an
        // entry without one shows its query.
        assertEquals(listOf("Quiet Study", "quiet", "film night", "Hiking Crew"), history.result.map { it.searchResult?.title ?: it.searchQuery })
        // With pages of 3, the first page is full and the second holds the one entry left over.
        val firstPage = SearchClient().api.getSearchHistory(1, 3).body()!!
        val secondPage = SearchClient().api.getSearchHistory(2, 3).body()!!
        assertEquals(3, firstPage.result.size)
        assertEquals(listOf("hiking"), secondPage.result.map { it.searchQuery })
        repository.clearSearchHistory()
        assertTrue(repository.getSearchHistory().body()!!.result.isEmpty())
        // Clearing removes only the caller's entries; the store still holds entries whose user is
        // 2.
        assertTrue(server.backend.store().all("search_history").any { it.asJsonObject["user"].asInt == 2 })
    }

    @Test
    fun peopleFiltersNarrowTheSearch() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        // A positional call in which the nulls fill filters this test does not use, so each named
        // argument must stay in its slot.
        fun people(classYear: Int? = null, company: Int? = null, industry: Int? = null, lat: Double? = null, lng: Double? = null,
                   department: String? = null, title: String? = null) =
            api.searchPeople("ches", 1, 20, classYear, company, null, industry, null, null, null, lat, lng, null, null, department, title)
                .blockingFirst().result.map { it.firstName }
        // Without filters, "ches" matches three people in this order; each filter below narrows
        // the list.
        assertEquals(listOf("Hugo", "Iris", "Jon"), people())
        assertEquals(listOf("Hugo", "Iris"), people(classYear = 2024))
        assertEquals(listOf("Hugo", "Jon"), people(company = 17001))
        assertEquals(listOf("Iris"), people(industry = 16006))
        assertEquals(listOf("Jon"), people(department = "prod"))
        assertEquals(listOf("Hugo"), people(title = "engineer"))
        // Within 50 miles of Hartford: Hugo lives there, Iris in Boston, Jon gave no city.
        assertEquals(listOf("Hugo"), people(lat = 41.76, lng = -72.68))
        // Companies match "north" and come back by display name in this order.
        assertEquals(listOf("Northfield Robotics", "Northwind Labs"), api.searchCompanies("north", 1, 20).blockingFirst().result.map { it.displayName })
    }

    @Test
    fun explorePagesShowTheirSectionsByLocation() {
        server.storeSession("ada@northfield.example", "ada-pass-1")
        val pages = api.getSectionPages(1).blockingFirst().result
        assertEquals(listOf("Discover", "Campus life"), pages.map { it.name })
        assertEquals("This week", api.getSectionPageDetail(17001).blockingFirst().highlightSection.name)
        // Only the first argument differs from the next call, and it decides which "Near the …"
        // section page 17001 returns.
        val nearCenter = api.getPageSections(11, 17001, 1).blockingFirst().result.map { it.name }
        assertEquals(listOf("Rafts to join", "Class of 2024", "Fresh posts", "Raft spotlight", "Near the student center"), nearCenter)
        assertTrue(api.getPageSections(12, 17001, 1).blockingFirst().result.any { it.name == "Near the library" })
        val picks = api.getSectionContent(17005, 1).blockingFirst().result
        // Section 17005 mixes content types and returns them in this order.
        assertEquals(listOf("raft", "post", "profile", "raft"), picks.map { it.contentType })
        assertEquals(listOf("Welcome week starts Monday"), api.getExploreAnnouncements(1, 20).blockingFirst().result.map { it.text })
        server.storeSession("dev@lakeside.example", "dev-pass-4")
        // The other user sees no section pages, and asking for section 17005 fails outright
        // instead of coming back empty.
        assertTrue(api.getSectionPages(1).blockingFirst().result.isEmpty())
        assertTrue(runCatching { api.getSectionContent(17005, 1).blockingFirst() }.isFailure)
    }
}
