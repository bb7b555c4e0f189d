/*
 * Lists either the banned or the restricted members of one channel or one raft, and lets the user
 * lift that limit with a tap. The type, room and raft are read from the fragment arguments; load
 * picks one of four API calls from them, fetches a single page on the IO scheduler and shows it on
 * the main thread. A tap asks for confirmation, then lift calls the matching undo endpoint and
 * removes the member from the shared members list, from which show rebuilds the adapter. All
 * requests sit in one CompositeDisposable cleared with the view.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * The banned or the restricted members of a channel (`room`) or of a raft (`raft`, or `raft_pk`
 * from the global actions). Tapping one lifts the ban or the restriction.
 */
class BannedMembersFragment : BaseFragment() {

    /**
     * Read from the serializable type argument; a missing value means Banned.
     */
    enum class LimitType { Banned, Restricted }

    override val viewModel: BaseViewModel? = null
    private val disposables = CompositeDisposable()
    private val members = mutableListOf<Profile>()
    private var list: ListView? = null
    private var emptyView: TextView? = null

    /**
     * These getters read the arguments on every access rather than caching them.
     */
    private val type: LimitType get() = arguments?.getSerializableCompat("type", LimitType::class.java) ?: LimitType.Banned
    private val room: Room? get() = arguments?.getSerializableCompat("room", Room::class.java)
    /**
     * A Raft argument wins over raft_pk; getInt yields 0 for a missing key and null arguments fall
     * to 0, so with neither key the pk is 0.
     */
    private val raftPk: Int
        get() = arguments?.getSerializableCompat("raft", Raft::class.java)?.pk ?: arguments?.getInt("raft_pk") ?: 0

    override fun getPageName(): String = if (type == LimitType.Banned) "Banned Members" else "Restricted Members"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                setText(if (type == LimitType.Banned) R.string.banned_members else R.string.restricted_members)
                textSize = 18f
            })
            emptyView = TextView(context).apply {
                setText(if (type == LimitType.Banned) R.string.no_banned_members else R.string.no_restricted_members)
                visibility = View.GONE
            }
            addView(emptyView)
            // The click position indexes members directly, which holds because show builds the
            // adapter from that list in the same order.
            list = ListView(context).apply { setOnItemClickListener { _, _, position, _ -> confirmLift(members[position]) } }
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load()
        trackPageViewed()
    }

    override fun onDestroyView() {
        // Pending requests are disposed and the view references dropped, so no late result writes
        // to a destroyed view.
        disposables.clear()
        list = null
        emptyView = null
        super.onDestroyView()
    }

    private fun load() {
        val api = RaftrApiService.getInstance()
        val room = room
        // A room argument takes priority: with both a room and a raft, the channel's members are
        // listed; only page 1 is requested, so at most LIMIT rows appear.
        val source: Observable<PagedResult<Profile>> = when {
            room != null && type == LimitType.Banned -> api.getBannedChannelMembers(room.pk, 1, LIMIT)
            room != null -> api.getRestrictedChannelMembers(room.pk, SORT_BY, 1, LIMIT)
            type == LimitType.Banned -> api.getBannedRaftMembers(raftPk, 1, LIMIT)
            else -> api.getRestrictedRaftMembers(raftPk, SORT_BY, 1, LIMIT)
        }
        disposables.add(source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                override fun onNext(result: PagedResult<Profile>) {
                    // The list is replaced rather than appended, so a repeated load does not
                    // duplicate rows.
                    members.clear()
                    members.addAll(result.result)
                    show()
                }
            }))
    }

    private fun show() {
        // Rows show fullName, falling back to name; the adapter is rebuilt on every change.
        list?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, members.map { it.fullName ?: it.name })
        emptyView?.visibility = if (members.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun confirmLift(member: Profile) {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(if (type == LimitType.Banned) R.string.lift_ban_question else R.string.lift_restriction_question, member.fullName ?: member.name))
            .setPositiveButton(R.string.yes) { _, _ -> lift(member) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun lift(member: Profile) {
        val api = RaftrApiService.getInstance()
        val room = room
        // Same room-first choice as load, so a lift targets the same list that is shown; raft
        // endpoints take the pk as a string.
        val source: Observable<ResponseBody> = when {
            room != null && type == LimitType.Banned -> api.unBanFromChannel(room.pk, member.pk)
            room != null -> api.unRestrictFromChannel(room.pk, member.pk)
            type == LimitType.Banned -> api.unBanFromRaft(raftPk.toString(), member.pk)
            else -> api.unRestrictFromRaft(raftPk.toString(), member.pk)
        }
        disposables.add(source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    // The member is removed only here, after the server answered, and by pk, so
                    // every entry with that pk goes.
                    members.removeAll { it.pk == member.pk }
                    show()
                }
            }))
    }

    companion object {
        /**
         * Page size of the single fetch; members past the first 100 are not listed.
         */
        private const val LIMIT = 100
        private const val SORT_BY = "ALPHABETICAL"
    }
}
