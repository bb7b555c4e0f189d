/*
 * Shows the voters of one poll option, one page of LIMIT at a time, under the option text and vote
 * count taken from the intent extras. Scrolling to the bottom of the list calls loadVoters, which
 * requests the current page and appends the names to the adapter. The fields page, hasMore and
 * loading are shared state between the scroll listener and the request callbacks, and they keep to
 * one request at a time and stop once the server reports no next page.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** Who voted for a poll option ([OPTION_ID]), under its text and vote count, paged. */
class PollVotesActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    /**
     * Lazy, so the adapter is created on first use inside onCreate, when the activity can serve as
     * its context.
     */
    private val adapter by lazy { ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mutableListOf()) }
    private var page = 1
    private var hasMore = true
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The count comes from the caller and is not refreshed from the server; it picks the
        // plural form, e.g. 1 gives the singular string.
        val count = intent.getIntExtra(OPTION_COUNT, 0)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@PollVotesActivity).apply {
                text = intent.getStringExtra(OPTION_TEXT)
                textSize = 20f
            })
            addView(TextView(this@PollVotesActivity).apply { text = resources.getQuantityString(R.plurals.votes_count, count, count) })
            addView(ListView(this@PollVotesActivity).apply {
                adapter = this@PollVotesActivity.adapter
                setOnScrollListener(object : AbsListView.OnScrollListener {
                    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
                    override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                        // Fires when the last row is visible, e.g. first 20 + visible 10 >= total
                        // 30; total > 0 avoids loading again while the list is still empty.
                        if (total > 0 && first + visible >= total) loadVoters()
                    }
                })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        loadVoters()
        trackPageViewed()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun loadVoters() {
        // Scroll events arrive many times per second, so this guard keeps a second request from
        // starting while one is running or after the last page.
        if (!hasMore || loading) return
        loading = true
        disposables.add(RaftrApiService.getInstance().getPollOptionVoters(intent.getLongExtra(OPTION_ID, 0), page, LIMIT)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                override fun onNext(result: PagedResult<Profile>) {
                    loading = false
                    // A null next link marks the final page, after which no more loads start.
                    hasMore = result.links.next != null
                    page++
                    adapter.addAll(result.result.map { it.fullName ?: it.name })
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Only loading is reset and page stays the same, so the next scroll to the
                    // bottom retries the same page.
                    loading = false
                }
            }))
    }

    override fun getPageName(): String = "Poll Votes"

    override fun getBasePresenter(): BasePresenter? = null

    companion object {
        const val OPTION_ID = "option_id"
        const val OPTION_TEXT = "option_text"
        const val OPTION_COUNT = "option_count"
        private const val LIMIT = 30
    }
}
