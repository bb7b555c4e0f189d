/*
 * Drives the bookmarks screen of a fragment by turning presenter calls into changes on bound views
 * or into activity launches. initView runs once to set up the toolbar, the recycler's layout
 * manager and a scroll listener that posts LoadMoreBookmarks on the bus at the bottom of the list.
 * showBookmarks then receives each page: the first non-empty page creates the adapter and later
 * pages are appended. The count TextView is the only store of the running total, so showBookmarks
 * and removeBookmark parse it back as an integer. Post clicks and interest changes leave through
 * the constructor callbacks, while bookmark deletion leaves through a RemoveBookmark bus event.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.FullScreenVideoActivity
import com.dorralia.raftr.activities.LocationMapActivity
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.activities.ProfileActivity
import com.dorralia.raftr.adapters.BookmarksAdapter
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.events.bookmarks.LoadMoreBookmarks
import com.dorralia.raftr.events.bookmarks.RemoveBookmark
import com.dorralia.raftr.fullscreenmedia.FullScreenImagesActivity
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * callbackPostClicked is handed to the adapter for post clicks; callbackEventInterested is invoked
 * only from the marked-as-interested branch of updateInterestedView.
 */
class BookmarksView(fragment: BaseFragment, rootView: View,
                    val callbackEventInterested: (post: Post) -> Unit,
                    val callbackPostClicked: (post: Post) -> Unit)
    : BaseFragmentView(fragment, rootView) {

    @BindView(R.id.bookmarks_toolbar)
    lateinit var toolbar: Toolbar
    /**
     * Holds the displayed bookmark total as plain digits, because later updates read it back with
     * toInt; any other text would make them throw NumberFormatException.
     */
    @BindView(R.id.bookmarks_count)
    lateinit var count: TextView
    @BindView(R.id.bookmarks_room_image)
    lateinit var roomImage: PorterShapeImageView
    @BindView(R.id.bookmarks_scroll)
    lateinit var scrollView: NestedScrollView
    @BindView(R.id.bookmarks_empty_container)
    lateinit var emptyContainer: LinearLayout
    @BindView(R.id.bookmarks_recycler)
    lateinit var bookmarksRecycler: RecyclerView

    /**
     * Stays null until the first non-empty page arrives, so its null state is what separates the
     * first page from later ones; removeBookmark and refreshPoll dereference it with !! and need
     * it set.
     */
    private var adapter : BookmarksAdapter? = null
    private lateinit var ownProfile : Profile

    /**
     * Must run before showBookmarks; roomImageUrl must be non-null, or the !! before
     * loadUsingSharp throws.
     */
    fun initView(roomImageUrl: String?) {
        activity.setSupportActionBar(toolbar)
        // The !! calls depend on setSupportActionBar having just installed the toolbar as the
        // action bar.
        activity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val upArrow = activity.resources.getDrawable(R.drawable.ic_nav_back)
        // SRC_ATOP recolours the back arrow's opaque pixels to dark grey and keeps its shape.
        upArrow.setColorFilter(ContextCompat.getColor(activity, R.color.dark_grey), PorterDuff.Mode.SRC_ATOP)
        activity.supportActionBar!!.setHomeAsUpIndicator(upArrow)

        scrollView.setOnScrollChangeListener { sView: NestedScrollView, _: Int, scrollPosition: Int, _: Int, _: Int ->
            // If user is scrolling down and reaches the bottom of the list, load more bookmarks in it
            if (scrollPosition == - (sView.measuredHeight - sView.getChildAt(0).measuredHeight)) {
                BusProvider.getInstance().post(LoadMoreBookmarks())
            }
        }

        loadUsingSharp(roomImageUrl!!, roomImage, R.dimen.sharp_square_thumbnail_size, activity)

        val layoutManager = LinearLayoutManager(activity)
        bookmarksRecycler.layoutManager = layoutManager
    }

    /**
     * Example: a first page of 10 sets the count to "10" and creates the adapter; a later page of
     * 5 turns "10" into "15" and appends the five items.
     */
    fun showBookmarks(ownProfile: Profile, bookmarks: List<MessageDetail>) {
        this.ownProfile = ownProfile
        if (bookmarks.isNotEmpty()) {
            scrollView.visibility = View.VISIBLE

            if (adapter == null) {
                // First request, set up the adapter
                count.text = bookmarks.size.toString()
                setUpBookmarksAdapter(ownProfile, bookmarks.toMutableList())
            } else {
                // Update count with newly loaded bookmarks
                count.text = (count.text.toString().toInt() + bookmarks.size).toString()
                // Add more bookmarks to adapter
                adapter!!.add(bookmarks)
            }
        } else if (adapter == null) {
            // Only an empty first page makes the empty container visible; empty later pages change nothing.
            // The scroll view's visibility is left as it is.
            emptyContainer.visibility = View.VISIBLE
        }
    }

    /**
     * The list is copied again, so the adapter never shares the list passed into showBookmarks.
     */
    private fun setUpBookmarksAdapter(ownProfile: Profile, bookmarks: MutableList<MessageDetail>) {
        adapter = BookmarksAdapter(activity, ownProfile, bookmarks.toMutableList(),
                // Forward the clicked post to the callback
                { post: Post ->
                    callbackPostClicked.invoke(post)
                })
        bookmarksRecycler.adapter = adapter
    }

    fun startProfileActivity(profile: Profile?) {
        val intent = Intent(activity, ProfileActivity::class.java)
        // The cast selects the Serializable overload of putExtra; a null profile is stored as a
        // null extra.
        intent.putExtra("profile", profile as java.io.Serializable?)
        activity.startActivity(intent)
    }

    @SuppressLint("InflateParams")
    fun showOptionsBottomSheet(position: Int, id : String?, name: String?, date: String?) {
        val dialog = BottomSheetDialog(activity)
        val sheetView = activity.layoutInflater.inflate(R.layout.bookmarks_options_bottom_sheet, null)
        val title = sheetView.findViewById<TextView>(R.id.bookmarks_options_bottom_title)
        val deleteOption = sheetView.findViewById<TextView>(R.id.bookmarks_options_bottom_delete)
        title.text = activity.getString(R.string.full_screen_image_title, name, date)
        deleteOption.setOnClickListener {
            BusProvider.getInstance().post(RemoveBookmark(id, position))
            dialog.dismiss()
        }
        dialog.setContentView(sheetView)
        dialog.show()
    }

    /**
     * Reads the current number from the text before its first space and adjusts it by one,
     * depending on post.interest.isMyInterest; only the interested branch notifies
     * callbackEventInterested.
     */
    fun updateInterestedView(view: View, post: Post, profile: Profile) {

        // Update event bookmark view
        val bookmarkIcon = view.findViewById<ImageView>(R.id.post_event_interested_icon)
        val bookmarkText = view.findViewById<TextView>(R.id.post_event_interested_text)
        // Not interested: "3 interested" yields 2 and is redrawn through interested_count with 2.
        if (!post.interest.isMyInterest) {
            // Update icon
            bookmarkIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_interested))
            // Change interested text color
            bookmarkText.setTextColor(ContextCompat.getColor(activity, R.color.dark_grey))
            // Get number of interested people, minus one
            val interestedCount = bookmarkText.text.toString()
                    .substring(0, bookmarkText.text.toString().indexOf(" "))
                    .toInt() - 1
            // When the count drops to 0, for example from "1 interested", the plain interested
            // label is shown and the text stops being clickable.
            if (interestedCount <= 0) {
                bookmarkText.text = activity.getString(R.string.interested)
                bookmarkText.isClickable = false
            } else {
                bookmarkText.text = activity.getString(R.string.interested_count, interestedCount)
            }
        } else {
            // Update icon
            bookmarkIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_interested_solid))
            // Change interested text color
            bookmarkText.setTextColor(ContextCompat.getColor(activity, R.color.interested_orange))
            // Update number of interested
            if (bookmarkText.text == activity.getString(R.string.interested)) {
                // The plain label means nobody was interested yet, so marking interest makes the
                // count exactly 1.
                bookmarkText.text = activity.getString(R.string.interested_count, 1)
            } else {
                val text = bookmarkText.text.toString()
                // Only text containing a digit is parsed; other text keeps the new icon and colour
                // but its number is left unchanged.
                if (text.matches(".*\\d+.*".toRegex())) {
                    val interestedCount: Int = text
                            .substring(0, text.indexOf(" ")).toInt()
                    bookmarkText.text = activity.getString(R.string.interested_count, interestedCount + 1)
                }
            }

            // Notify the interested callback
            callbackEventInterested.invoke(post)
        }
    }

    /**
     * Reduces the displayed total by one, as in "15" to "14", and removes that adapter item; the
     * adapter must already exist.
     */
    fun removeBookmark(position: Int) {
        count.text = (count.text.toString().toInt() - 1).toString()
        adapter!!.remove(position)
    }

    /**
     * Passes the poll, which may be null, straight to the adapter; needs the adapter to exist.
     */
    fun refreshPoll(poll: Poll?) {
        adapter!!.refreshPoll(poll)
    }

    /**
     * When images is present, every image url is sent and url is ignored; an empty list sends an
     * empty list. Only when images is null is the single url sent.
     */
    fun showFullScreenImage(name: String?, date: String?, url: String, images: List<ImageResponse>?) {
        val intent = Intent(activity, FullScreenImagesActivity::class.java)
        val imagesList = arrayListOf<String?>()
        if (images != null) {
            for (image in images) {
                imagesList.add(image.url)
            }
        } else {
            imagesList.add(url)
        }
        intent.putExtra("images_list", imagesList)
        intent.putExtra("user_name", name)
        intent.putExtra("creation_date", date)
        activity.startActivity(intent)
    }

    /**
     * Only the video travels to FullScreenVideoActivity, under the "video" key.
     */
    fun showFullScreenVideo(name: String?, date: String?, video: VideoResponse) {
        val intent = Intent(activity, FullScreenVideoActivity::class.java)
        intent.putExtra("video", video)
        activity.startActivity(intent)
    }

    /**
     * Coordinates and the place name travel as the "longitude", "latitude" and "location_name"
     * extras read by LocationMapActivity.
     */
    fun startLocationActivity(longitude: Double, latitude: Double, name: String?) {
        val intent = Intent(activity, LocationMapActivity::class.java)
        intent.putExtra("longitude", longitude)
        intent.putExtra("latitude", latitude)
        intent.putExtra("location_name", name)
        activity.startActivity(intent)
    }
}
