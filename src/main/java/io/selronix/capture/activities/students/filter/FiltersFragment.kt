/*
 * Shows the filters in use for a gallery's student list, and lets the user clear them, edit or
 * remove one, add another, and then apply the changes. Every action goes through a FilterViewModel
 * taken from the students fragment, so both screens share one set of filters. Edits change only
 * the model's proposed filters. The Apply button copies them to current and navigates back.
 * onCreate must set the adapter and model before onViewCreated uses them, and each change then
 * calls updateList followed by updateUI.
 */
package io.selronix.capture.activities.students.filter

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.activities.students.Field
import io.selronix.capture.activities.students.FieldType
import io.selronix.capture.common.GalleryArgs
import io.selronix.capture.common.GalleryArgsHolder
import io.selronix.capture.common.OnItemActionListener
import io.selronix.capture.startup.MainActivity
import io.selronix.capture.uihelpers.setupAppBarOnScrollAnimation

class FiltersFragment : BaseFragment<GalleryArgsHolder>(), GalleryArgsHolder, OnItemActionListener<FilterTypeItem> {
    override val layoutId: Int = R.layout.filters_fragment

    /**
     * Stays null when MainActivity or its students fragment is missing, and every method below
     * then returns early.
     */
    private var filterModel: FilterViewModel? = null
    private lateinit var adapter: FilterTypeAdapter

    override fun doEndingActions() {
        //nothing
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        setupToolbar(toolbar, R.drawable.ic_action_back)
        val recyclerView: RecyclerView = requireView().findViewById(R.id.items)
        val appBar: AppBarLayout = requireView().findViewById(R.id.appBarLayout)
        setupAppBarOnScrollAnimation(recyclerView, appBar)
        requireView().findViewById<TextView>(R.id.toolbarTitle).text = galleryName
        requireView().findViewById<TextView>(R.id.toolbarRightTextButton).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.toolbarRightTextButton).setText(R.string.clear_all)
        // Clear all resets only the proposed filters, so the current ones are unchanged until
        // Apply is pressed. The list is rebuilt before the button states are recomputed.
        requireView().findViewById<TextView>(R.id.toolbarRightTextButton).setOnClickListener {
            filterModel?.clearProposedFilters()
            updateList()
            updateUI()
        }
        updateUI()
    }

    /**
     * Clear all is shown enabled, in blue, only while some filter is selected. Apply is enabled
     * only when the proposed filters differ from the current ones.
     */
    private fun updateUI() {
        val model = filterModel ?: return
        if (model.anyFiltersSelected()) {
            requireView().findViewById<TextView>(R.id.toolbarRightTextButton).setTextColor(
                    resources.getColor(R.color.selected_blue)
            )
            requireView().findViewById<TextView>(R.id.toolbarRightTextButton).isEnabled = true
        } else {
            requireView().findViewById<TextView>(R.id.toolbarRightTextButton).setTextColor(
                    resources.getColor(R.color.text_black_disabled)
            )
            requireView().findViewById<TextView>(R.id.toolbarRightTextButton).isEnabled = false
        }
        requireView().findViewById<Button>(R.id.btnCta).isEnabled = model.isProposedDifferentFromCurrent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = FilterTypeAdapter(this)
        // If the chain yields null, the return happens before the assignment, so filterModel keeps
        // its initial null.
        filterModel = (activity as? MainActivity)?.studentsFragment?.get()?.filterModel ?: return
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        setupToolbar()
        requireView().findViewById<RecyclerView>(R.id.items).adapter = adapter
        // Saves the proposed filters as current, then leaves the screen through the same path as
        // the back icon.
        requireView().findViewById<Button>(R.id.btnCta).setOnClickListener {
            filterModel?.saveProposedAsCurrent()
            onNavigationClick()
        }
        // Posted to the RecyclerView so the first fill runs after the view is attached, not during
        // onViewCreated.
        requireView().findViewById<RecyclerView>(R.id.items).post {
            updateList()
        }
    }

    fun updateList() {
        val model = filterModel ?: return
        // Each model item goes through copy() before it reaches the adapter.
        val list: MutableList<FilterTypeItem?> = model.filterList.map { it.copy() }.toMutableList()
        // trailing null entry is the "add filter" row
        list.add(null)
        adapter.list = list
    }

    override fun onItemClick(item: FilterTypeItem?, pos: Int) {
        // A null item can only be the trailing row added in updateList, so it opens the screen for
        // adding a filter.
        if (item == null) {
            navigateNext(
                    AddFilterListFragment(),
                    GalleryArgs(galleryId, galleryName, syncEnabled)
            )
            return
        }

        val model = filterModel ?: return
        val fld = item.field
        // Flag fields are removed at once on tap. Every other type opens a value list for that
        // field key, seeded with the item's current value.
        if (Field.info(fld.key)?.type == FieldType.Flag) {
            model.removeFilter(item)
            updateList()
            updateUI()
            return
        }
        navigateNext(
                FilterListFragment(),
                FilterListArgs(galleryId, galleryName, syncEnabled, fld.key, item.current)
        )
    }
}
