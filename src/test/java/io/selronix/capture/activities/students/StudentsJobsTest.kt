/*
 * Drives the subjects screens end to end under Robolectric, on a tall phone-sized screen so that
 * every row is laid out at once. Each test opens a job through StudentScreens, polls with waitFor
 * until the screen settles, then acts on views and checks both what is shown and what the
 * repository holds. CaptureRule owns the app, its dependency graph and the server, and
 * StudentScreens wraps it with helpers that find views, click by text and poll conditions.
 * Whenever the activity is recreated, the test must replace s.main itself. Jobs opened without
 * synced = true load their subjects from the server and raise the sync offer, while synced jobs
 * read from Room and raise no dialog.
 */
package io.selronix.capture.activities.students

import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import io.selronix.capture.CaptureRule
import io.selronix.capture.R
import io.selronix.capture.activities.capture.CaptureFragment
import io.selronix.capture.activities.students.filter.AddFilterListFragment
import io.selronix.capture.activities.students.filter.FilterListFragment
import io.selronix.capture.activities.students.filter.FiltersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The subjects jobs of issue 7, each from the app's start, signed in, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class StudentsJobsTest {
    @get:Rule
    val app = CaptureRule()
    private val s = StudentScreens(app)

    /**
     * These are job-1's subjects sorted by last name, and the tests compare whole lists, so any
     * change of order or any extra row fails them.
     */
    private val all = listOf("Adams, Noah", "Brooks, Maya", "Chen, Lily")

    @Test
    fun listSearchIndexAndSyncOfferForAJobNotSynced() {
        s.openJob("job-1", "Maple Grove Elementary")
        // sync is off: the subjects come from the server, and enabling sync is offered
        s.waitFor("subjects listed") { s.names() == all }
        // A section header counts only when it is a shown view with id header; with one subject
        // per initial, each of A, B and C appears once, in list order.
        assertEquals(listOf("A", "B", "C"), s.views(s.list()!!).filterIsInstance<TextView>()
            .filter { it.id == R.id.header && it.isShown }.map { it.text.toString() })
        // The !! makes the test fail here if the offer dialog has not been shown.
        val offer = s.dialog()!!
        assertTrue(s.texts(offer.window!!.decorView).any { it.startsWith("Syncing is not enabled") })
        s.click("Cancel")
        // The progress bar's maximum is the subject count, 3, and the label reads 0 of 3 because
        // no subject has a photo yet.
        assertEquals(3, s.main.findViewById<ProgressBar>(R.id.progressBarStudentList).max)
        assertEquals(s.main.getString(R.string.checked_in_progress, 0, 3), s.main.findViewById<TextView>(R.id.progressLabel).text)

        // The text is set straight on the search bar, and the lowercase "br" still matches one
        // last name, so the search ignores case.
        s.main.findViewById<EditText>(R.id.searchBar).setText("br")
        s.waitFor("search narrows the list") { s.names() == listOf("Brooks, Maya") }
        s.clickId(R.id.btnClear)
        s.waitFor("search cleared") { s.names() == all }

        // single() throws unless the students screen holds exactly one StudentsListFragment among
        // its child fragments.
        val list = s.fragment()!!.childFragmentManager.fragments.filterIsInstance<StudentsListFragment>().single()
        // With rows A, B and C at positions 0, 1 and 2, the first four entries of posForIndex are
        // 0, 1, 2 and 2: the entry after the last letter stays on the last row.
        assertEquals(listOf(0, 1, 2, 2), list.posForIndex.take(4))

        s.clickId(R.id.tabCheckedIn)
        // No subject has a photo, so the checked-in tab shows the empty-list text.
        s.waitFor("checked-in tab") { s.text(s.main.getString(R.string.no_subjects_found)) != null }
        // ShadowDialog counts every dialog shown during the test, so switching tabs must not raise
        // the offer again.
        assertEquals("the offer is made once", 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun syncedJobListsFromRoomWithCheckedInTab() {
        s.openJob("job-1", "Maple Grove Elementary", synced = true)
        s.waitFor("subjects listed") { s.names() == all }
        // With sync on, dialog() must return null, because no offer is made.
        assertNull("no sync offer for a synced job", s.dialog())

        // Giving subj-1 a local photo path is what checks it in: the live list drops that row from
        // the students tab, and the label moves to 1 of 3.
        s.repo.updateStudent(s.subject("subj-1")!!.copy(localPhotoPath = "/photos/lily.jpg"))
        s.waitFor("checked-in subject leaves the students tab") { s.names() == listOf("Adams, Noah", "Brooks, Maya") }
        assertEquals(s.main.getString(R.string.checked_in_progress, 1, 3), s.main.findViewById<TextView>(R.id.progressLabel).text)
        s.clickId(R.id.tabCheckedIn)
        s.waitFor("checked-in tab") { s.names() == listOf("Chen, Lily") }
    }

    @Test
    fun filterByAFieldValueEditAndClear() {
        s.openJob("job-1", "Maple Grove Elementary", synced = true)
        s.waitFor("subjects listed") { s.names() == all }

        // The filter flow goes from FiltersFragment to AddFilterListFragment, which lists the
        // fields, then to FilterListFragment, which lists a field's values, and back to
        // FiltersFragment with the proposed filter.
        s.click("Filters")
        s.waitFor("filters screen") { s.fragment() is FiltersFragment && s.text("Add Filter") != null }
        s.click("Add Filter")
        s.waitFor("available fields") { s.fragment() is AddFilterListFragment && s.text("Grade") != null }
        s.click("Grade")
        s.waitFor("grade values") { s.fragment() is FilterListFragment && s.texts().containsAll(listOf("3", "4")) }
        s.click("3")
        s.waitFor("proposed filter") { s.fragment() is FiltersFragment && s.text("3") != null }
        // The apply button is enabled once a filter has been proposed.
        assertTrue(s.main.findViewById<Button>(R.id.btnCta).isEnabled)
        s.click(s.main.getString(R.string.apply))
        // Grade 3 keeps two of the three subjects.
        s.waitFor("list narrowed to grade 3") { s.fragment() is StudentsFragment && s.names() == listOf("Brooks, Maya", "Chen, Lily") }
        assertTrue("the chip shows the value", s.text("3") != null)

        // edit it to another value through its chip
        s.click("3")
        s.waitFor("filters screen") { s.fragment() is FiltersFragment && s.text("Grade") != null }
        s.click("Grade")
        s.waitFor("grade values") { s.fragment() is FilterListFragment && s.text("4") != null }
        s.click("4")
        s.waitFor("edited filter") { s.fragment() is FiltersFragment && s.text("4") != null }
        s.click(s.main.getString(R.string.apply))
        s.waitFor("list of grade 4") { s.fragment() is StudentsFragment && s.names() == listOf("Adams, Noah") }

        s.click("Filters")
        s.waitFor("filters screen") { s.fragment() is FiltersFragment && s.text("4") != null }
        // Clear all removes the chip, and applying the empty set brings the whole list back.
        s.click(s.main.getString(R.string.clear_all))
        s.waitFor("cleared") { s.text("4") == null }
        s.click(s.main.getString(R.string.apply))
        s.waitFor("whole list again") { s.fragment() is StudentsFragment && s.names() == all }
    }

    @Test
    fun addSubjectToASyncedJob() {
        s.openJob("job-1", "Maple Grove Elementary", synced = true)
        s.waitFor("subjects listed") { s.names() == all }
        // The right toolbar button opens the add form, built from the job's fields.
        s.clickId(R.id.toolbarRightButton)
        s.waitFor("form of the job's fields") { s.fragment() is AddStudentFragment && s.field("Grade") != null }
        assertTrue(listOf("First Name", "Last Name", "Student ID", "Home Room", "Teacher Name").all { s.field(it) != null })

        // The add-field button offers further fields; picking Email adds an input with an e-mail
        // keyboard.
        s.click(s.main.getString(R.string.add_field))
        s.pickItem("Email")
        s.waitFor("added field") { s.field("Email") != null }
        assertEquals("a text keyboard for e-mail", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, s.field("Email")!!.inputType)

        s.field("First Name")!!.setText("Ivy")
        s.field("Last Name")!!.setText("Baker")
        s.field("Student ID")!!.setText("1002")
        s.pause()
        s.clickId(R.id.btnAdd)
        // Student ID 1002 already belongs to another subject of job-1, so Add is refused with this
        // toast and the form stays open.
        s.waitFor("a used student id is refused") { s.toast() == "The student ID already exists or is invalid." }

        s.field("Student ID")!!.setText("1004")
        s.field("Email")!!.setText("ivy@example.com")
        s.pause()
        s.clickId(R.id.btnAdd)
        // The new subject is sorted by last name into the second place.
        s.waitFor("back on the list with the new subject") { s.fragment() is StudentsFragment && s.names() == listOf("Adams, Noah", "Baker, Ivy", "Brooks, Maya", "Chen, Lily") }
        // single() also proves that exactly one row was saved for the new subject.
        val ivy = s.repo.loadAllStudentsSync("job-1").single { it.lastName == "Baker" }
        assertEquals("1004", ivy.studentId)
        assertEquals("ivy@example.com", ivy.email)
    }

    @Test
    fun markAbsentToggleMarkAllClearAllAndRetrySyncError() {
        s.openJob("job-1", "Maple Grove Elementary", synced = true)
        s.waitFor("subjects listed") { s.names() == all }

        // The second toolbar button opens the absence picker; mark all followed by clear all
        // leaves nothing picked, so only the row tapped next is saved as absent.
        s.clickId(R.id.toolbarRightButton2)
        assertTrue(s.text("Mark Absent") != null)
        s.click(s.main.getString(R.string.mark_all))
        s.click(s.main.getString(R.string.clear_all))
        s.click("Brooks, Maya")
        s.click(s.main.getString(R.string.done))
        // The saved absence sets subj-3 absent and flags it dirty, while the others stay present.
        s.waitFor("absent saved") { s.subject("subj-3")!!.absent }
        assertFalse(s.subject("subj-1")!!.absent || s.subject("subj-2")!!.absent)
        assertTrue(s.subject("subj-3")!!.isDirty)
        s.waitFor("row shows absent") { s.text(s.main.getString(R.string.absent)) != null }

        // A sync error written to subj-2 makes its row show the error view; tapping that view
        // shows the message with a retry button.
        s.repo.updateStudent(s.subject("subj-2")!!.copy(syncError = "Upload refused", syncErrorCount = 3))
        s.waitFor("sync error shown") { s.views(s.list()!!).any { it.id == R.id.syncError && it.isShown } }
        s.tap(s.views(s.list()!!).first { it.id == R.id.syncError && it.isShown })
        assertTrue(s.text("Upload refused") != null)
        s.click(s.main.getString(R.string.retry))
        // Retry clears the message and resets the error count to 0.
        s.waitFor("error cleared") { s.subject("subj-2")!!.syncError == null }
        assertEquals(0, s.subject("subj-2")!!.syncErrorCount)
    }

    @Test
    fun previewPopupShowsFieldsAndItsButtonsAct() {
        s.openJob("job-1", "Maple Grove Elementary", synced = true)
        s.waitFor("subjects listed") { s.names() == all }

        // A long press opens the preview dialog.
        s.longPress("Chen, Lily")
        s.waitFor("preview") { s.dialog() != null && s.text("Lily") != null }
        // Rotation recreates the activity, so s.main must take the new one; the preview is not
        // restored afterwards.
        s.main = app.rotate()
        s.waitFor("a rotation closes it") { s.dialog() == null && s.names() == all }

        s.longPress("Chen, Lily")
        // The preview shows the first and last names, then field labels and their values.
        s.waitFor("preview") { s.dialog() != null && s.texts().containsAll(listOf("Lily", "Chen", "Grade", "3", "Mrs. Park")) }
        // Marking absent from the preview saves subj-1 as absent and closes the dialog.
        s.click(s.main.getString(R.string.mark_absent))
        s.waitFor("marked absent and closed") { s.subject("subj-1")!!.absent && s.dialog() == null }

        s.longPress("Adams, Noah")
        s.waitFor("preview") { s.dialog() != null && s.text("Noah") != null }
        // The detail button opens StudentInfoFragment, and back returns to the list.
        s.tap(s.views(s.dialog()!!.window!!.decorView).first { it.id == R.id.viewDetailList })
        s.waitFor("data card") { s.fragment() is io.selronix.capture.activities.capture.StudentInfoFragment }
        s.main.onBackPressed()
        s.waitFor("back on the list") { s.fragment() is StudentsFragment && s.names().isNotEmpty() }

        s.longPress("Adams, Noah")
        s.waitFor("preview") { s.dialog() != null && s.text("Noah") != null }
        // The capture button opens CaptureFragment.
        s.click(s.main.getString(R.string.capture))
        s.waitFor("capture screen") { s.fragment() is CaptureFragment }
    }
}
