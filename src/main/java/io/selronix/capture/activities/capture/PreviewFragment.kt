/*
 * Shows a student's session photo and lets the user retake or remove it. On view creation the
 * toolbar buttons are wired first, and then view-model observers fill in the title and the image.
 * The view model is keyed by the student and gallery ids read from this fragment's arguments. A
 * LOADED add-photo state sends the user back. Retake replaces this screen with the capture screen,
 * passing the same ids with the pop-to-info flag set.
 */
package io.selronix.capture.activities.capture

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.activities.students.mergedName
import io.selronix.capture.common.urlStringWithSizeConstraintsRounded
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.uihelpers.load

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class PreviewFragment : BaseFragment<StudentInfoArgsHolder>(), CameraArgsHolder {

    /**
     * Koin creates this lazily with studentId and galleryId, so the arguments must be set before
     * it is first used.
     */
    private val viewModel: StudentInfoViewModel by viewModel { parametersOf(studentId, galleryId) }

    override val layoutId: Int = R.layout.preview_fragment

    private fun setupToolbar() {
        val toolbar = view!!.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar, R.drawable.ic_action_back_white)

        setRightButtonText(R.string.retake) {
            tapRetake()
        }
        setRightButton2Img(R.drawable.ic_remove_photo) {
            viewModel.removePhoto()
        }
    }

    private fun subscribeOnViewModels() {
        // Only LOADED triggers back navigation; any other state is ignored.
        viewModel.addPhotoState.observe(viewLifecycleOwner) {
            if (it == NetworkState.LOADED) onNavigationClick()
        }
        viewModel.student.observe(viewLifecycleOwner) { subject ->
            if (subject != null) {
                view!!.findViewById<TextView>(R.id.toolbarTitle).text = subject.mergedName()

                val sessionPhotoUrl = subject.sessionPhotoUrl
                // Posting waits until the ImageView has been laid out, so its width and height can
                // size the photo request.
                view!!.findViewById<ImageView>(R.id.imgPreview).post {
                    // Online photos load from a URL sized to the view; otherwise the subject loads
                    // its own photo at the same size.
                    if (sessionPhotoUrl != null && subject.isPhotoOnline()) {
                        val sessionPhotoUrlCorrected = sessionPhotoUrl.urlStringWithSizeConstraintsRounded(view!!.findViewById<ImageView>(R.id.imgPreview).width, view!!.findViewById<ImageView>(R.id.imgPreview).height)
                        view!!.findViewById<ImageView>(R.id.imgPreview).load(sessionPhotoUrlCorrected)
                    } else {
                        subject.loadPhotoInto(view!!.findViewById<ImageView>(R.id.imgPreview), view!!.findViewById<ImageView>(R.id.imgPreview).width, view!!.findViewById<ImageView>(R.id.imgPreview).height)
                    }
                }
            }

        }
    }

    private fun tapRetake() {
        // The final true sets the pop-to-info flag that CameraArgsHolder exposes.
        val args = CameraArgs(studentId, galleryId, galleryName, syncEnabled, true)
        navigateReplace(CaptureFragment(), args)
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        setupToolbar()
        subscribeOnViewModels()
    }
}
