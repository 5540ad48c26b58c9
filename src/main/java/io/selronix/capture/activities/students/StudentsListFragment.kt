/*
 * Shows one tab of a gallery's students, either checked in or not checked in, as a list with an
 * A–Z side index, backed by a StudentsViewModel scoped to the parent fragment.
 * subscribeOnViewModels turns each new student list into list items plus a letter-to-position
 * table that the side index uses to scroll. Scrolling or tapping the index shows the index, and a
 * main-thread Handler hides it once activity stops. Taps open capture or student info.
 * onActivityCreated offers to enable syncing once and refreshes from the API while syncing is off.
 */
package io.selronix.capture.activities.students

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.selronix.capture.BaseFragment
import io.selronix.capture.DialogOption
import io.selronix.capture.R
import io.selronix.capture.isNetworkAvailable
import io.selronix.capture.showDialog
import io.selronix.capture.toPx
import io.selronix.capture.activities.capture.CameraArgs
import io.selronix.capture.activities.capture.CaptureFragment
import io.selronix.capture.activities.capture.StudentInfoArgs
import io.selronix.capture.activities.students.filter.FilterViewModel
import io.selronix.capture.common.OnItemActionListener
import io.selronix.capture.database.Subject
import io.selronix.capture.networking.Status
import io.selronix.capture.startup.MainActivity
import io.selronix.capture.uihelpers.alert
import kotlinx.android.synthetic.main.students_list_fragment.*

class StudentsListFragment : BaseFragment<StudentListArgsHolder>(), StudentListArgsHolder, OnItemActionListener<Subject> {
    private var listener: StudentsListFragmentInteractionListener? = null
    internal lateinit var adapter: StudentsAdapter
    override val layoutId = R.layout.students_list_fragment
    private lateinit var _handler: Handler
    var _showing = false
    private var filterModel: FilterViewModel? = null

    // Kept in the parent-scoped view model rather than in this fragment, so the enable-sync dialog
    // is not offered again when this fragment is recreated under the same parent.
    private var _hasShown
        get() = viewModel.hasShownDialog.value ?: false
        set(value) {
            viewModel.hasShownDialog.value = value
        }

    private var _syncEnabled
        get() = viewModel.syncEnabled.value ?: syncEnabled.also { viewModel.syncEnabled.value = it }
        private set(value) {
            viewModel.syncEnabled.value = value
        }

    internal val viewModel by lazy {
        // requireParentFragment throws if this fragment has no parent fragment, so the view model
        // can only be reached once attached under one.
        ViewModelProviders.of(requireParentFragment()).get(StudentsViewModel::class.java)
    }

    // One slot per letter A–Z, each holding the adapter position that letter scrolls to; failures
    // reset posForIndex back to this all-zero array.
    internal val posForIndexInit = Array(26) { 0 }
    internal var posForIndex = posForIndexInit
    private val mappedChars = arrayOf('A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z')

    private val _timerTask = Runnable {
        hideIndex()
    }

    private fun setupList() {
        // Must run before subscribeOnViewModels, whose observers use the lateinit adapter.
        adapter = StudentsAdapter(_syncEnabled, this, items)

        items.also { view ->
            view.adapter = adapter
            view.layoutManager = LinearLayoutManager(requireActivity())
            view.addOnScrollListener(onScrollListener)
        }
        swipeRefreshLayout.setColorSchemeResources(R.color.text_black)
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.refresh(galleryId)
        }
    }


    private fun subscribeOnViewModels() {
        val liveData = if (listType == "CHECKED_IN") viewModel.checkedInStudents else viewModel.nonCheckedInStudents

        // Both tabs' lists follow the sync setting, whichever of them turned it on.
        viewModel.syncEnabled.observe(viewLifecycleOwner, Observer { if (it != null) adapter.updateSync(it) })

        liveData.observe(viewLifecycleOwner, Observer { it ->
            val list = mutableListOf<Char>()
            val listPositions = mutableListOf<Int>()
            val _posForIndex = Array(26) { 0 }
            var previousHeader = ""

            // Records the first character of each new header with the position where it starts;
            // e.g. headers A, A, C give list [A, C] and listPositions [0, 2].
            for (i in 1..it.size) {
                val subj = it[i - 1]
                val header = subj.header()

                if (header != previousHeader) {
                    list.add(header.first().toUpperCase())
                    listPositions.add(i - 1)
                    previousHeader = header
                }
            }

            // letters without students point at the position of the previous letter
            for (i in 0 until 26) {
                // Continuing the example, A maps to 0, B has no entry and inherits 0, C maps to 2,
                // and D through Z inherit 2; an empty list leaves every letter at 0.
                val prev = if (i > 0) _posForIndex[i - 1] else 0
                val ix = list.indexOf(mappedChars[i])

                _posForIndex[i] = if (ix == -1) prev else listPositions[ix]
            }

            // An unchanged subject keeps its item: the diff leaves its row bound to that item, and taps select on it.
            val shown = adapter.list.orEmpty().associateBy { item -> item.subject }
            val items = it.map {
                // New items start selected when the subject is absent, so selection mirrors the
                // absent flag that commitAbsentChanges writes back.
                shown[it] ?: SubjectListItem(subject = it, isSelected = it.absent)
            }
            adapter.updateList(items) {
                // The index table is swapped in the updateList callback rather than before the
                // update, keeping it paired with the list it was built from.
                posForIndex = _posForIndex
            }
        })

        viewModel.studentsState.observe(viewLifecycleOwner, Observer {
            // The pull-to-refresh spinner is skipped while the first row is the loading row, which
            // already shows progress.
            swipeRefreshLayout.isRefreshing = it?.status == Status.RUNNING && adapter.getItemViewType(0) != adapter.loadingViewType

            when (it?.run { status }) {
                Status.FAILED -> {
                    // Host-resolution failures are not reported while syncing is on; every other
                    // failure, and every failure with syncing off, goes to handleFailure.
                    if (it.msg?.contains("Unable to resolve host") != true || !_syncEnabled) {
                        handleFailure(it.code, it.msg, it.errorMsg)
                    }

                    viewModel.clearRequest()

                    // Without sync there is no local copy to fall back on, so the list is emptied
                    // and the index reset.
                    if (!_syncEnabled) {
                        adapter.updateList(listOf(), {
                            posForIndex = posForIndexInit
                        })
                    }
                }
                else -> {}
            }
        })

        print(liveData.value?.size)
    }

    // Item selection means absent: only items whose selection differs from the stored flag get the
    // new absent value and isDirty = true; e.g. absent=false with isSelected=true becomes
    // absent=true, isDirty=true, while unchanged subjects are passed on as plain copies.
    fun commitAbsentChanges() {
        viewModel.updateSubjects((adapter.list ?: listOf()).map {
            var subject = it.subject.copy()
            if (subject.absent != it.isSelected) {
                subject = it.subject.copy(absent = it.isSelected, isDirty = true)
            }
            subject
        }) {

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // While syncing is off the view model is told to wait for the API.
        viewModel.waitForApi.value = !_syncEnabled

        if (!_syncEnabled) {
            // The dialog is offered at most once per parent-scoped view model; the refresh below
            // still runs every time syncing is off.
            if (!_hasShown) {
                _hasShown = true

                showDialog(null,
                        "Syncing is not enabled on this gallery. In order to access the gallery offline, it must be enabled. Would you like to enable it?",
                        DialogOption("Enable Syncing", {
                            // With no context, the network is treated as available.
                            viewModel.toggleSync(galleryId, context?.isNetworkAvailable() ?: true,
                                    onSuccess = {
                                        // The sync-flag observer rebinds both tabs' lists.
                                        _syncEnabled = true

                                        viewModel.waitForApi.value = false
                                    },
                                    onFail = {
                                        showErrorMessage("Max synced jobs reached. Try unsyncing another job.")
                                    }
                            )
                        }),
                        DialogOption("Cancel")
                )
            }

            viewModel.refresh(galleryId)
        }
    }

    // The listener comes from the host context first, then the parent fragment; a parent fragment
    // that does not implement it makes showError throw, while no parent at all leaves the listener
    // null.
    override fun onAttach(context: Context) {
        super.onAttach(context)

        fun showError() {
            throw RuntimeException(context.toString() + " must implement " +
                    StudentsListFragmentInteractionListener::class.simpleName)
        }

        val act =
        if (context is StudentsListFragmentInteractionListener) {
            context
        } else if (parentFragment is StudentsListFragmentInteractionListener) {
            parentFragment as StudentsListFragmentInteractionListener
        } else if (parentFragment != null) {
            showError()
            null
        } else {
            null
        }

        listener = act
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If any step yields null, the elvis return leaves filterModel null and setFilter later
        // receives an empty list.
        filterModel = (activity as? MainActivity)?.studentsFragment?.get()?.filterModel ?: return
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Created before setupList because its scroll listener calls triggerActivity, which posts
        // to this handler.
        _handler = Handler(Looper.getMainLooper())

        setupList()

        // The filter is applied before subscribing, so the first list delivered to the observers
        // is already filtered.
        viewModel.setFilter(filterModel?.currentFilterList?.value ?: listOf())

        subscribeOnViewModels()

        listener?.onFragmentAdded(this)

        // it is a letter index 0–25 into posForIndex.
        viewIndex.onSelectedIndex = {
            val index = posForIndex[it]

            items.scrollToPosition(index)
            triggerActivity()
        }
    }

    fun toggleEditMode(isOn: Boolean) {
        adapter.toggleEditMode(isOn)
    }

    // The flag is inverted: markAll() selects every item, markAll(true) clears every selection.
    fun markAll(check: Boolean = false) {
        for (item in adapter.list ?: listOf()) {
            item.isSelected = !check
        }
        adapter.changedAllSelection()
    }

    // The argument is converted by toPx and animated over 250 ms: 0 puts the index in place, 32
    // shifts it 32 converted units to the right.
    fun setLeftMarginIndex(toPx: Int) {
        val px = toPx.toPx()
        viewIndex?.let {
            it.animate()?.setDuration(250L)?.translationX(px.toFloat())?.start()
        }
    }

    fun showIndex() {
        // The _showing guard keeps repeated calls from restarting the animation.
        if (_showing) {
            return
        }

        _showing = true

        setLeftMarginIndex(0)
    }

    fun hideIndex() {
        if (!_showing) {
            return
        }

        _showing = false

        setLeftMarginIndex(32)
    }

    // Each call cancels the pending hide and reposts it, so the index hides 1250 ms after the last
    // scroll or index tap.
    fun triggerActivity() {
        showIndex()
        _handler.run {
            removeCallbacks(_timerTask)
            postDelayed(_timerTask, 1250)
        }
    }

    override fun onItemAction(item: Subject?, position: Int, action: Int) {
        when (action) {
            // ACTION_DELETE asks the user to confirm before deleting the student.
            ACTION_DELETE -> {
                activity!!.alert("Delete?", null) {
                    positiveButton(R.string.ok) { dialog ->
                        viewModel.deleteStudent(item)
                        dialog.dismiss()
                    }
                    negativeButton("Cancel") { dialog ->
                        dialog.dismiss()
                    }
                }.show()
            }

            ACTION_SYNC_ERROR -> {
                activity!!.alert(item?.syncError
                        ?: getString(R.string.error_unable_to_sync_student), null) {
                    positiveButton("ok") { dialog ->
                        dialog.dismiss()
                    }

                    // Retry is only offered when there is a student to retry.
                    if (item != null) {
                        negativeButton(R.string.retry) { dialog ->
                            dialog.dismiss()
                            viewModel.retrySyncError(item)
                        }
                    }
                }.show()
            }
        }
    }

    override fun onItemClick(item: Subject?, position: Int) {
        item ?: return
        // A student neither checked in nor absent goes to capture; any other goes to the student
        // info screen.
        if (!item.isCheckedIn() && !item.absent) {
            navigateNext(CaptureFragment(), CameraArgs(item.id, galleryId, galleryName, _syncEnabled, false))
        } else {
            navigateNext(io.selronix.capture.activities.capture.StudentInfoFragment(), StudentInfoArgs(item.id, galleryId, galleryName, _syncEnabled))
        }
    }

    override fun onItemClickLong(item: Subject?, position: Int) {
        item ?: return

        // A long press opens the student's details dialog, and the two callbacks go to capture or
        // the student info screen.
        StudentInfoFragment.show(childFragmentManager, item.id, galleryId, _syncEnabled, {
            navigateNext(CaptureFragment(), CameraArgs(item.id, galleryId, galleryName, _syncEnabled, false))
        }, {
            navigateNext(io.selronix.capture.activities.capture.StudentInfoFragment(), StudentInfoArgs(item.id, galleryId, galleryName, _syncEnabled))
        })
    }

    val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(view, dx, dy)

            triggerActivity()
        }
    }

    companion object {
        /**
         * The fragment's arguments come straight from args.data.
         */
        fun with(args: StudentsListArgs): StudentsListFragment {
            val frag = StudentsListFragment()
            frag.arguments = args.data
            return frag
        }
    }
}
