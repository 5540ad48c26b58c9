/*
 * Runs the camera screen for capturing one student's photo: when the device has a camera, a
 * CameraView preview is tied to the view lifecycle, and a taken picture is scaled into a bitmap
 * and passed to the view model. The view model's LiveData states then drive navigation to
 * StudentInfoFragment, an error alert, or the toolbar title. `hasSubscribed` is shared by
 * setupCamera and subscribeOnViewModels, so onViewCreated must call them in that order, and
 * onDestroyView clears it so the next view starts again. A picker intent brings in existing
 * images. A MediaStore join finds the newest image for the library button, after
 * READ_EXTERNAL_STORAGE has been granted.
 */
package io.selronix.capture.activities.capture

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.CursorJoiner
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.params.Face
import android.os.Bundle
import android.os.Environment
import android.provider.BaseColumns
import android.provider.MediaStore
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.activities.students.mergedName
import io.selronix.capture.closeQuietly
import io.selronix.capture.common.openAppSystemSettings
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.networking.Status
import io.selronix.capture.showErrorMessage
import io.selronix.capture.startup.Session
import io.selronix.capture.toPx
import io.selronix.capture.uihelpers.alert
import io.selronix.capture.uihelpers.load
import java.io.File
import kotlinx.android.synthetic.main.capture_fragment.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class CaptureFragment : BaseFragment<CameraArgsHolder>(), CameraArgsHolder {
    companion object {
        val CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera"
        val CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME)
        const val PICK_IMAGE = 511
        const val SAVE_IMAGE = 115
        const val GET_THUMBNAIL = 151
        /**
         * Kept in the companion object, so it outlives fragment instances; it is set when a photo
         * is added, cleared when facing changes, and reapplied when the camera is set up.
         */
        var sLastZoom: Float? = null
        /**
         * The id is the hash of the lower-cased path as a decimal string, so paths differing only
         * in case give the same id.
         */
        fun getBucketId(path: String) = path.toLowerCase().hashCode().toString()
    }

    override val layoutId: Int
        get() = R.layout.capture_fragment

    /**
     * True once the camera listener and observers are registered for the current view; reset in
     * onDestroyView.
     */
    var hasSubscribed = false
    var hasAnyCamera = false

    private val session: Session by inject()

    /**
     * The parameters are read lazily, on the first access to viewModel.
     */
    internal val viewModel: StudentInfoViewModel by viewModel { parametersOf(studentId, galleryId) }

    private var job : Job = Job()
    /**
     * Uses the Main dispatcher, so work launched here runs on the UI thread.
     */
    protected val bgScope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)
    private var currentOptions: CameraOptions? = null

    internal fun addPhoto(photo: Bitmap) {
        viewModel.addPhoto(photo, galleryName, syncEnabled)
    }

    /**
     * Returns null when there is no context, no read permission, or either query returns null;
     * otherwise it returns a cursor with at most one row whose columns 0 and 6 are the thumbnail
     * and image paths read by loadLibraryThumbnail.
     */
    private fun buildMediaStoreCursor(): MatrixCursor? {
        val context = this.context ?: return null
        if(context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return null
        // Both queries are sorted by descending image id so the joiner can match them
        var thumbQuery = context.contentResolver?.query(
            MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, "(" + MediaStore.Images.Thumbnails.IMAGE_ID + "*(-1))" ) ?: return null
        var imageQuery = context.contentResolver?.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "(" + MediaStore.Images.Media._ID + "*(-1))" )
        if(imageQuery == null) {
            thumbQuery.closeQuietly()
            return null
        }
        val joiner = CursorJoiner(thumbQuery, arrayOf(MediaStore.Images.Thumbnails.IMAGE_ID), imageQuery, arrayOf(BaseColumns._ID))
        val cols = arrayOf<String>(
            "thumb_path",
            "ID", "title",
            "desc", "datetaken",
            "filename",
            "image_path")
        val results = MatrixCursor(cols)
        // A join exception is logged only, and the possibly empty cursor is still returned after
        // both source cursors are closed.
        try {
            // Only the first joined entry is read
            val iterator = joiner.iterator()
            if (iterator.hasNext()) {
                when(iterator.next()) {
                    // BOTH means the image has a thumbnail row, so the thumbnail's DATA path fills
                    // the first column.
                    CursorJoiner.Result.BOTH -> results.addRow(imageInfoToArray(imageQuery, thumbQuery.getString(thumbQuery.getColumnIndex(MediaStore.Images.ImageColumns.DATA))))
                    CursorJoiner.Result.LEFT -> {
                        results.addRow(imageInfoToArray(imageQuery, null))
                        thumbQuery.moveToPrevious()
                    }
                    CursorJoiner.Result.RIGHT ->
                        results.addRow(imageInfoToArray(imageQuery, null))
                }
            }
        } catch (e: Exception) {
            Log.e("myapp", "JOIN FAILED: $e")
        }
        thumbQuery.closeQuietly()
        imageQuery.closeQuietly()
        return results
    }

    /**
     * Facing is switched only when more than one facing is supported, and the zoom is reset to 0
     * and the saved zoom cleared so the old zoom is not reapplied to the other lens.
     */
    private fun changeFacing() {
        val supportedFacing = currentOptions?.supportedFacing?.toList() ?: emptyList()
        if (supportedFacing.size > 1) {
            when (cameraPreview.facing) {
                Facing.FRONT -> {
                    cameraPreview.setFacing(Facing.BACK)
                }
                else -> {
                    cameraPreview.setFacing(Facing.FRONT)
                }
            }
            cameraPreview.zoom = 0f
            sLastZoom = null
        }
    }

    /**
     * The array order must match the cols list in buildMediaStoreCursor, and the "datetaken"
     * column is filled from DATE_MODIFIED.
     */
    private fun imageInfoToArray(imageQuery: Cursor, thumb: String?): Array<Any?> {
        return arrayOf<Any?>(thumb, imageQuery.getLong(imageQuery.getColumnIndex(BaseColumns._ID)),
            imageQuery.getString(imageQuery.getColumnIndex(MediaStore.Images.Media.TITLE)),
            imageQuery.getString(imageQuery.getColumnIndex(MediaStore.Images.Media.DESCRIPTION)),
            imageQuery.getLong(imageQuery.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)),
            imageQuery.getString(imageQuery.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)),
            imageQuery.getString(imageQuery.getColumnIndex(MediaStore.MediaColumns.DATA)))
    }

    /**
     * Uses the thumbnail file when there is one, and otherwise loads the full image with the extra
     * 46.toPx() argument.
     */
    private fun loadLibraryThumbnail() {
        val results = buildMediaStoreCursor() ?: return
        if (results.count < 1) return
        results.moveToFirst()
        val filePath = results.getString(0)
        if(filePath != null)
            btnLibrary.load(File(filePath), R.drawable.ic_collections_24px)
        else {
            val originalImagePath = results.getString(6)
            btnLibrary.load(File(originalImagePath), R.drawable.ic_collections_24px, 46.toPx())
        }
        results.closeQuietly()
    }

    /**
     * The button stays hidden unless AUTO, ON or TORCH is supported; a current mode with no level,
     * such as TORCH, shows level 1 and sets the flash to OFF.
     */
    private fun refreshFlashButton() {
        toolbarRightButton.visibility = View.GONE
        val supportedFlash = currentOptions?.supportedFlash?.toList() ?: emptyList()
        val flashTypes = supportedFlash.filter {
            when (it) {
                Flash.AUTO, Flash.ON, Flash.TORCH -> true
                else -> false
            }
        }
        if (flashTypes.isNotEmpty()) {
            val level = cameraPreview.flash.toLevel()
            if(level != null)
                toolbarRightButton.drawable?.level = level
            else {
                toolbarRightButton.drawable?.level = 1
                cameraPreview.flash = Flash.OFF
            }
            toolbarRightButton.visibility = View.VISIBLE
        }
    }

    private fun saveZoom() {
        sLastZoom = cameraPreview.zoom
    }

    private fun setupCamera() {
        // Once subscribeOnViewModels has run for this view, later calls return here, and the camera
        // listener is not registered again; a new view (back from the back stack) starts afresh.
        if (hasSubscribed)
            return
        if (hasAnyCamera) {
            cameraPreview.setLifecycleOwner(viewLifecycleOwner)
            if(session.prefs.getBoolean("ForceFrontFacingCamera", false))
                toggleCamera.visibility = View.INVISIBLE
            cameraPreview.addCameraListener(object : CameraListener() {
                override fun onPictureTaken(result: PictureResult) {
                    // The preview is closed before the bitmap is decoded and is reopened only if
                    // decoding returns null.
                    cameraPreview.close()
                    activity?.runOnUiThread {
                        showErrorMessage(R.string.saving_image)
                    }
                    // The bitmap is limited to 800 by 800 and is recycled after addPhoto returns
                    // on the main dispatcher.
                    result.toBitmap(800, 800) {
                        if (it == null) {
                            cameraPreview.open()
                        } else {
                            bgScope.launch {
                                addPhoto(it)
                                it.recycle()
                            }
                        }
                    }
                }
                fun onFacesChanged(faces: Array<out Face>?, bounds: Rect?) {
                    if (captureCircle == null) return
                    // Central region of the frame that a face has to cover
                    val faceBounds = bounds?.run {
                        // Each side moves in by 35% of the size; for bounds of 0,0 to 1000,1000
                        // this gives 350,350 to 650,650, and a face is selected only if its bounds
                        // contain that whole region.
                        Rect(left + width() * 35 / 100, top + height() * 35 / 100, right - width() * 35 / 100, bottom - height() * 35 / 100)
                    }
                    captureCircle.isSelected = faces.orEmpty().any { faceBounds != null && it.bounds.contains(faceBounds) }
                }
                override fun onCameraOpened(options: CameraOptions) {
                    super.onCameraOpened(options)
                    // Stored so that changeFacing and refreshFlashButton can read the supported
                    // facings and flash modes.
                    currentOptions = options
                    showCamera(options)
                }
                override fun onPictureShutter() {
                }
            })
            // Reapplies the zoom saved by the last successful photo, if any.
            sLastZoom?.run { cameraPreview.zoom = this }
        } else {
            setupForNoCamera()
        }
    }

    private fun setupForNoCamera() {
        cameraNotice.visibility = View.VISIBLE
        cameraNotice.setOnClickListener {
            activity?.openAppSystemSettings()
        }
    }

    private fun setupToolbar() {
        setupToolbar(toolbar, R.drawable.ic_action_back)
        toolbarRightButton.setImageResource(R.drawable.ic_flash_leveled)
    }

    /**
     * Runs on every camera open and rebinds the click listeners with the new options; with
     * ForceFrontFacingCamera set, the toggle is hidden and the front camera is chosen when it is
     * supported and not already active.
     */
    private fun showCamera(options: CameraOptions) {
        cameraNotice.visibility = View.GONE
        if(session.prefs.getBoolean("ForceFrontFacingCamera", false))
        {
            val supportedFacing = options.supportedFacing
            toggleCamera.visibility = View.INVISIBLE
            if(supportedFacing.contains(Facing.FRONT) && cameraPreview.facing != Facing.FRONT)
                cameraPreview.setFacing(Facing.FRONT)
        }
        capture.setOnClickListener {
            cameraPreview.takePicture()
        }
        toolbarRightButton.setOnClickListener {
            val oldFlash = cameraPreview.flash
            val supported = options.supportedFlash
            // Example: from OFF with only OFF and TORCH supported, next gives AUTO, then ON, then
            // OFF, so OFF is kept.
            val newFlash = oldFlash.nextSupported(supported)

            cameraPreview.flash = newFlash
            refreshFlashButton()
        }
        toggleCamera.setOnClickListener {
            changeFacing()
            refreshFlashButton()
        }
        refreshFlashButton()
    }

    private fun subscribeOnViewModels() {
        if (hasSubscribed)
            return
        hasSubscribed = true
        // A mark-absent result acts only on LOADED, then either replaces this screen with the
        // student info screen or goes back when shouldPopToInfo is set.
        viewModel.markAbsentState.observe(viewLifecycleOwner, Observer {
            if (it != NetworkState.LOADED)
                return@Observer
            val args = StudentInfoArgs(studentId, galleryId, galleryName, syncEnabled)
            if(!shouldPopToInfo)
                navigateReplace(StudentInfoFragment(), args)
            else
                onNavigationClick()
        })

        viewModel.addPhotoState.observe(viewLifecycleOwner, Observer {
            if (it?.status == Status.SUCCESS) {
                val args = StudentInfoArgs(studentId, galleryId, galleryName, syncEnabled)
                // Saving the zoom before leaving lets the next capture screen reopen at the same
                // zoom.
                saveZoom()
                if(!shouldPopToInfo)
                    navigateReplace(StudentInfoFragment(), args)
                else
                    onNavigationClick()
            } else {
                // Only a FAILED state with a non-null message shows an alert; any other
                // non-success state is ignored.
                val msg = (if (it?.status == Status.FAILED)
                    it?.msg else null) ?: return@Observer
                // The title is left out only when the state is errUnableToAddPhoto itself.
                val title = if (it == viewModel.errUnableToAddPhoto)
                    null
                else
                    context?.getString(R.string.unable_to_save_photos)

                alert(msg, title) {
                    positiveButton(android.R.string.ok) { dialog -> dialog.dismiss() }
                    // The error is cleared while the alert is built, before the user dismisses it.
                    viewModel.clearError()
                }.show()
            }
        })
        viewModel.student.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            toolbarTitle.text = it.mergedName()
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Observers bound to viewLifecycleOwner are removed with the view, so clearing the flag
        // lets the next view register them and the camera listener again.
        hasSubscribed = false
    }

    fun loadFromFile() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val chooser = Intent.createChooser(intent, getString(R.string.select_picture))
        startActivityForResult(chooser, PICK_IMAGE)
    }

    /**
     * Cycles AUTO to ON to OFF and back to AUTO; any other mode, such as TORCH, goes to OFF.
     */
    fun Flash.next(): Flash {
        return when (this) {
            Flash.AUTO -> Flash.ON
            Flash.ON -> Flash.OFF
            Flash.OFF -> Flash.AUTO
            else -> Flash.OFF
        }
    }

    fun Flash.nextSupported(supported: Collection<Flash>): Flash {
        var flash = next()
        while (flash !in supported) {
            flash = flash.next()
        }
        return flash
    }

    /**
     * Gives the level for the flash drawable: 1 for OFF, 2 for AUTO, 3 for ON, and null for any
     * other mode.
     */
    fun Flash.toLevel(): Int? {
        return when (this) {
            Flash.AUTO -> 2
            Flash.ON -> 3
            Flash.OFF -> 1
            else -> null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // Only a successful PICK_IMAGE result carrying a URI is added, as an existing photo for
        // the current gallery.
        if (requestCode == PICK_IMAGE && data != null && data.data != null) {
            viewModel.addExistingPhoto(data.data!!, galleryName, syncEnabled)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            GET_THUMBNAIL -> {
                // The thumbnail loads only when the first grant result is granted; on denial the
                // library button keeps its current image.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadLibraryThumbnail()
            }
        }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        // Must be set before setupCamera, which chooses between the camera and the no-camera
        // notice based on it.
        hasAnyCamera = requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        setupToolbar()
        setupCamera()
        markAbsent.setOnClickListener {
            alert("You can see a filtered list of everyone you marked absent in your Studio Panel.", "Mark this person absent?") {
                positiveButton(R.string.mark_absent) { dialog ->
                    viewModel.markAbsent(syncEnabled)
                    dialog.dismiss()
                }
                negativeButton(R.string.cancel) { dialog ->
                    dialog.dismiss()
                }
            }.show()
        }
        btnLibrary.setOnClickListener {
            loadFromFile()
        }
        subscribeOnViewModels()
        // Without the permission, a rationale message is shown when Android asks for one, and the
        // thumbnail loads later through onRequestPermissionsResult with GET_THUMBNAIL.
        if(context?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                context?.run {
                    showErrorMessage(R.string.file_permission_is_needed)
                }
            }
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), GET_THUMBNAIL)
        }
        else
        {
            loadLibraryThumbnail()
        }
    }
}
