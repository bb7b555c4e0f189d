/*
 * A sheet for picking a stock photo. It connects a grid to the photo view model, loads the next
 * page when the grid is scrolled to the bottom, and starts a new search from the keyboard's search
 * action. The view model posts each page with a flag saying whether it replaces the list, and the
 * adapter replaces or appends to match. A tap hands the photo's URL to the callback and closes the
 * sheet.
 */
package com.dorralia.raftr.pexels

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentPexelsBottomSheetBinding
import org.koin.androidx.viewmodel.ext.android.viewModel

/** Picks a stock photo: curated photos first, a search on demand; the photo's URL goes to [imageSelected]. */
class PexelsBottomSheetFragment(private val imageSelected: ((Uri) -> Unit)? = null) : BaseBottomSheetDialogFragment() {

    private val viewModel: PexelsViewModel by viewModel()
    private lateinit var binding: FragmentPexelsBottomSheetBinding
    /**
     * The large size is preferred, with original as the fallback. A photo with neither URL is
     * ignored, and the sheet stays open.
     */
    private val adapter = PexelsAdapter { photo ->
        val url = photo.src["large"] ?: photo.src["original"]
        if (url != null) {
            imageSelected?.invoke(Uri.parse(url))
            dismiss()
        }
    }

    override fun getViewModel(): BaseViewModel = viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPexelsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no callback, so it closes at once.
        if (imageSelected == null) {
            dismiss()
            return
        }
        binding.photosList.adapter = adapter
        binding.photosList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls that reach the bottom count. Repeated calls while a page
                // is loading are dropped by the view model's own guard.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) viewModel.loadNextPage()
            }
        })
        binding.searchInput.setOnEditorActionListener { input, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) viewModel.search(input.text.toString())
            // Only the search action is consumed, so other editor actions keep their default
            // handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        // The pair is split into the page and a flag saying whether the page replaces the list.
        viewModel.photos.observe(viewLifecycleOwner) { (photos, newList) -> adapter.updateList(photos, newList) }
        // A null query loads curated photos from page one, and this happens every time the view is
        // created.
        viewModel.search(null)
    }
}
