/*
 * Shows a bottom sheet listing the user's rafts from every page of getMyRafts, filtered to those
 * this post can be cross-posted to. The rafts passed in are shown as already checked. Check state
 * lives in checkedPks, which is seeded in onCreate from the arguments and toggled by item clicks.
 * show rebuilds the adapter after each page and reapplies the checks. Done hands the listed rafts
 * whose pk is checked to the callback set through setCallbackRaftsSelected, then dismisses the
 * sheet.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks the other rafts a post is cross-posted to: the user's rafts besides the primary one that
 * take cross posts from the user (Raft.ALLOWED: anyone; another status: admins only; null: nobody).
 * Done hands the checked rafts to the callback.
 */
class CrossPostRaftsBottomSheetFragment : BottomSheetDialogFragment() {

    private val disposables = CompositeDisposable()
    private val rafts = mutableListOf<Raft>()
    /**
     * Keyed by pk so checks survive each adapter rebuild as pages arrive. A pk that is checked but
     * not in rafts is left out when Done is pressed.
     */
    private val checkedPks = mutableSetOf<Int>()
    private var list: ListView? = null
    /**
     * Set by the host after newInstance. When null, Done only dismisses the sheet.
     */
    private var callbackRaftsSelected: ((List<Raft>) -> Unit)? = null

    fun setCallbackRaftsSelected(callback: (List<Raft>) -> Unit) {
        callbackRaftsSelected = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast to ArrayList<Raft> cannot be checked at runtime, hence the suppression.
        // Preselected rafts without a pk are skipped.
        @Suppress("UNCHECKED_CAST")
        (arguments?.getSerializable(SELECTED) as? ArrayList<Raft>)?.forEach { raft -> raft.pk?.let { checkedPks.add(it) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Converts 16dp to pixels; for example, a density of 2.0 gives 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                setText(R.string.cross_posting_content)
                textSize = 18f
            })
            list = ListView(context).apply {
                choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
                setOnItemClickListener { _, _, position, _ ->
                    val pk = rafts[position].pk ?: return@setOnItemClickListener
                    if (!checkedPks.remove(pk)) checkedPks.add(pk)
                }
            }
            // A height of 0 with weight 1 makes the list fill the space left between the title and
            // the button.
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(Button(context).apply {
                setText(R.string.done)
                setOnClickListener {
                    // The rafts are handed over in list order, that is, in server order after
                    // filtering.
                    callbackRaftsSelected?.invoke(rafts.filter { it.pk in checkedPks })
                    dismiss()
                }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the chain at page 1; loadPage requests each following page itself.
        loadPage(1)
    }

    override fun onDestroyView() {
        disposables.clear()
        list = null
        super.onDestroyView()
    }

    /**
     * Loads pages one after another: each page is appended and shown, and the next page is
     * requested while links.next is non-null. Three server pages therefore mean three requests in
     * sequence.
     */
    private fun loadPage(page: Int) {
        val primary = arguments?.getSerializableCompat(PRIMARY_RAFT, Raft::class.java)
        // The rafts listed are the signed-in user's; the alias token in the arguments is kept for
        // the composer and not sent with this request.
        disposables.add(RaftrApiService.getInstance().getMyRafts(page)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Raft>>() {
                override fun onNext(result: PagedResult<Raft>) {
                    // Excludes the primary raft by pk, frozen rafts, and rafts that do not accept
                    // cross posts. When there is no primary raft, the pk comparison is against
                    // null, which drops rafts that have no pk.
                    rafts.addAll(result.result.filter { it.pk != primary?.pk && !it.isFrozen && acceptsCrossPosts(it) })
                    show()
                    if (result.links.next != null) loadPage(page + 1)
                }
            }))
    }

    /**
     * Example: a status of Raft.ALLOWED gives true; any other non-null status gives true only if
     * the user is an admin; null gives false.
     */
    private fun acceptsCrossPosts(raft: Raft): Boolean {
        val status = raft.crossPostsAllowedStatus ?: return false
        return status == Raft.ALLOWED || raft.userIsAdmin()
    }

    private fun show() {
        val list = list ?: return
        // The whole adapter is replaced each time a page arrives, so the checks are reapplied
        // right after.
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, rafts.map { it.name })
        rafts.forEachIndexed { index, raft -> list.setItemChecked(index, raft.pk in checkedPks) }
    }

    companion object {
        private const val SELECTED = "selected_rafts"
        private const val TOKEN = "token"
        private const val PRIMARY_RAFT = "primary_raft"

        /**
         * selectedRafts is copied into an ArrayList so it can be stored with putSerializable.
         * aliasToken is stored under TOKEN.
         */
        @JvmStatic
        fun newInstance(selectedRafts: List<Raft>, aliasToken: String?, primaryRaft: Raft): CrossPostRaftsBottomSheetFragment =
            CrossPostRaftsBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(SELECTED, ArrayList(selectedRafts))
                    putString(TOKEN, aliasToken)
                    putSerializable(PRIMARY_RAFT, primaryRaft)
                }
            }
    }
}
