// Stands in for the camera device, which Robolectric does not have: a shadow of CameraView's
// open(), close() and takePicture(). open() reports a camera with back and front facing and the
// flash modes off/auto/on/torch (once CAMERA is granted, as CameraView asks for it itself);
// takePicture() delivers the JPEG file in [ShadowCameraView.picture] as the taken picture. Both go
// through CameraView's own callback dispatch, so from the CameraListener on, the library and the
// app do the work. Use with @Config(shadows = [ShadowCameraView::class],
// instrumentedPackages = ["com.otaliastudios.cameraview"]).
package com.otaliastudios.cameraview

import android.graphics.BitmapFactory
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowViewGroup

@Implements(CameraView::class)
class ShadowCameraView : ShadowViewGroup() {
    companion object {
        /** The JPEG file the camera "sees": takePicture() delivers its bytes. */
        var picture: File? = null
    }

    @RealObject
    private lateinit var cameraView: CameraView
    private var opened = false

    private class DeviceOptions : CameraOptions() {
        init {
            supportedFacing.addAll(listOf(Facing.BACK, Facing.FRONT))
            supportedFlash.addAll(listOf(Flash.OFF, Flash.AUTO, Flash.ON, Flash.TORCH))
            supportedPictureFormats.add(PictureFormat.JPEG)
            zoomSupported = true
        }
    }

    @Implementation
    fun open() {
        // Reports the camera opened at once, on the calling thread, where CameraView opens the
        // device through its engine on a background thread and calls back later.
        if (opened || !cameraView.checkPermissions(cameraView.audio)) return
        opened = true
        cameraView.mCameraCallbacks.dispatchOnCameraOpened(DeviceOptions())
    }

    @Implementation
    fun close() {
        if (!opened) return
        opened = false
        cameraView.mCameraCallbacks.dispatchOnCameraClosed()
    }

    @Implementation
    fun takePicture() {
        if (!opened) return
        val bytes = checkNotNull(picture) { "no picture set for the camera stand-in" }.readBytes()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Rotation stays at PictureResult.Stub's default, where CameraView gives the picture the
        // device's rotation.
        val stub = PictureResult.Stub()
        stub.data = bytes
        stub.size = Size(bounds.outWidth, bounds.outHeight)
        stub.facing = cameraView.facing
        stub.format = PictureFormat.JPEG
        cameraView.mCameraCallbacks.dispatchOnPictureShutter(false)
        cameraView.mCameraCallbacks.dispatchOnPictureTaken(stub)
    }
}
