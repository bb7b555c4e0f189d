/*
 * Builds a plain file list in code inside a LinearLayout root: a title, an empty message and a
 * ListView of attachment names. showFiles appends a page to both files and the adapter in the same
 * order, so a tapped position indexes files. onLoadMore is the hook the owner sets to fetch the
 * next page.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView

/** The files of a channel or DM, by name; tapping one opens it. Scrolling to the end asks for more. */
class ChannelFilesView(fragment: BaseFragment, rootView: View) : BaseFragmentView(fragment, rootView) {

    private val files = mutableListOf<Attachment>()
    private val title = TextView(activity).apply { textSize = 20f }
    private val emptyView = TextView(activity).apply {
        setText(R.string.no_files_yet)
        visibility = View.GONE
    }
    private val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, mutableListOf())
    var onLoadMore: (() -> Unit)? = null

    init {
        val list = ListView(activity).apply {
            adapter = this@ChannelFilesView.adapter
            // A tap hands the file's URL to whatever activity handles ACTION_VIEW for it.
            setOnItemClickListener { _, _, position, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(files[position].url)))
            }
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
                override fun onScroll(view: AbsListView?, first: Int, visible: Int, total: Int) {
                    // Fires when the last row is in view: with 20 rows, first 15 and 5 visible
                    // gives 20 ≥ 20. Scroll callbacks keep coming while the end stays in view, so
                    // onLoadMore can be invoked more than once before a page arrives. The total >
                    // 0 test keeps an empty list from asking.
                    if (total > 0 && first + visible >= total) onLoadMore?.invoke()
                }
            })
        }
        (rootView as LinearLayout).apply {
            addView(title)
            addView(emptyView)
            // Height 0 with weight 1 gives the list all the space left under the title and the
            // empty message.
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    fun initView(name: String?) {
        title.text = activity.getString(R.string.files_of, name.orEmpty())
    }

    fun showFiles(newFiles: List<Attachment>) {
        files.addAll(newFiles)
        adapter.addAll(newFiles.map { it.name })
        // The empty message depends on the total loaded so far, so it shows only while no page has
        // brought a file.
        emptyView.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Both lists are emptied together, so positions still match after the next showFiles.
     */
    fun clear() {
        files.clear()
        adapter.clear()
    }
}
