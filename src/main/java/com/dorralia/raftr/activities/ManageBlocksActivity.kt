/*
 * Lists the profiles the server reports as blocked and lets the user unblock one after confirming.
 * onCreate builds the views in code and fetches one page of blocked profiles into the blocked
 * list, and show() turns that list into the adapter. A row tap opens a dialog whose positive
 * button calls unblock, which drops the profile locally once the server answers and redraws. Every
 * request goes into one CompositeDisposable that onDestroy clears.
 */
package com.dorralia.raftr.activities

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import okhttp3.ResponseBody

/** The people the user blocked; tapping one unblocks them after a confirmation. */
class ManageBlocksActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private val blocked = mutableListOf<Profile>()
    private lateinit var list: ListView
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        emptyView = TextView(this).apply {
            setText(R.string.no_blocked_people)
            visibility = View.GONE
        }
        // The position indexes blocked directly, which holds because show() rebuilds the adapter
        // from blocked, in the same order, after every change.
        list = ListView(this).apply { setOnItemClickListener { _, _, position, _ -> confirmUnblock(blocked[position]) } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@ManageBlocksActivity).apply {
                setText(R.string.blocked_people)
                textSize = 20f
            })
            addView(emptyView)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // Only page 1 is requested, so at most LIMIT (200) profiles appear; observeOn delivers
        // onNext on the main thread, where the views may be touched.
        disposables.add(RaftrApiService.getInstance().getBlockedUsers(1, LIMIT)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                override fun onNext(result: PagedResult<Profile>) {
                    blocked.addAll(result.result)
                    show()
                }
            }))
        trackPageViewed()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun show() {
        // A fresh adapter is built on each change; a profile without a fullName shows its name
        // instead.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, blocked.map { it.fullName ?: it.name })
        emptyView.visibility = if (blocked.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun confirmUnblock(profile: Profile) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.unblock_question, profile.fullName ?: profile.name))
            .setPositiveButton(R.string.yes) { _, _ -> unblock(profile) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun unblock(profile: Profile) {
        disposables.add(RaftrApiService.getInstance().unblockUser(profile.pk.toString())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(t: ResponseBody) {
                    // Matches by pk rather than by object, so every entry with that pk leaves the
                    // list.
                    blocked.removeAll { it.pk == profile.pk }
                    show()
                }
            }))
    }

    override fun getPageName(): String = "Manage Blocks"

    override fun getBasePresenter(): BasePresenter? = null

    companion object {
        private const val LIMIT = 200
    }
}
