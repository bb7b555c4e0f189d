/*
 * Supplies pages for the full-screen media pager from a mixed list of server images
 * (ImageResponse) and local Uris. It assigns one of four view types from the element class and
 * from whether getMediaType returns "image/gif" for its Uri. onCreateViewHolder folds these into
 * an image holder or a GIF holder, and onBindViewHolder checks the view type again to choose
 * between parsing an ImageResponse url and casting the element to Uri. The list changes only
 * through addImages, clear and removeMediaAtPosition, and each of these notifies the RecyclerView.
 */
package com.dorralia.raftr.composer.media

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.adapters.getMediaType
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.databinding.ItemGifViewPagerBinding
import com.dorralia.raftr.databinding.ItemImageViewPagerBinding

class PostAddedImagesViewPagerAdapter(val context: Context): RecyclerView.Adapter<PostAddedImagesViewPagerAdapter.BaseViewHolder<*>>() {

    /**
     * Elements of any class other than Uri or ImageResponse are classed as TYPE_IMAGE by
     * getItemViewType.
     */
    private val list = arrayListOf<Any>()

    companion object {
        private const val TYPE_IMAGE = 0
        private const val TYPE_GIF = 1
        private const val TYPE_LOCAL_IMAGE = 2
        private const val TYPE_LOCAL_GIF = 3
    }

    /**
     * The generic base lets onCreateViewHolder return either holder kind under one type.
     */
    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_IMAGE, TYPE_LOCAL_IMAGE -> {
                val binding = ItemImageViewPagerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                ImageViewPagerViewHolder(binding)
            }
            TYPE_GIF, TYPE_LOCAL_GIF -> {
                val binding = ItemGifViewPagerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                GifViewPagerViewHolder(binding)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        when (holder) {
            is ImageViewPagerViewHolder -> {
                // For example, a non-GIF ImageResponse gives TYPE_IMAGE, so its url is parsed into
                // a Uri, while a non-GIF local Uri gives TYPE_LOCAL_IMAGE and is bound as it is.
                if (getItemViewType(position) == TYPE_IMAGE) {
                    val uri = Uri.parse((list[position] as ImageResponse).url)
                    holder.bind(uri)
                } else {
                    holder.bind(list[position] as Uri)
                }
            }
            is GifViewPagerViewHolder -> {
                if (getItemViewType(position) == TYPE_GIF) {
                    val uri = Uri.parse((list[position] as ImageResponse).url)
                    holder.bind(uri)
                } else {
                    holder.bind(list[position] as Uri)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * getMediaType runs on every call, and onBindViewHolder calls this again, so one bind can
     * query the media type twice.
     */
    override fun getItemViewType(position: Int): Int {
        return when (list[position]) {
            is Uri -> {
                if (getMediaType(context, list[position] as Uri) == "image/gif") {
                    TYPE_LOCAL_GIF
                } else {
                    TYPE_LOCAL_IMAGE
                }
            }
            is ImageResponse -> {
                val uri = Uri.parse((list[position] as ImageResponse).url)
                if (getMediaType(context, uri) == "image/gif") {
                    TYPE_GIF
                } else {
                    TYPE_IMAGE
                }
            }
            else -> TYPE_IMAGE
        }
    }

    /**
     * For example, with 3 items, adding 2 notifies an insertion of 2 at position 3; a list that
     * was empty gets a full refresh instead.
     */
    fun addImages(images: List<Any>) {
        val originalLength = list.size
        list.addAll(images)
        if (originalLength == 0) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(originalLength, images.size)
        }
    }

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    /**
     * This returns the backing list itself rather than a copy, so later removals show through it.
     */
    fun getMediaList(): List<Any> {
        return list
    }

    fun getMediaAtPosition(position: Int): Any {
        // Throws IndexOutOfBoundsException when the position is outside the list, for example on
        // an empty list.
        return list[position]
    }

    fun removeMediaAtPosition(position: Int) {
        // notifyItemRemoved lets the pager shift later pages down by one; an out-of-range position
        // makes removeAt throw before any notification.
        list.removeAt(position)
        notifyItemRemoved(position)
    }
}
