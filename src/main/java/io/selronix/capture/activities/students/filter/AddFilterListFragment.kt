/*
 * Shows the fields that can still be used as filters and turns a tap into the next filtering step.
 * onCreate takes the shared FilterViewModel from the students fragment held by MainActivity.
 * onViewCreated binds the adapter and mirrors the model's availableFields LiveData into it. A tap
 * on a Flag field proposes the filter at once, while any other field opens FilterListFragment with
 * the gallery details and the field key so that a value can be picked.
 */
package io.selronix.capture.activities.students.filter

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.activities.students.Field
import io.selronix.capture.activities.students.FieldType
import io.selronix.capture.common.GalleryArgsHolder
import io.selronix.capture.common.OnItemActionListener
import io.selronix.capture.startup.MainActivity
import io.selronix.capture.uihelpers.setupAppBarOnScrollAnimation

class AddFilterListFragment : BaseFragment<GalleryArgsHolder>(), GalleryArgsHolder,
    OnItemActionListener<Field> {

    private lateinit var adapter: StringListAdapter<Field>

    override val layoutId = R.layout.add_filter_list_fragment

    /**
     * Stays null when the host is not MainActivity or its students fragment is gone; in that case
     * the list is never filled and taps do nothing.
     */
    private var filterModel: FilterViewModel? = null

    private fun setupToolbar() {
        val toolbar =
            requireView().findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(
            toolbar,
            R.drawable.ic_action_back
        )

        val recyclerView =
            requireView().findViewById<RecyclerView>(R.id.items)
        val appBarLayout =
            requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
        setupAppBarOnScrollAnimation(recyclerView, appBarLayout)
        val toolbarTitle =
            requireView().findViewById<TextView>(R.id.toolbarTitle)
        toolbarTitle.text = "Select Filter"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = StringListAdapter(this)
        val studentsFragment = (activity as? MainActivity)?.studentsFragment?.get() ?: return
        filterModel = studentsFragment.filterModel
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        setupToolbar()
        requireView().findViewById<RecyclerView>(R.id.items)
            .adapter = adapter

        val model = filterModel ?: return

        // Clears any rows left from an earlier view before the LiveData delivers its first value;
        // observing with viewLifecycleOwner removes the observer when the view is destroyed.
        adapter.list = emptyList()
        model.availableFields.observe(viewLifecycleOwner) {
            adapter.list = it
        }
    }

    override fun doEndingActions() {

    }

    override fun onItemClick(item: Field?, position: Int) {
        item ?: return
        val model = filterModel ?: return

        // Flag fields have no options to pick from, so the filter is applied directly
        val info = Field.info(item.key)
        if (info?.type == FieldType.Flag)
        {
            model.proposeFilter("true", item.key)
            onNavigationClick()
            return
        }

        // The selected value is null because no option has been picked yet for this field.
        navigateNext(FilterListFragment(), FilterListArgs(galleryId, galleryName, syncEnabled, item.key,null))

    }
}
