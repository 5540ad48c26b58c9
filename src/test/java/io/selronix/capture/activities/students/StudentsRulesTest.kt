/*
 * Checks the smaller rules the subjects screens rest on, among them FilterViewModel's comparison
 * of filter lists and Subject's name and field helpers. It also checks the order of adapter
 * updates and the error paths when the server fails or syncing is enabled later. Most tests open a
 * job through StudentScreens as the job tests do. The failed-load test signs in, launches and
 * settles by hand so that server.failNext can be armed before the job is clicked. failNext makes
 * only the next request fail, which lets a test see the failure and then retry against a working
 * server.
 */
package io.selronix.capture.activities.students

import android.view.View
import android.widget.TextView
import io.selronix.capture.CaptureRule
import io.selronix.capture.R
import io.selronix.capture.activities.students.filter.AddFilterListFragment
import io.selronix.capture.activities.students.filter.FilterListFragment
import io.selronix.capture.activities.students.filter.FilterTypeItem
import io.selronix.capture.activities.students.filter.FilterViewModel
import io.selronix.capture.activities.students.filter.FiltersFragment
import io.selronix.capture.database.Subject
import io.selronix.capture.networking.JobsApi
import io.selronix.capture.networking.UpdateStudentData
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules and error paths the subjects jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class StudentsRulesTest {
    @get:Rule
    val app = CaptureRule()
    private val s = StudentScreens(app)

    @Test
    fun filtersDifferInFieldOrValue() {
        // A local builder that pairs a field key with a value.
        fun f(key: String, value: String) = FilterTypeItem(Field(key), value)
        // Two lists are equal only when they hold the same keys with the same values; a different
        // value, a different key or a missing entry each makes them differ.
        assertFalse(FilterViewModel.areFiltersDifferent(listOf(f("grade", "10")), listOf(f("grade", "10"))))
        assertTrue(FilterViewModel.areFiltersDifferent(listOf(f("grade", "10")), listOf(f("grade", "11"))))
        assertTrue(FilterViewModel.areFiltersDifferent(listOf(f("grade", "10")), listOf(f("home_room", "10"))))
        assertTrue(FilterViewModel.areFiltersDifferent(listOf(f("grade", "10")), listOf()))
    }

    @Test
    fun subjectNamesAndFieldValues() {
        // mergedName gives "last, first", drops the comma when only the first name is set, and
        // gives an empty string for an empty subject.
        val lily = Subject(id = "s", firstName = "Lily", lastName = "Chen", period = 3)
        assertEquals("Chen, Lily", lily.mergedName())
        assertEquals("Chen Lily", lily.mergedNameNoComma())
        assertEquals("Lily", Subject(firstName = "Lily").mergedName())
        assertEquals("", Subject().mergedName())

        // valueForField returns the Int period as its text, "3".
        assertEquals("3", lily.valueForField(Field("period")))
        // updateFieldWithValue returns whether anything changed: the same value, or whitespace
        // written over null, returns false, while a new value returns true and is stored in
        // homeRoom, where Field.valueForSubject reads it.
        assertFalse("same value is no change", lily.updateFieldWithValue(Field("period"), "3"))
        assertFalse("blank over null is no change", lily.updateFieldWithValue(Field("grade"), " "))
        assertTrue(lily.updateFieldWithValue(Field("home_room"), "B4"))
        assertEquals("B4", lily.homeRoom)
        assertEquals("B4", Field("home_room").valueForSubject(lily))
    }

    @Test
    fun failedLoadOfAJobNotSyncedShowsTheServerErrorAndAnEmptyList() {
        app.signIn()
        s.main = app.launch()
        app.settle()
        s.waitFor("jobs listed") { s.text("Riverside High School") != null }
        // The next request, here the subjects load for the clicked job, fails with HTTP 500.
        app.server.failNext(500)
        s.click("Riverside High School")
        // Failure shows a toast, the sync offer is still made and Cancel dismisses it, and the
        // list ends empty.
        s.waitFor("error shown") { s.toast() != null }
        s.click("Cancel")
        s.waitFor("empty list") { s.text(s.main.getString(R.string.no_subjects_found)) != null }
        assertEquals(listOf<String>(), s.names())
    }

    /**
     * Finds the one laid-out row whose name is exactly name and reports whether its sync icon is
     * shown; it throws if no row, or more than one, matches.
     */
    private fun syncIconShown(name: String) = s.list()!!.let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.single { it.findViewById<TextView>(R.id.name).text == name }
    }.findViewById<View>(R.id.syncIcon).isShown

    @Test
    fun enableSyncingFromTheOfferTurnsTheJobSynced() {
        app.signIn()
        // sync passes cache online photos, whenever they run: hers can't be saved here, so she stays waiting
        File(app.app.filesDir, "subjects/zoe.jpeg.jpeg").mkdirs()
        // A photo is uploaded for subj-5 through JobsApi; execute() is synchronous, so it runs on
        // another thread and get() waits for it, after which the server counts her as checked in.
        val photo = UpdateStudentData(UpdateStudentData.SessionPhotoAttachment("data:image/jpeg;base64,AAAA", "image/jpeg", "zoe.jpeg"))
        Executors.newSingleThreadExecutor().submit { app.koin<JobsApi>().updateSubjectPhoto("job-2", "subj-5", photo).execute() }.get()
        s.openJob("job-2", "Riverside High School")
        s.waitFor("subjects listed") { s.names() == listOf("Walsh, Ethan") }
        s.clickId(R.id.tabCheckedIn)
        s.waitFor("checked in with her photo") { s.names() == listOf("Kim, Zoe") }
        // There is no sync icon before syncing is enabled; afterwards the icon shows and the job's
        // syncEnabled turns true.
        assertFalse(syncIconShown("Kim, Zoe"))
        s.click("Enable Syncing")
        s.waitFor("her online photo waits for the job's sync") { syncIconShown("Kim, Zoe") }
        s.waitFor("job synced") { s.repo.getJob("job-2")!!.syncEnabled }
    }

    @Test
    fun aListUpdateOvertakenByTheNextIsDropped() {
        s.openJob("job-1", "Maple Grove Elementary", synced = true)
        s.waitFor("subjects listed") { s.names() == listOf("Adams, Noah", "Brooks, Maya", "Chen, Lily") }
        // the app's own refreshes of the list come first: the two updates below are the latest
        s.pause()
        // Two updateList calls are made back to back: the first appends a local row and the second
        // keeps only one subject, and only the later list may reach the screen.
        val adapter = s.list()!!.adapter as StudentsAdapter
        val shown = adapter.list!!
        val ivy = SubjectListItem(Subject(id = "local-9", jobId = "job-1", firstName = "Ivy", lastName = "Zane"), false)
        adapter.updateList(shown + ivy) {}
        adapter.updateList(shown.filter { it.subject.lastName == "Brooks" }) {}
        s.pause()
        assertEquals(listOf("Brooks, Maya"), s.names())
    }

    @Test
    fun addSubjectToAJobNotSyncedGoesToTheServerAndShowsItsFailure() {
        // job-2 is not synced, so the sync offer appears and Cancel dismisses it before the add
        // form is opened.
        s.openJob("job-2", "Riverside High School")
        s.waitFor("subjects listed") { s.names() == listOf("Kim, Zoe", "Walsh, Ethan") }
        s.click("Cancel")
        s.clickId(R.id.toolbarRightButton)
        s.waitFor("form") { s.fragment() is AddStudentFragment && s.field("Student ID") != null }
        s.field("First Name")!!.setText("Ivy")
        s.field("Last Name")!!.setText("Baker")
        s.field("Student ID")!!.setText("2003")
        s.pause()

        // The first Add fails with 500: a toast shows, the form stays and the server gains no
        // subject. The same form then succeeds on a second press.
        app.server.failNext(500)
        s.clickId(R.id.btnAdd)
        app.settle()
        s.waitFor("failure shown") { s.toast() != null }
        assertTrue(s.fragment() is AddStudentFragment)
        // Server subjects are JSON objects and get returns null for a missing key, hence the safe
        // call.
        assertTrue(app.server.subjects("job-2").none { it.get("last_name")?.asString == "Baker" })

        s.pause()
        s.clickId(R.id.btnAdd)
        app.settle()
        s.waitFor("back on the list") { s.fragment() is StudentsFragment }
        val ivy = app.server.subjects("job-2").single { it.get("last_name")?.asString == "Baker" }
        // The server keeps the student ID as the string "2003".
        assertEquals("2003", ivy.get("student_id").asString)
    }

    @Test
    fun valueListOffersValuesProposedForOtherFields() {
        s.openJob("job-1", "Maple Grove Elementary", synced = true)
        s.waitFor("subjects listed") { s.names().size == 3 }
        // The added local subject is the only one in grade 12, and its home room is 12.
        s.repo.insertStudent(Subject(id = "local-1", jobId = "job-1", firstName = "Ava", lastName = "Zane", grade = "12", homeRoom = "12"))
        s.waitFor("added") { s.names().size == 4 }

        s.click("Filters")
        s.waitFor("filters") { s.fragment() is FiltersFragment && s.text("Add Filter") != null }
        s.click("Add Filter")
        s.waitFor("fields") { s.fragment() is AddFilterListFragment && s.text("Grade") != null }
        s.click("Grade")
        s.waitFor("grades") { s.fragment() is FilterListFragment && s.text("12") != null }
        s.click("12")
        s.waitFor("proposed") { s.fragment() is FiltersFragment && s.text("12") != null }
        s.click("Add Filter")
        s.waitFor("fields") { s.fragment() is AddFilterListFragment && s.text("Home Room") != null }
        s.click("Home Room")
        // With grade 12 proposed, the home room list has exactly one value, 12, the home room of
        // the only subject in that grade, and the no-options text stays absent.
        s.waitFor("home rooms") { s.fragment() is FilterListFragment && s.list()?.adapter?.itemCount == 1 && s.text("12") != null }
        assertNull(s.text(s.main.getString(R.string.no_options_available)))
    }
}
