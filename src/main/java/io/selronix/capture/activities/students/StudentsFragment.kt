/*
 * Shows one of two child student lists, either not checked in or checked in, chosen by two tab
 * labels. Above the list sit a name search bar, a horizontal strip of active filter labels and a
 * check-in progress bar. The selected tab is stored in the fragment arguments. Each tab change
 * swaps the body frame and then rebuilds the toolbar, whose buttons depend on the tab and on the
 * edit mode. Search text goes to StudentsViewModel, and FilterViewModel supplies the filter
 * labels; tapping a label, the filter strip or the filters text opens FiltersFragment.
 */
package io.selronix.capture.activities.students

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText

import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.activities.students.filter.FilterLabelsAdapter
import io.selronix.capture.activities.students.filter.FilterTypeItem
import io.selronix.capture.activities.students.filter.FilterViewModel
import io.selronix.capture.activities.students.filter.FiltersFragment
import io.selronix.capture.common.GalleryArgs
import io.selronix.capture.common.OnItemActionListener
import io.selronix.capture.startup.MainActivity
import io.selronix.capture.uihelpers.TouchyRecyclerView

import java.lang.ref.WeakReference

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class StudentsFragment : BaseFragment<StudentsArgsHolder>(),
    StudentsArgsHolder,
    StudentsListFragmentInteractionListener,
    OnItemActionListener<FilterTypeItem> {
    /**
     * Tags for the two child fragments in childFragmentManager, plus the argument key that records
     * which tab is selected.
     */
    companion object {
        private const val CHECKED_IN = "checkedIn"
        private const val STUDENT = "student"
        private const val STUDENT_TAB_SELECTED: String = "STUDENT_TAB_SELECTED"
    }

    override val layoutId: Int = R.layout.students_fragment
    private lateinit var studentFragment: StudentsListFragment
    private lateinit var checkedInFragment: StudentsListFragment
    /**
     * Turned on only from the students tab and turned off by the Done button; it keeps its value
     * while the checked-in tab is shown.
     */
    private var editMode = false
    /**
     * Chooses what the next Mark All tap asks the list to do; it is reset to false each time edit
     * mode is entered.
     */
    private var clear = false
    /**
     * Both view models are created by Koin with galleryId as their parameter.
     */
    private val viewModel by viewModel<StudentsViewModel> { parametersOf(galleryId) }
    val filterModel by viewModel<FilterViewModel> { parametersOf(galleryId) }
    private lateinit var adapter: FilterLabelsAdapter

    // Falls back to the argument value when the view model holds none yet
    private var _syncEnabled: Boolean
        get() {
            // The first read copies the argument value into the view model, so later reads and the
            // setter both work on the view model's value.
            var value = viewModel.syncEnabled.value
            if (value == null) {
                viewModel.syncEnabled.value = syncEnabled
                value = syncEnabled
            }
            return value
        }
        set(value) {
            viewModel.syncEnabled.value = value
        }

    override fun doEndingActions(){
    }

    override fun onFragmentAdded(fragment: StudentsListFragment) {
        //nop
    }

    override fun onItemClick(item: FilterTypeItem?, position: Int) {
        goToFilters()
    }

    override fun onItemClickLong(item: FilterTypeItem?, position: Int)   = super.onItemClickLong(item, position)
    override fun onItemAction(item: FilterTypeItem?, position: Int, action: Int) = super.onItemAction(item, position, action)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity
        // The activity holds only a weak reference, so it does not keep this fragment alive after
        // it is destroyed.
        if (activity is MainActivity) activity.studentsFragment = WeakReference(this)
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        setupToolbar(toolbar, R.drawable.ic_action_back)

        // The no-argument overload sets the title and buttons; setupTabs calls it again through
        // onTabClicked once the tab is known.
        setupToolbar()
        subscribeOnViewModels()

        setupTabs()

        requireView().findViewById<TextView>(R.id.filters).setOnClickListener { goToFilters() }
        requireView().findViewById<TouchyRecyclerView>(R.id.tableFilter).setOnClickListener{ goToFilters() }
        filterModel.resetProposedToCurrent()
        setupList()

        requireView().findViewById<TextInputEditText>(R.id.searchBar).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Both null and empty text hide the Clear button; the name filter gets null only
                // when the text itself is null.
                val done = s == null || s.isEmpty()
                requireView().findViewById<Button>(R.id.btnClear).visibility = if (done) View.GONE else View.VISIBLE
                viewModel.setNameFilter(s?.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        requireView().findViewById<Button>(R.id.btnClear).setOnClickListener {
            // Setting empty text fires afterTextChanged, which hides the button and resets the
            // name filter.
            requireView().findViewById<TextInputEditText>(R.id.searchBar).setText("")
        }
        // Hidden at start because the watcher runs only after the text changes.
        requireView().findViewById<Button>(R.id.btnClear).visibility = View.GONE
    }

    private fun goToFilters() {
        navigateNext(FiltersFragment(), GalleryArgs(galleryId, galleryName, _syncEnabled))
    }

    private fun isStudentTabSelected(): Boolean {
        val args = arguments
        // With no arguments, or no stored key, the students tab opens first.
        return args?.getBoolean(STUDENT_TAB_SELECTED, true) ?: true
    }

    private fun onTabClicked(id: Int) {
        // Exactly one label ends up selected, and the students label's state is what gets stored.
        requireView().findViewById<TextView>(R.id.tabStudent).isSelected = id == requireView().findViewById<TextView>(R.id.tabStudent).id
        requireView().findViewById<TextView>(R.id.tabCheckedIn).isSelected = id == requireView().findViewById<TextView>(R.id.tabCheckedIn).id
        switchToTab(id)
        setStudentTabSelected(requireView().findViewById<TextView>(R.id.tabStudent).isSelected)
        setupToolbar()
    }

    private fun setStudentTabSelected(isSelected: Boolean) {
        // Creates and attaches the arguments bundle if the fragment was started without one.
        val args = arguments ?: Bundle().also { arguments = it }
        args.putBoolean(STUDENT_TAB_SELECTED, isSelected)
    }

    private fun setupList() {
        adapter = FilterLabelsAdapter(this)
        requireView().findViewById<TouchyRecyclerView>(R.id.tableFilter).adapter = adapter
        val lm = LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        // Together with horizontal orientation, this places the first filter label at the right
        // edge.
        lm.reverseLayout = true
        requireView().findViewById<TouchyRecyclerView>(R.id.tableFilter).layoutManager = lm
        // Stays empty until the currentFilterList observer delivers a list.
        adapter.list = listOf()
    }

    private fun setupTabs() {
        // Child fragments already registered under their tags are reused, for example after
        // recreation; otherwise new lists are built with the "NON_CHECKED_IN" or "CHECKED_IN"
        // filter string.
        studentFragment = childFragmentManager.findFragmentByTag(STUDENT) as StudentsListFragment? ?: StudentsListFragment.with(
            StudentsListArgs("NON_CHECKED_IN", galleryId, galleryName, _syncEnabled)
        )
        checkedInFragment = childFragmentManager.findFragmentByTag(CHECKED_IN) as StudentsListFragment? ?: StudentsListFragment.with(
            StudentsListArgs("CHECKED_IN", galleryId, galleryName, _syncEnabled)
        )
        // Restores the stored tab. This also writes the key back, replaces the body and builds the
        // toolbar.
        onTabClicked(requireView().findViewById<TextView>(if (isStudentTabSelected()) R.id.tabStudent else R.id.tabCheckedIn).id)

        requireView().findViewById<TextView>(R.id.tabStudent).setOnClickListener {
            onTabClicked(requireView().findViewById<TextView>(R.id.tabStudent).id)
        }
        requireView().findViewById<TextView>(R.id.tabCheckedIn).setOnClickListener {
            onTabClicked(requireView().findViewById<TextView>(R.id.tabCheckedIn).id)
        }
    }

    private fun setupToolbar() {
        // The edit toolbar appears only on the students tab, so if editMode is still true when
        // returning to that tab, the edit toolbar comes back.
        if (editMode && isStudentTabSelected()) {
            requireView().findViewById<TextView>(R.id.toolbarTitle).text = "Mark Absent"
            showRightButtons(false)
            setRightButtonText(R.string.done) {
                // Edit mode is switched off in the list before its absent changes are committed,
                // and the toolbar is then rebuilt in normal mode.
                editMode = !editMode
                studentFragment.toggleEditMode(editMode)
                studentFragment.commitAbsentChanges()
                setupToolbar()
            }
            // The label starts as Mark All; tapMarkAll alternates it with Clear All.
            setLeftButtonText(R.string.mark_all ) {
                tapMarkAll()
            }
            requireView().findViewById<ImageButton>(R.id.toolbarRightButton2).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.toolbarLeftTextButton).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.toolbarRightTextButton).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.toolbarTitle).text = galleryName

            if (isStudentTabSelected()) {
                setRightButtonImg(R.drawable.ic_add_circle_24px) { addStudent() }

                setRightButton2Img(R.drawable.ic_person_xmark_circle) {
                    editMode = !editMode
                    // Entering edit mode makes the first Mark All tap pass false again.
                    if(editMode) clear = false
                    studentFragment.toggleEditMode(editMode)
                    setupToolbar()
                }
            } else {
                // The checked-in tab shows neither right button.
                showRightButtons(false)
            }
            requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_action_back)
        }
    }

    private fun showRightButtons(show: Boolean) {
        if(show) {
            requireView().findViewById<ImageButton>(R.id.toolbarRightButton).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.toolbarRightButton2).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageButton>(R.id.toolbarRightButton).visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.toolbarRightButton2).visibility = View.GONE
        }
    }

    private fun addStudent() {
        navigateNext(AddStudentFragment(), GalleryArgs(galleryId, galleryName, _syncEnabled))
    }

    private fun subscribeOnViewModels() {
        viewModel.checkedInStudentsProgress.observe(viewLifecycleOwner) { value ->
            requireView().findViewById<ProgressBar>(R.id.progressBarStudentList).max = value.y
            requireView().findViewById<ProgressBar>(R.id.progressBarStudentList).progress = value.x
            requireView().findViewById<TextView>(R.id.progressLabel).text = getString(R.string.checked_in_progress, value.x, value.y)
        }
        filterModel.currentFilterList.observe(viewLifecycleOwner) { fl ->
            adapter.list = fl ?: listOf()
        }
    }

    private fun switchToTab(tabId: Int) {
        // Any id other than tabCheckedIn selects the not-checked-in list.
        val (fragment, name) = if (tabId == R.id.tabCheckedIn) checkedInFragment to CHECKED_IN else studentFragment to STUDENT
        // Replacing under the tag lets setupTabs find the same fragment again later.
        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.replace_grow_fade_in, R.anim.replace_shrink_fade_out)
            .replace(R.id.bodyFrame, fragment, name)
            .commit()
    }

    private fun tapMarkAll() {
        // Passes the current flag and then flips it. The first tap calls markAll(false) and
        // relabels the button Clear All; the second calls markAll(true) and sets the label back to
        // Mark All.
        studentFragment.markAll(clear)
        clear = !clear
        val buttonLabel = if (clear) R.string.clear_all else R.string.mark_all
        requireView().findViewById<TextView>(R.id.toolbarLeftTextButton).setText(buttonLabel)
    }
}
