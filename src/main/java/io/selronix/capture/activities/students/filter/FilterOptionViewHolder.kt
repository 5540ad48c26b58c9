/*
 * Shows one candidate filter value in a row and reports a click with that value and the adapter
 * position.
 */
package io.selronix.capture.activities.students.filter

import android.view.View
import android.widget.TextView
import io.selronix.capture.R
import io.selronix.capture.common.OnItemActionListener

class FilterOptionViewHolder(view: View, itemActionListener: OnItemActionListener<String>) : FilterItemHolder(view, itemActionListener) {
	private val name: TextView

	/**
	 * Set by bind, which must run before any click, since the click listener reads it.
	 */
	private lateinit var item: String

	init {
		name = view.findViewById(R.id.name)

		view.setOnClickListener {
			itemActionListener.onItemClick(item, adapterPosition)
		}
	}

	fun bind(item: String) {
		this.item = item
		name.setText(item)
	}

}
