/*
 * Holds the ordered URIs of attached media and chooses a row type for each by inspecting its path.
 * Each add, remove or clear goes through callBackForImagesQuantity, which reports the size to the
 * widget and rebinds every row. Edit clicks are turned into (uri, index) pairs by looking up the
 * URI's index at click time.
 */
package com.dorralia.raftr.commentsList.ui.widget

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemCommentMediaBinding

class AddCommentWidgetAdapter(
    private val callbackRemoveImage: (Uri) -> Unit,
    val callbackQtyImages: (Int) -> Unit,
    val callbackEditUriImage: (Uri, Int) -> Unit,
    val callbackEditUrlImage: (Uri, Int) -> Unit
) : RecyclerView.Adapter<AddCommentWidgetAdapter.BaseViewHolder<*>>() {

    private var list = ArrayList<Uri>()

    fun getAttachedImagesCounter(): Int = itemCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_ADD_IMAGE_FROM_URL -> {
                AddCommentWidgetUrlViewHolder(
                    parent,
                    callbackRemoveImage,
                    {
                        // indexOf runs at click time, so it gives the current position. With
                        // duplicate URIs it returns the first match.
                        callbackEditUrlImage(it, list.indexOf(it))
                    },
                    ItemCommentMediaBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            }
            TYPE_ADD_IMAGE_FROM_FILE -> {
                AddCommentWidgetFileViewHolder(
                    parent,
                    callbackRemoveImage,
                    { callbackEditUriImage(it, list.indexOf(it)) },
                    ItemCommentMediaBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            }
            else -> throw IllegalArgumentException("Invalid view type")

        }

    }

    /**
     * Any other holder type is left unbound.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        when (holder) {
            is AddCommentWidgetUrlViewHolder -> {
                holder.bind(list[position])
            }
            is AddCommentWidgetFileViewHolder -> {
                holder.bind(list[position])
            }
        }
    }

    override fun getItemCount() = list.size

    /**
     * Any path containing "storage" counts as a file. For example, "/storage/emulated/0/a.jpg"
     * gives 1 and "/images/a.jpg" gives 0.
     */
    override fun getItemViewType(position: Int): Int {
        val path = list[position].path
        return if (path!!.contains("storage")) TYPE_ADD_IMAGE_FROM_FILE else TYPE_ADD_IMAGE_FROM_URL
    }

    /**
     * With clearList true the items replace the list; otherwise they are appended.
     */
    fun updateList(items: List<Uri>, clearList: Boolean = false) {
        if (clearList) list.clear()
        list.addAll(items)
        callBackForImagesQuantity()
    }

    fun addMediaToList(uri: Uri) {
        list.add(uri)
        callBackForImagesQuantity()
    }

    /**
     * Removes the first equal URI. If there is none, nothing is removed but the count is still
     * reported.
     */
    fun removeMediaFromMessage(uri: Uri) {
        list.remove(uri)
        callBackForImagesQuantity()
    }

    fun clearList() {
        list.clear()
        callBackForImagesQuantity()
    }

    /**
     * Reports the size first, then rebinds all rows.
     */
    private fun callBackForImagesQuantity() {
        callbackQtyImages(list.size)
        notifyDataSetChanged()
    }

    fun getImagesList(): List<Uri> {
        return this.list
    }

    /**
     * Swaps the URI at position and rebinds only that row. The count is unchanged, so the quantity
     * callback is not fired. An out-of-range position is a no-op.
     */
    fun updateCroppedImage(position: Int, uri: Uri) {
        list.forEachIndexed { index, element ->
            if (index == position) {
                list.removeAt(index)
                list.add(index, uri)
                notifyItemChanged(index)
                return
            }
        }

    }


    /**
     * Generic over the item type so each holder binds its own kind of value.
     */
    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    companion object {
        /**
         * Values returned by getItemViewType and matched in onCreateViewHolder.
         */
        private const val TYPE_ADD_IMAGE_FROM_URL = 0
        private const val TYPE_ADD_IMAGE_FROM_FILE = 1
    }

}
