/*
 * Adapts a list of media URL strings for a ViewPager2, choosing one of two holder types per page.
 * getItemViewType parses each URL and asks getMediaType for its MIME type; "image/gif" selects the
 * GIF holder and anything else the still-image holder, which onCreateViewHolder inflates from the
 * matching binding. The list grows through addImages, empties through clear, and getItemUrl reads
 * a URL back by position.
 */
package com.dorralia.raftr.fullscreenmedia

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.adapters.getMediaType
import com.dorralia.raftr.databinding.ItemGifViewPagerBinding
import com.dorralia.raftr.databinding.ItemImageViewPagerBinding

class ImagesViewPagerAdapter(val context: Context): RecyclerView.Adapter<ImagesViewPagerAdapter.BaseViewHolder<*>>() {
  companion object {
    private const val TYPE_IMAGE = 0
    private const val TYPE_GIF = 1
  }

  // Image URLs shown by the pager
  var list: ArrayList<String> = ArrayList()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
    return when (viewType) {
      TYPE_IMAGE -> {
        val imageBinding =
          ItemImageViewPagerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        ImageViewPagerViewHolder(imageBinding)
      }
      TYPE_GIF -> {
        val gifBinding =
          ItemGifViewPagerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        GifViewPagerViewHolder(gifBinding)
      }
      else -> throw IllegalArgumentException("Invalid view type")
    }
  }

  override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
    // Dispatching on the concrete holder gives each bind a String, which the star-projected
    // BaseViewHolder<*> cannot accept directly.
    when (holder) {
      is ImageViewPagerViewHolder -> {
        holder.bind(list[position])
      }
      is GifViewPagerViewHolder -> {
        holder.bind(list[position])
      }
    }
  }

  override fun getItemCount(): Int {
    return list.size
  }

  override fun getItemViewType(position: Int): Int {
    val localUri = Uri.parse(list[position])
    // Runs for every type query; e.g. a URL resolving to "image/gif" returns 1, while "image/png"
    // or any other result returns 0.
    val mimeType = getMediaType(context, localUri)
    return when (mimeType) {
      "image/gif" -> {
        TYPE_GIF // GIF type
      }
      else -> {
        TYPE_IMAGE // Image type
      }
    }
  }

  // Method to add images to the list and notify the adapter of the change
  fun addImages(images: List<String>) {
    val oldSize = list.size
    list.addAll(images)
    // An empty list gets a full refresh; otherwise only the new range is announced, e.g. 3
    // existing plus 2 added gives notifyItemRangeInserted(3, 2).
    if (oldSize == 0) {
      notifyDataSetChanged()
    } else {
      notifyItemRangeInserted(oldSize, images.size)
    }
  }

  fun clear() {
    list.clear()
    notifyDataSetChanged()
  }

  /**
   * A position outside the list throws IndexOutOfBoundsException.
   */
  fun getItemUrl(position: Int): String {
    return list[position]
  }

  /**
   * T is the type passed to bind; onBindViewHolder passes each holder a String URL.
   */
  abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: T)
  }
}
