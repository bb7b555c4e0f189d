/*
 * Drives two ways an image reaches the cropper: a photo picked through the device's document
 * picker for a new raft's icon, and a stock photo found through the in-app search for a new
 * channel. PhotoLibrary is a ContentProvider registered under the authority of the content URI
 * that the first test hands back as the picker's result. It answers a display-name query and opens
 * a freshly written JPEG. Because Robolectric records started activities instead of running them,
 * the first test catches the cropper's start intent, runs CropPhotoActivity by hand and feeds its
 * result back to the main screen.
 */
package com.dorralia.raftr.help

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.SelfSetMatrix
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.CropPhotoActivity
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.rafts.openRaft
import com.dorralia.raftr.rafts.settle
import com.dorralia.raftr.rafts.shows
import com.dorralia.raftr.rafts.shownDialog
import com.dorralia.raftr.rafts.startApp
import com.dorralia.raftr.rafts.tap
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.uploadTheCrop
import com.dorralia.raftr.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The device's photo library as the document picker hands its files to the app: one photo. */
class PhotoLibrary : ContentProvider() {
    /**
     * Recomputed on each read; context is non-null only once the provider is attached, which
     * setupContentProvider does before any call.
     */
    private val photo get() = File(context!!.cacheDir, "library-walk.jpg")

    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * Ignores every argument and returns one row holding only the display name; the test later
     * expects the app's copy of the photo to end with this name.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("walk.jpg")) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Each open writes a new blank 64×64 bitmap as a JPEG at quality 90, so the file exists
        // whatever happened before; the requested mode is ignored, and the descriptor is always
        // read-only.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * The library cannot be written to: insert returns no URI, and delete and update report zero
     * rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MediaPickingTest {

    @get:Rule
    val server = TestBackend()

    // Job 201
    @Test
    @Config(shadows = [SelfSetMatrix::class])
    fun aNewRaftsIconComesFromThePhotoLibraryThroughTheCropper() {
        // Registers the provider before the app starts, so the content URI returned as the picker
        // result below resolves to it.
        Robolectric.setupContentProvider(PhotoLibrary::class.java, "library.example")
        // Granting the gallery permissions up front keeps a permission prompt out of the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permissions.galleryPermissions)
        val main = server.startApp("ada@northfield.example", "ada-pass-1") { putExtra("home_navigation", 2) }
        main.tap("Raft")
        main.findViewById<EditText>(R.id.raft_name).setText("Darkroom")
        main.findViewById<EditText>(R.id.tagline_name).setText("Film photos.")
        main.findViewById<android.view.View>(R.id.topic_container).performClick()
        main.tap("♟️ Games")
        main.tap("Done")
        // Waits until no dialog showing the "Engineering" topic is open, meaning the topic picker
        // has closed, before the icon step starts.
        waitFor { shownDialog("Engineering") == null }
        main.tap("Add icon")
        main.tap(main.getString(R.string.upload_a_photo))

        // Robolectric only records the picker launch; the result is then delivered by hand with a
        // content URI that the provider serves.
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://library.example/photos/7")))
        // The cropper gets the library's photo, copied into the app's own files; its Upload hands the crop back.
        var crop: Intent? = null
        // nextStartedActivityForResult removes each intent it returns, so polling skips any
        // launches without a media_uri extra until the cropper's launch appears; the longer budget
        // of 30 leaves time for the photo to be copied first.
        waitFor(30) { shadowOf(main).nextStartedActivityForResult?.intent?.takeIf { it.hasExtra("media_uri") }?.also { crop = it } != null }
        val copy = crop!!.getParcelableExtra<Uri>("media_uri")!!
        assertTrue(copy.path!!.endsWith("walk.jpg"))
        // The cropper is built from the captured intent, and its result code and intent are handed
        // back to the main screen as if it had returned.
        val cropper = Robolectric.buildActivity(CropPhotoActivity::class.java, crop).setup().get()
        uploadTheCrop(cropper)
        shadowOf(main).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        settle()

        // Finishes the raft wizard; the new raft must be listed, and its stored image URL must end
        // in .jpg, which shows the cropped photo was uploaded.
        main.tap("Next")
        main.tap("Hana Mentor")
        main.tap("Next")
        main.tap("OK")
        main.shows("Darkroom")
        // first throws if no stored raft has this name.
        val raft = server.backend.store().all("rafts").map { it.asJsonObject }.first { it["name"].asString == "Darkroom" }
        assertTrue(raft["image"].asJsonObject["url"].asString.endsWith(".jpg"))
    }

    // Job 200
    @Test
    fun aStockPhotoFromTheSearchGoesToTheNewChannelsCropper() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permissions.galleryPermissions)
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 12001)
        main.tap(main.getString(R.string.channels))
        main.tap(main.getString(R.string.label_create_channel))
        // The create-channel screen must finish loading before its image placeholder can be
        // tapped.
        waitFor { main.findViewById<View>(R.id.placeholder_layout)?.isShown == true }
        main.findViewById<View>(R.id.placeholder_layout).performClick()
        main.tap(main.getString(R.string.search_free_photos))
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.photos_list) != null }
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val photos = sheet.findViewById<RecyclerView>(R.id.photos_list)
        // Before any search the sheet lists three photos; a search for "forest", sent through the
        // keyboard's search action, narrows the list to one.
        waitFor { photos.adapter?.itemCount == 3 }
        sheet.findViewById<EditText>(R.id.search_input).apply { setText("forest") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { photos.adapter?.itemCount == 1 }
        assertEquals(1, photos.adapter?.itemCount)
        // Tapping the single result must open the cropper with the remote photo's address itself
        // as media_uri, unlike the library photo, which was copied into the app's files first.
        photos.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image).performClick()
        var crop: Intent? = null
        waitFor { shadowOf(main).nextStartedActivityForResult?.intent?.takeIf { it.hasExtra("media_uri") }?.also { crop = it } != null }
        assertEquals("https://photos.example/11003.jpg", crop!!.getParcelableExtra<Uri>("media_uri").toString())
        // The sheet is opened again, with text typed into it, to check that a rotation closes it.
        main.findViewById<View>(R.id.placeholder_layout).performClick()
        main.tap(main.getString(R.string.search_free_photos))
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.search_input) != null }
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.search_input).setText("forest")
        assertTrue(rotateClosesTheSheet(main, "forest"))
    }
}
