/*
 * Lets the user pick one value for a single field's filter from a list built out of the subjects
 * the shared filter model returns. onCreate borrows the filter model from MainActivity's students
 * fragment. onViewCreated then builds _field from fieldKey, sets up the toolbar and fills the
 * list, in that order, since the toolbar reads _field and the option callback writes to the
 * adapter. A tapped value either replaces selectedValue or is proposed as a new filter, and the
 * fragment then pops back to FiltersFragment.
 */
package io.selronix.capture.activities.students.filter

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.activities.students.Field
import io.selronix.capture.common.OnItemActionListener
import io.selronix.capture.startup.MainActivity
import io.selronix.capture.uihelpers.setupAppBarOnScrollAnimation
import java.util.Locale

const val FIELD_KEY = "FIELD_KEY"

const val SELECTED_VALUE = "SELECTED_VALUE"

class FilterListFragment : BaseFragment<FilterListArgsHolder>(), FilterListArgsHolder, OnItemActionListener<String> {
	/**
	 * Stays null when the activity is not MainActivity or its students fragment is gone; every
	 * filterModel?. call then does nothing and the list stays empty.
	 */
	var filterModel: FilterViewModel? = null

	override val layoutId = R.layout.filters_list_fragment

	private lateinit var adapter: FilterItemsAdapter

	private lateinit var _field: Field

	private fun setupList() {
		adapter = FilterItemsAdapter(this)
		val recyclerview = view!!.findViewById<RecyclerView>(R.id.items)
		recyclerview.adapter = adapter

		buildOptions()
	}

	private fun setupToolbar() {
		val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
		setupToolbar(toolbar, R.drawable.ic_action_back)
		val recyclerview = requireView().findViewById<RecyclerView>(R.id.items)
		setupAppBarOnScrollAnimation(recyclerview, requireView().findViewById<AppBarLayout>(R.id.appBarLayout))
		val toolbarTitle: TextView = requireView().findViewById(R.id.toolbarTitle)
		toolbarTitle.text = _field.placeHolder()

		// A Clear button appears only when an existing value is being edited; it removes that
		// filter before navigating back.
		if (selectedValue != null) {
			requireView().findViewById<TextView>(R.id.toolbarRightTextButton).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.toolbarRightTextButton).setText(R.string.clear)
			requireView().findViewById<TextView>(R.id.toolbarRightTextButton).setOnClickListener {
				filterModel?.removeFilter(fieldKey, selectedValue)
				onNavigationClick()
			}
		}
	}

	/**
	 * Values already used by a proposed filter of this field are skipped, and filters with a null current add
	 * nothing. The sets drop duplicate values and keep first-seen order before sorting.
	 */
	fun buildOptions() {
		val proposedFilters = filterModel?.filterList ?: emptyList<FilterTypeItem>()
		filterModel?.filteredSubjects(_field, true) { students ->
			// Values already taken by proposed filters of this field are not offered again
			val proposedValues = LinkedHashSet<String>()
			proposedFilters.filter { it.field.key == _field.key }.forEach { field ->
				val current = field.current ?: return@forEach

				proposedValues.add(current)
			}

			val options = LinkedHashSet<String>()
			students.forEach { student ->
				val statValue = _field.valueForSubject(student) ?: return@forEach

				if (proposedValues.contains(statValue)) return@forEach

				options.add(statValue)
			}
			// Sorting compares upper-cased text, so case is ignored and ties keep set order:
			// options b, A, a sort to A, a, b.
			adapter.list = options.toList().sortedBy { it.uppercase(Locale.getDefault()) }
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val mainRoot = (activity as? MainActivity)?.studentsFragment?.get() ?: return
		filterModel = mainRoot.filterModel
	}

	override fun onViewCreated(savedInstanceState: Bundle?) {
		_field = Field(fieldKey)
		setupToolbar()
		setupList()
	}

	override fun onItemClick(item: String?, position: Int) {
		val selectedValue = selectedValue
		// A non-null selectedValue means an existing filter is being edited, so it is replaced by
		// the tapped value; otherwise the value is proposed as a new filter.
		if (item != null && selectedValue != null) {
			filterModel?.updatedFilter(fieldKey, selectedValue, item)
		} else {
			filterModel?.proposeFilter(item, fieldKey)
		}
		popTo(FiltersFragment::class.simpleName)
	}

}
