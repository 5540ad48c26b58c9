/*
 * Capture-screen tests run from a signed-in start against ApiServer, with the camera library
 * shadowed by ShadowCameraView so that every shot yields a prepared 800 x 800 JPEG. Each test
 * opens the job, taps a subject and checks the outcome in three places: the server's records, the
 * files in filesDir/subjects and the public Pictures album, and the screen. For a synced job the
 * photo stays local until the background sync sends it; for an unsynced one it is uploaded at
 * once.
 */
package io.selronix.capture.activities.capture

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.ShadowCameraView
import com.otaliastudios.cameraview.controls.Facing
import io.selronix.capture.CaptureRule
import io.selronix.capture.R
import io.selronix.capture.activities.students.StudentScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The capture jobs of issue 8, each from the app's start, signed in, against the stand-in server and camera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp", shadows = [ShadowCameraView::class], instrumentedPackages = ["com.otaliastudios.cameraview"])
class CaptureTest {
    @get:Rule
    val app = CaptureRule()
    private val s = StudentScreens(app)
    /**
     * The job's name is also the album folder's name and the start of every photo file name.
     */
    private val job = "Maple Grove Elementary"

    @Before
    fun device() {
        // Runs before each test, reporting a camera and granting camera and storage permission;
        // tests that need these missing undo them themselves.
        shadowOf(app.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Every shot of the shadowed camera returns this 800 x 800 file, which the size checks
        // below expect back.
        ShadowCameraView.picture = jpeg("camera.jpg", 800, 800)
    }

    /** A JPEG of the given size, split in two colours. */
    private fun jpeg(name: String, width: Int, height: Int): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Blue with the left half yellow, so the JPEG holds real content rather than one flat
        // colour.
        Canvas(bitmap).apply { drawColor(Color.BLUE); clipRect(0, 0, width / 2, height); drawColor(Color.YELLOW) }
        val file = File(app.app.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * inJustDecodeBounds reads only the header, giving the pair (width, height) without decoding
     * pixels.
     */
    private fun size(bytes: ByteArray) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.let { it.outWidth to it.outHeight }

    private fun album(): File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), job)

    /** Opens the job, taps the subject and waits for the capture screen with its camera open. */
    private fun capture(name: String, synced: Boolean): CaptureFragment {
        s.openJob("job-1", job, synced)
        // Opening an unsynced job brings up a prompt, which this answers with Cancel.
        if (!synced) s.click("Cancel")
        s.waitFor("subjects listed") { s.text(name) != null }
        s.click(name)
        // The capture screen counts as ready only once the camera notice is hidden, that is, once
        // the camera has opened.
        s.waitFor("camera open") { s.fragment() is CaptureFragment && !view(R.id.cameraNotice).isShown }
        return s.fragment() as CaptureFragment
    }

    private fun view(id: Int): View = s.main.findViewById(id)

    private fun shoot() {
        s.clickId(R.id.capture)
        // A finished shot saves the photo and moves on to StudentInfoFragment, so that switch
        // marks the end.
        s.waitFor("photo saved, data card shown") { s.fragment() is StudentInfoFragment }
    }

    @Test
    fun photoOfASubjectIsUploadedAtOnceWhenTheJobIsNotSynced() {
        capture("Chen, Lily", synced = false)
        shoot()
        val photo = app.server.photo("subj-1")
        assertNotNull("the stand-in holds the photo", photo)
        assertEquals(800 to 800, size(photo!!))
        assertTrue(app.server.subjects("job-1").first { it["id"].asString == "subj-1" }["session_photo_url"].asString.isNotEmpty())
        val copy = album().listFiles()!!.single()
        // Photo files are named job, subject code, then the listed name without its comma.
        assertTrue(copy.name.startsWith("$job - MG1001 - Chen Lily - "))
        assertEquals(800 to 800, size(copy.readBytes()))
        // The upload removes the working copy from filesDir/subjects, leaving only the album copy.
        assertEquals("the local copy is gone once uploaded", 0, File(app.app.filesDir, "subjects").listFiles()!!.size)
    }

    @Test
    fun photoOfASubjectIsKeptForSyncWhenTheJobIsSynced() {
        capture("Chen, Lily", synced = true)
        shoot()
        // For a synced job the photo stays in filesDir/subjects until the sync sends it, and the
        // album gets a copy under the same name.
        val file = File(app.app.filesDir, "subjects").listFiles()!!.single { it.name.startsWith("$job - MG1001 - Chen Lily - ") }
        assertEquals(800 to 800, size(file.readBytes()))
        assertTrue(File(album(), file.name).exists())
        assertTrue(s.subject("subj-1")!!.isCheckedIn())
        // The background sync later sends exactly these bytes; waitFor keeps the looper running
        // meanwhile.
        s.waitFor("uploaded by the background sync") { app.server.photo("subj-1")?.contentEquals(file.readBytes()) == true }
    }

    @Test
    fun flashAndFacingCycleThroughWhatTheCameraOffers() {
        capture("Chen, Lily", synced = true)
        val flash = view(R.id.toolbarRightButton) as ImageButton
        val camera = view(R.id.cameraPreview) as CameraView
        assertTrue("flash button shown on open", flash.isShown)
        // Levels 2, 3, 1, 2 over four taps show the flash cycling through three levels and
        // wrapping from 3 back to 1.
        val levels = (1..4).map { s.tap(flash); flash.drawable.level }
        assertEquals(listOf(2, 3, 1, 2), levels)
        assertEquals(Facing.BACK, camera.facing)
        // Zoom is set first so the check below can show that switching to the front camera resets
        // it to 0.
        camera.zoom = 0.5f
        s.clickId(R.id.toggleCamera)
        assertEquals(Facing.FRONT, camera.facing)
        assertEquals(0f, camera.zoom)
    }

    @Test
    fun cameraWorksAgainOnTheScreensNextView() {
        val screen = capture("Chen, Lily", synced = false)
        // back from the back stack, the same screen gets a new view
        screen.parentFragmentManager.beginTransaction().detach(screen).commitNow()
        screen.parentFragmentManager.beginTransaction().attach(screen).commitNow()
        s.waitFor("camera open again") { !view(R.id.cameraNotice).isShown }
        shoot()
        assertNotNull(app.server.photo("subj-1"))
    }

    @Test
    fun withoutACameraTheNoticeOpensTheAppSettings() {
        // Overrides the setup before each test: without the camera feature, the capture screen
        // shows its notice instead of a preview.
        shadowOf(app.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        s.openJob("job-1", job, synced = true)
        s.waitFor("subjects listed") { s.text("Chen, Lily") != null }
        s.click("Chen, Lily")
        s.waitFor("capture screen") { s.fragment() is CaptureFragment }
        assertTrue(view(R.id.cameraNotice).isShown)
        s.click(s.main.getString(R.string.open_settings))
        val settings = shadowOf(s.main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // This is the intent Activity.openAppSystemSettings builds: the app's details page,
        // addressed by a package: URI.
        assertEquals("package:io.selronix.capture", settings.data.toString())
    }

    @Test
    fun withoutCameraPermissionTheNoticeStaysAndThePermissionIsAsked() {
        shadowOf(app.app).denyPermissions(Manifest.permission.CAMERA)
        s.openJob("job-1", job, synced = true)
        s.waitFor("subjects listed") { s.text("Chen, Lily") != null }
        s.click("Chen, Lily")
        s.waitFor("capture screen") { s.fragment() is CaptureFragment }
        // Gives the screen several steps to react, so a notice that disappeared late would still
        // be caught.
        repeat(10) { s.step() }
        assertTrue(view(R.id.cameraNotice).isShown)
        assertFalse("flash needs an open camera", view(R.id.toolbarRightButton).isShown)
        assertTrue(shadowOf(s.main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
    }

    @Test
    fun photoPickedFromTheGalleryIsSavedAsATakenOne() {
        capture("Chen, Lily", synced = false)
        s.clickId(R.id.btnLibrary)
        val chooser = shadowOf(s.main).nextStartedActivity
        // The app starts a chooser that carries the ACTION_PICK intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        val picked = Uri.fromFile(jpeg("picked.jpg", 3000, 2000))
        shadowOf(s.main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        s.waitFor("photo saved, data card shown") { s.fragment() is StudentInfoFragment }
        // 800 x 533 is 3000 x 2000 fitted within 800 x 800 with its ratio kept: the scale
        // min(800/3000, 800/2000) is 0.267, giving 800 x 533.3.
        assertEquals(800 to 533, size(app.server.photo("subj-1")!!))
    }

    @Test
    fun subjectMarkedAbsentFromTheCaptureScreen() {
        capture("Adams, Noah", synced = false)
        s.clickId(R.id.markAbsent)
        // The first tap opens a confirmation, and this tap on its mark_absent button confirms it.
        s.click(s.main.getString(R.string.mark_absent))
        s.waitFor("data card shown") { s.fragment() is StudentInfoFragment }
        assertTrue(app.server.subjects("job-1").first { it["id"].asString == "subj-2" }["absent"].asBoolean)
    }

    @Test
    fun uploadFailureShowsTheServerErrorAndLeavesTheSubject() {
        capture("Chen, Lily", synced = false)
        // Arms the next server request, the upload started by the tap below, to fail with 500.
        app.server.failNext(500)
        s.clickId(R.id.capture)
        s.waitFor("error shown") { s.dialog() != null }
        assertTrue(s.texts().any { it.contains("500") })
        // After the failure the user stays on the capture screen to try again.
        assertTrue(s.fragment() is CaptureFragment)
        assertEquals(null, app.server.photo("subj-1"))
        // The working copy is removed too, so a failed upload leaves no local file.
        assertEquals(0, File(app.app.filesDir, "subjects").listFiles()!!.size)
    }

    /** Takes a photo of Lily, which opens her data card. */
    private fun dataCard(synced: Boolean = false) {
        capture("Chen, Lily", synced)
        shoot()
        // A known field value appearing on screen shows that the data card has loaded the
        // subject's fields.
        s.waitFor("fields shown") { s.text("Mrs. Park") != null }
    }

    /**
     * Takes the first visible EditText holding exactly this text, so every value looked up must be
     * unique on screen.
     */
    private fun field(value: String): EditText =
        s.views(s.main.window.decorView).filterIsInstance<EditText>().first { it.isShown && it.text.toString() == value }

    @Test
    fun dataCardEditsAndSavesTheSubject() {
        dataCard()
        assertTrue(s.texts().containsAll(listOf("Chen", "Lily", "1001", "Mrs. Park", "MG1001")))
        // Fields stay read-only until Edit is tapped.
        assertFalse(field("12").isEnabled)
        s.click(s.main.getString(R.string.edit))
        val cta = view(R.id.btnCta) as Button
        assertFalse("nothing changed yet", cta.isEnabled)
        field("12").setText("15")
        // One step lets the text change reach the screen's check before save is tapped.
        s.step()
        s.tap(cta)
        s.waitFor("saved on the server") { app.server.subjects("job-1").first { it["id"].asString == "subj-1" }["home_room"].asString == "15" }
    }

    @Test
    fun dataCardRefusesAStudentIdAlreadyUsed() {
        dataCard()
        s.click(s.main.getString(R.string.edit))
        val cta = view(R.id.btnCta) as Button
        val studentId = field("1001")
        studentId.setText("1009")
        // An id that no other subject has enables saving.
        s.waitFor("unused id accepted") { cta.isEnabled }
        studentId.setText("1002")
        // Twenty steps give the id check time to finish; 1002, the other subject's id, keeps save
        // disabled.
        repeat(20) { s.step() }
        assertFalse("Noah's id refused", cta.isEnabled)
    }

    @Test
    fun photoPreviewRetakeAndRemove() {
        dataCard(synced = true)
        // Waits until the sync has given the photo a session URL, so the removal below must also
        // reach the server.
        s.waitFor("photo synced") { s.subject("subj-1")!!.sessionPhotoUrl?.isNotEmpty() == true }
        s.tap(view(R.id.imgStudent))
        s.waitFor("preview") { s.fragment() is PreviewFragment }
        s.click(s.main.getString(R.string.retake))
        s.waitFor("camera open again") { s.fragment() is CaptureFragment && !view(R.id.cameraNotice).isShown }
        // Going back from the camera returns to the data card without taking a new photo.
        s.main.onBackPressed()
        s.waitFor("data card again") { s.fragment() is StudentInfoFragment }
        s.tap(view(R.id.imgStudent))
        s.waitFor("preview of the subject") { s.fragment() is PreviewFragment && s.text("Chen, Lily") != null }
        s.tap(view(R.id.toolbarRightButton2))
        s.waitFor("back on the data card") { s.fragment() is StudentInfoFragment }
        // The removal deletes the server's photo and clears the subject's checked-in state.
        s.waitFor("photo removed here and on the server") { app.server.photo("subj-1") == null && !s.subject("subj-1")!!.isCheckedIn() }
    }

    @Test
    fun syncErrorIsShownAndRetried() {
        dataCard()
        // Writes a sync error with three failed attempts straight into the repository, as a failed
        // sync would leave it.
        s.repo.updateStudent(s.subject("subj-1")!!.copy(syncError = "Upload refused", syncErrorCount = 3))
        s.waitFor("error icon") { view(R.id.syncErrorIcon).isShown }
        s.tap(view(R.id.syncErrorIcon))
        assertTrue(s.texts().contains("Upload refused"))
        s.click(s.main.getString(R.string.retry))
        // Retry clears the error text and resets the attempt count to 0.
        s.waitFor("error cleared") { s.subject("subj-1")!!.syncError == null }
        assertEquals(0, s.subject("subj-1")!!.syncErrorCount)
    }
}
