/*
 * Robolectric tests of the home screen's jobs and account tabs. Each test starts signed in from
 * the app's launch and checks the list against the server's three jobs. start() must run first: it
 * waits until the list shows them newest first and the students sync work has finished its first
 * pass, so later steps don't overlap that work. Helpers walk the view tree from the showing dialog
 * or the activity and tap the nearest clickable ancestor. They poll with waitFor while the main
 * looper advances, because the list updates asynchronously. bg runs database writes on a separate
 * thread and waits for them.
 */
package io.selronix.capture.activities.jobs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import io.selronix.capture.BaseActivity
import io.selronix.capture.CaptureRule
import io.selronix.capture.R
import io.selronix.capture.activities.account.AccountFragment
import io.selronix.capture.activities.students.StudentsFragment
import io.selronix.capture.database.CaptureDB
import io.selronix.capture.database.Job
import io.selronix.capture.repo.JobsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.Executors

/** The home tabs and job list of issue 6, each from the app's start, signed in, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class JobListTest {
    @get:Rule
    val app = CaptureRule()
    /**
     * Set by start() and again after each app.rotate(), so lookups always use the activity that
     * rotate returned.
     */
    private lateinit var main: Activity
    /**
     * A getter, so Koin is asked on every use rather than once when the test object is
     * constructed.
     */
    private val repo get() = app.koin<JobsRepository>()

    // newest date first: Riverside 2026-10-02, Maple Grove 2026-09-14, Oak Hill 2026-08-20
    private val byDate = listOf("Riverside High School", "Maple Grove Elementary", "Oak Hill Soccer Club")

    private fun start() {
        app.signIn()
        main = app.launch()
        app.settle()
        waitFor("jobs listed") { names() == byDate }
        // the schools worker the list starts has passed over every job
        waitFor("first sync pass done") {
            // get() blocks on the WorkInfo future. all on an empty list is true, so this half
            // passes if no work under that name was ever queued.
            listOf("job-1", "job-2", "job-3").all { repo.getJob(it)!!.studentsSyncState == "COMPLETED" } &&
                WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("PD_CAPTURE_SYNC_STUDENTS").get().all { it.state.isFinished }
        }
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due, so posted and delayed UI
     * work happens between polls.
     */
    private fun step(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Each poll first steps the looper 50 ms and then tests the condition; the label names the
     * wait for app.waitUntil.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = app.waitUntil(what) { step(); condition() }
    /**
     * Runs block on a new single-thread executor and blocks the test thread until it returns. A
     * failure inside block comes back wrapped by get().
     */
    private fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().submit<T> { block() }.get()

    /**
     * Deletes only the device's row for jobId and leaves the server's job untouched, so a reload
     * can list it again.
     */
    private fun takeOffDevice(jobId: String) =
        bg { app.koin<CaptureDB>().schoolsDao().let { dao -> dao.deleteList(dao.fetchAll().filter { it.id == jobId }) } }

    /**
     * Pre-order walk: the root first, then each child's subtree in child order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf()
    /**
     * Uses the latest dialog's window while it is showing, otherwise the activity's, so labels in
     * the sort dialog are found over the list.
     */
    private fun top(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: main.window.decorView
    /**
     * Matches the whole text exactly among shown TextViews; when labels repeat, the first in tree
     * order wins.
     */
    private fun text(label: String): TextView? =
        views(top()).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == label }
    /**
     * Climbs to the first clickable ancestor but never into a RecyclerView, so a tap inside a card
     * stays on the card. A false result from performClick fails the test.
     */
    private fun tap(view: View) {
        var v = view
        while (!v.isClickable && v.parent is View && v.parent !is RecyclerView) v = v.parent as View
        check(v.performClick()) { "tapping $view did nothing" }
        step()
    }
    private fun click(label: String) = tap(text(label) ?: error("no \"$label\" on screen"))

    private fun screen(): Fragment? = (main as BaseActivity<*>).currentFragment
    private fun jobList(): RecyclerView = main.findViewById(R.id.items)
    /**
     * Counts only attached children that carry a name label. They are ordered by layout position,
     * not child index.
     */
    private fun cards(): List<View> = jobList().let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.lblName) != null }
            .sortedBy { rv.getChildLayoutPosition(it) }
    }
    /**
     * Reads the adapter's data rather than the views, so items not currently bound still count. A
     * null list and null entries are dropped.
     */
    private fun jobItems() = (jobList().adapter as JobListAdapter).list.orEmpty().filterNotNull()
    private fun names() = cards().map { it.findViewById<TextView>(R.id.lblName).text.toString() }
    /**
     * first throws when no card shows that name.
     */
    private fun card(name: String) = cards().first { it.findViewById<TextView>(R.id.lblName).text == name }
    private fun checkedIn(name: String) = card(name).findViewById<TextView>(R.id.lblCheckedIn).text.toString()

    /**
     * The toolbar's right text button opens the dialog whose rows hold the sort orders and the
     * filters entry.
     */
    private fun sortBy(label: String) {
        tap(main.findViewById(R.id.toolbarRightTextButton))
        click(label)
    }

    @Test
    fun jobsOfTheStudioListedAndFetchedAgain() {
        start()
        assertEquals("09/14/2026", card("Maple Grove Elementary").findViewById<TextView>(R.id.lblDate).text)
        assertEquals("no subject checked in yet", "", checkedIn("Maple Grove Elementary"))

        // the reload button fetches the jobs again: a failure shows its toast, the next try lists them
        takeOffDevice("job-3")
        waitFor("job-3 gone") { names() == byDate - "Oak Hill Soccer Club" }
        // Letting earlier work finish before arming the failure makes the 500 land on the reload's
        // own request.
        app.settle()
        // The first reload fails with this status; the second succeeds, as the waits below expect.
        app.server.failNext(500)
        tap(main.findViewById(R.id.btnReload))
        app.settle()
        waitFor("failure shown") { ShadowToast.getTextOfLatestToast()?.contains("500") == true }
        tap(main.findViewById(R.id.btnReload))
        app.settle()
        waitFor("job-3 fetched again") { names() == byDate }

        // the card counts the job's own subjects and those with a photo
        tap(card("Maple Grove Elementary").findViewById(R.id.viewSyncButton))
        // Tapping the card's sync button downloads job-1's subjects, three of them from the
        // server.
        waitFor("subjects of job-1 downloaded") { repo.loadAllStudentsSync("job-1").size == 3 }
        repo.updateStudent(repo.loadAllStudentsSync("job-1").first().copy(localPhotoPath = "/photos/a.jpg"))
        // With one of the three subjects given a localPhotoPath, the card shows
        // checked_in_progress formatted with 1 and 3.
        waitFor("checked in on the card") { checkedIn("Maple Grove Elementary") == main.getString(R.string.checked_in_progress, 1, 3) }
    }

    @Test
    fun searchNarrowsByName() {
        start()
        // The upper-case query still matches Riverside, so the search ignores case.
        jobList().findViewById<EditText>(R.id.txtSearch).setText("RIVER")
        waitFor("one job") { names() == listOf("Riverside High School") }
        click(main.getString(R.string.clear_search))
        waitFor("all jobs") { names() == byDate }
    }

    @Test
    fun sortDialogOrdersByNameAndDate() {
        start()
        sortBy(main.getString(R.string.sort_by_name_asc))
        // Alphabetical order is Maple Grove, Oak Hill, Riverside. Oldest first is byDate reversed.
        waitFor("A to Z") { names() == byDate.sorted() }
        sortBy(main.getString(R.string.sort_by_name_desc))
        waitFor("Z to A") { names() == byDate.sortedDescending() }
        sortBy(main.getString(R.string.sort_by_date_asc))
        waitFor("oldest first") { names() == byDate.reversed() }
        sortBy(main.getString(R.string.sort_by_date_desc))
        waitFor("newest first") { names() == byDate }
    }

    @Test
    fun filterScreenShowsPublishedOrSyncedJobs() {
        start()
        tap(card("Riverside High School").findViewById(R.id.viewSyncButton))
        // job-2 must be synced before filtering, because the synced filter below should leave only
        // it.
        waitFor("job-2 synced") { jobItems().any { it.id == "job-2" && it.syncEnabled && it.syncCompleted } }
        sortBy(main.getString(R.string.filters))
        waitFor("filter screen") { screen() is SelectFilterFragment }
        click(main.getString(R.string.filter_published))
        click(main.getString(R.string.done))
        waitFor("published jobs") { names() == listOf("Maple Grove Elementary", "Oak Hill Soccer Club") }

        sortBy(main.getString(R.string.filters))
        waitFor("filter screen") { screen() is SelectFilterFragment }
        // Each click toggles an option: published is turned off and synced on, leaving only
        // Riverside.
        click(main.getString(R.string.filter_published))
        click(main.getString(R.string.filter_synced))
        click(main.getString(R.string.done))
        waitFor("synced jobs") { names() == listOf("Riverside High School") }

        // taking off the last option falls back to all jobs
        sortBy(main.getString(R.string.filters))
        waitFor("filter screen") { screen() is SelectFilterFragment }
        click(main.getString(R.string.filter_synced))
        // Unchecking the only option shows the all-galleries check even before Done is tapped.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.imgAllGalleriesCheck).visibility)
        click(main.getString(R.string.done))
        waitFor("all jobs") { names() == byDate }
    }

    @Test
    fun leavingTheFilterScreenWithBackKeepsTheFilter() {
        start()
        sortBy(main.getString(R.string.filters))
        waitFor("filter screen") { screen() is SelectFilterFragment }
        click(main.getString(R.string.filter_synced))
        // Back discards the synced click. The full list returns, and reopening shows all galleries
        // checked and synced unchecked.
        main.onBackPressed()
        waitFor("back on the list") { screen() !is SelectFilterFragment && names() == byDate }

        sortBy(main.getString(R.string.filters))
        waitFor("filter screen") { screen() is SelectFilterFragment }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.imgAllGalleriesCheck).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.imgSyncedCheck).visibility)
    }

    @Test
    fun aRotationClosesTheSortDialogAndTheFilterScreen() {
        start()
        tap(main.findViewById(R.id.toolbarRightTextButton))
        // rotate() returns the recreated activity. The sort dialog opened before it must not be
        // showing afterwards.
        main = app.rotate()
        waitFor("dialog closed") { ShadowDialog.getLatestDialog()?.isShowing != true && names() == byDate }

        sortBy(main.getString(R.string.filters))
        waitFor("filter screen") { screen() is SelectFilterFragment }
        main = app.rotate()
        waitFor("back on the list") { screen() !is SelectFilterFragment && names() == byDate }
        sortBy(main.getString(R.string.sort_by_name_asc))
        waitFor("A to Z") { names() == byDate.sorted() }
    }

    @Test
    fun syncButtonTurnsSyncOnAndOffWithConfirmation() {
        start()
        // the progress panel shows while the job's subjects sync (held back here: the stand-in
        // answers no call while its lock is taken), and leaves when they are done
        synchronized(app.server) {
            tap(card("Oak Hill Soccer Club").findViewById(R.id.viewSyncButton))
            waitFor("sync on") { repo.getJob("job-3")!!.syncEnabled }
            waitFor("progress panel shown") { main.findViewById<View>(R.id.progressLayout).visibility == View.VISIBLE }
        }
        waitFor("subjects synced") { repo.loadAllStudentsSync("job-3").size == 1 }
        waitFor("progress panel hidden") { main.findViewById<View>(R.id.progressLayout).visibility != View.VISIBLE }

        // Tapping while sync is on only asks for confirmation. Sync stays on until Disable Syncing
        // is chosen.
        tap(card("Oak Hill Soccer Club").findViewById(R.id.viewSyncButton))
        assertTrue(repo.getJob("job-3")!!.syncEnabled)
        click("Disable Syncing")
        waitFor("sync off") { !repo.getJob("job-3")!!.syncEnabled }
    }

    @Test
    fun aSixthSyncedJobIsRefused() {
        start()
        // five other jobs on the device already synced offline
        bg { app.koin<CaptureDB>().schoolsDao().insertList((1..5).map { Job(id = "other-$it", name = "Other $it", syncEnabled = true) }) }
        tap(card("Riverside High School").findViewById(R.id.viewSyncButton))
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "You can only have 5 jobs for offline use." }
        assertFalse(repo.getJob("job-2")!!.syncEnabled)
    }

    @Test
    fun tappingAJobOpensItsSubjects() {
        start()
        click("Riverside High School")
        waitFor("subjects screen") {
            // The subjects screen shows the job's name, which confirms that the tapped job was the
            // one opened.
            screen() is StudentsFragment && views(main.window.decorView).any { it is TextView && it.isShown && it.text == "Riverside High School" }
        }
    }

    @Test
    fun tabsSwitchBetweenJobsAndAccount() {
        start()
        // The home fragment hosts the tabs; its child manager's bodyFrame holds the current tab's
        // content.
        val home = screen()!!
        click(main.getString(R.string.tab_account))
        waitFor("account tab") { home.childFragmentManager.findFragmentById(R.id.bodyFrame) is AccountFragment }
        assertTrue(main.findViewById<View>(R.id.tabAccount).isSelected)
        click(main.getString(R.string.tab_jobs))
        waitFor("jobs tab") { home.childFragmentManager.findFragmentById(R.id.bodyFrame) is SelectJobFragment && names() == byDate }
    }

    @Test
    fun afterTheAccountTabReloadAndSyncStillWork() {
        start()
        // job-3 taken off the device: to the app, a job on the server that it doesn't hold yet
        takeOffDevice("job-3")
        waitFor("job-3 gone") { names() == byDate - "Oak Hill Soccer Club" }
        click(main.getString(R.string.tab_account))
        click(main.getString(R.string.tab_jobs))
        waitFor("jobs tab") { names() == byDate - "Oak Hill Soccer Club" }
        // As in the reload test, pending work settles before the tap, so the reload's request runs
        // on its own.
        app.settle()
        tap(main.findViewById(R.id.btnReload))
        app.settle()
        waitFor("job-3 fetched again") { names() == byDate }
        tap(card("Oak Hill Soccer Club").findViewById(R.id.viewSyncButton))
        waitFor("sync on") { repo.getJob("job-3")!!.syncEnabled }
    }

    @Test
    fun supportButtonCallsTheMessenger() {
        start()
        // Clearing first means only log entries from this tap are matched.
        ShadowLog.clear()
        tap(main.findViewById(R.id.toolbarRightButton2))
        // with the app's placeholder keys the SDK stays disabled and answers each call with this warning
        assertTrue(ShadowLog.getLogsForTag("Intercom").any { it.msg.contains("initialized incorrectly") })
    }
}
