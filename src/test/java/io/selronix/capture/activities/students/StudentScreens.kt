/*
 * Test helper that drives the subjects screens of a running app through the rule. openJob must run
 * first: it signs in, launches, can turn sync on for the job in the repository, opens the job and
 * sets main. Every later lookup and tap goes through main. Views are found by walking the tree
 * from the showing dialog or the activity and matching shown text, hints or ids. Waits poll by
 * stepping the main looper, and a timed-out wait reports every text on screen.
 */
package io.selronix.capture.activities.students

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import io.selronix.capture.BaseActivity
import io.selronix.capture.CaptureRule
import io.selronix.capture.R
import io.selronix.capture.activities.jobs.SchoolItem
import io.selronix.capture.common.BaseAdapter
import io.selronix.capture.database.Subject
import io.selronix.capture.repo.JobsRepository
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Drives the subjects screens of a running app the way a user does: taps, long presses, typing. */
class StudentScreens(private val app: CaptureRule) {
    /**
     * Set by openJob; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var main: Activity
    val repo get() = app.koin<JobsRepository>()

    /** Lets time pass on the main looper (animations, delayed posts, frames) and runs what is due. */
    fun step(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Rethrows a timeout from app.waitUntil with the shown texts appended, keeping the first
     * exception as its cause.
     */
    fun waitFor(what: String, condition: () -> Boolean) = try {
        app.waitUntil(what) { step(); condition() }
    } catch (e: IllegalStateException) {
        throw IllegalStateException("${e.message}; screen: ${texts()}", e)
    }

    /** Lets background work (Room, coroutines) run for a while, as on a device between two taps. */
    fun pause(ms: Long = 500) {
        // Counts wall-clock time, not looper time. With the default 500 ms and 10 ms sleeps there
        // are at most 50 passes, each advancing the looper 50 ms, so other threads get real time
        // to run.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { step(); Thread.sleep(10) }
    }

    /** Signs in, starts the app, taps the job (sync turned on first when [synced]) and waits for its subjects. */
    fun openJob(jobId: String, name: String, synced: Boolean = false) {
        app.signIn()
        main = app.launch()
        app.settle()
        waitFor("job $name listed") { text(name) != null }
        if (synced) waitFor("job $name synced on its card") {
            // Inside the poll: a pass that finds sync off writes syncEnabled = true; passes after
            // that only wait for the card's item to show it.
            repo.getJob(jobId)!!.takeIf { !it.syncEnabled }?.let { repo.updateSchool(it.apply { syncEnabled = true }) }
            jobItems().any { it.id == jobId && it.syncEnabled }
        }
        click(name)
        waitFor("subjects screen") { fragment() is StudentsFragment }
    }

    /**
     * Collects items from every list adapter on screen, not only the jobs list, and keeps just the
     * SchoolItem entries.
     */
    private fun jobItems(): List<SchoolItem> = views(main.window.decorView).filterIsInstance<RecyclerView>()
        .mapNotNull { (it.adapter as? BaseAdapter<*, *>)?.list }.flatten().filterIsInstance<SchoolItem>()

    fun fragment(): Fragment? = (main as BaseActivity<*>).currentFragment

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf()

    private fun shown(v: View): Boolean = v.isShown

    /** The shown TextView (or button) with this text, on the activity or in the dialog on top. */
    fun text(text: String, root: View = top()): TextView? =
        views(root).filterIsInstance<TextView>().firstOrNull { shown(it) && it.text.toString() == text }

    fun texts(root: View = top()): List<String> =
        views(root).filterIsInstance<TextView>().filter { shown(it) && it.text.isNotBlank() }.map { it.text.toString() }

    /** Names on the list tab that is showing, top to bottom. */
    fun names(): List<String> = list()?.let { rv ->
        (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() }
    } ?: listOf()

    /**
     * The first shown RecyclerView with the items id is taken, so hidden tabs' lists are ignored.
     */
    fun list(): RecyclerView? = views(main.window.decorView).filterIsInstance<RecyclerView>()
        .firstOrNull { it.id == R.id.items && it.isShown }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun top(): View = dialog()?.window?.decorView ?: main.window.decorView

    /** Taps the row or control showing [label]. */
    fun click(label: String) {
        val view = text(label) ?: error("no \"$label\" on screen: ${texts()}")
        tap(view)
    }

    fun tap(view: View) {
        var v: View = view
        while (!v.isClickable && v.parent is View && v.parent !is RecyclerView) v = v.parent as View
        check(v.performClick()) { "tapping $v did nothing" }
        step()
    }

    fun longPress(label: String) {
        var v: View = text(label) ?: error("no \"$label\" on screen: ${texts()}")
        // Unlike tap, climbs to the row itself, the direct child of the RecyclerView, so the label
        // must sit inside a list row.
        while (v.parent !is RecyclerView) v = v.parent as View
        check(v.performLongClick())
        step()
    }

    fun clickId(id: Int) = tap(main.findViewById<View>(id))

    /** Picks item [label] of the list dialog on top. */
    fun pickItem(label: String) {
        // The showing dialog must be an AlertDialog with a list.
        val list = (dialog() as AlertDialog).listView
        // Compares each adapter item's toString() with label; first throws when none matches.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // The list's item click listener receives index as both position and id; no row view is
        // passed.
        list.performItemClick(null, index, index.toLong())
        step()
    }

    /** The shown text field with this hint. */
    fun field(hint: String): EditText? = views(main.window.decorView).filterIsInstance<EditText>()
        .firstOrNull { it.isShown && it.hint?.toString() == hint }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Searches only job-1's subjects and returns null when the id is absent.
     */
    fun subject(id: String): Subject? = repo.loadAllStudentsSync("job-1").firstOrNull { it.id == id }
}
