/*
 * Adapter for the list of filter types, with one row per FilterTypeItem and null entries allowed.
 * When both the old and new lists are non-empty, it computes a DiffUtil diff on a background
 * thread and dispatches the updates on the UI thread; otherwise it defers to the base adapter.
 * Rows are matched by field key, compared by data-class equality and tagged with a payload naming
 * the kind of change.
 */
package io.selronix.capture.activities.students.filter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import io.selronix.capture.R
import io.selronix.capture.common.BaseAdapter
import io.selronix.capture.common.OnItemActionListener
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FilterTypeAdapter(private val itemActionListener: OnItemActionListener<FilterTypeItem>) : BaseAdapter<FilterTypeItemHolder, FilterTypeItem?>() {

	override fun onListChanged(oldList: List<FilterTypeItem?>?, newList: List<FilterTypeItem?>?) {
		if (oldList == null || newList == null || oldList.isEmpty() || newList.isEmpty()) {
			return super.onListChanged(oldList, newList)
		}
		doAsync {
			// The casts are unchecked, so entries can still be null at runtime; the callback below
			// handles that.
			val diffResult = DiffUtil.calculateDiff(FilterTypeItemsDiffCallback(oldList as List<FilterTypeItem>, newList as List<FilterTypeItem>))
			uiThread { diffResult.dispatchUpdatesTo(this@FilterTypeAdapter) }
		}
	}

	class FilterTypeItemsDiffCallback(private val oldList: List<FilterTypeItem>, private val newList: List<FilterTypeItem>) : DiffUtil.Callback() {
		override fun getOldListSize(): Int {
			return oldList.size
		}

		override fun getNewListSize(): Int {
			return newList.size
		}

		/**
		 * Null entries match only each other, so a null row keeps its identity across updates.
		 */
		override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
			val oldItem = oldList[oldItemPosition]
			val newItem = newList[newItemPosition]
			return if (oldItem == null && newItem == null) {
				true
			} else if (oldItem == null || newItem == null) {
				false
			} else {
				oldItem.field.key == newItem.field.key
			}
		}

		override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
			val oldItem = oldList[oldItemPosition]
			val newItem = newList[newItemPosition]
			return if (oldItem == null && newItem == null) {
				true
			} else if (oldItem == null || newItem == null) {
				false
			} else {
				oldItem == newItem
			}
		}

		/**
		 * A changed current value yields UPDATE_FILTER, for example A to B; equal current values
		 * with other differences yield SOFT_UPDATE.
		 */
		override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
			val oldItem = oldList[oldItemPosition]
			val newItem = newList[newItemPosition]

			return if (oldItem == null && newItem == null) {
				SOFT_UPDATE
			} else if (oldItem == null || newItem == null) {
				UPDATE_FILTER
			} else {
				if (oldItem.current != newItem.current) {
					UPDATE_FILTER
				} else {
					SOFT_UPDATE
				}
			}
		}

	}

	override fun onBindViewHolder(viewHolder: FilterTypeItemHolder, layoutResource: Int, position: Int) {
		viewHolder.bind(getItem(position))
	}

	/**
	 * Every row uses one layout, and its resource id serves as the view type inflated in
	 * onCreateViewHolder.
	 */
	override fun itemViewType(position: Int): Int {
		return R.layout.item_filter_type
	}

	override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): FilterTypeItemHolder {
		return FilterTypeViewHolder(inflater.inflate(viewType, parent, false), itemActionListener)
	}

	companion object {
		const val SOFT_UPDATE = "SOFT_UPDATE"
		const val UPDATE_FILTER = "UPDATE_FILTER"
	}

}
