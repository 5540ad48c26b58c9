/*
 * Base holder for filter-type rows: keeps the click listener for subclasses and binds a possibly
 * null item.
 */
package io.selronix.capture.activities.students.filter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.selronix.capture.common.OnItemActionListener

abstract class FilterTypeItemHolder(view: View, protected val itemActionListener: OnItemActionListener<FilterTypeItem>) : RecyclerView.ViewHolder(view) {
	abstract fun bind(item: FilterTypeItem?)
}
