/*
 * Binds one filter-type row. A null item draws the accent-coloured Add Filter row. A real item
 * shows its field name, its chosen value when there is one, and a chevron unless the field is a
 * Flag. Clicks report whichever item was bound last, null included, with the adapter position.
 */
package io.selronix.capture.activities.students.filter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.selronix.capture.R
import io.selronix.capture.activities.students.Field
import io.selronix.capture.activities.students.FieldType
import io.selronix.capture.common.OnItemActionListener
import io.selronix.capture.uihelpers.res

open class FilterTypeViewHolder(view: View, itemActionListener: OnItemActionListener<FilterTypeItem>) : FilterTypeItemHolder(view, itemActionListener) {
	private val name: TextView
	private val filter: TextView
	private val chevron: ImageView
	private var item: FilterTypeItem? = null

	override fun bind(item: FilterTypeItem?) {
		this.item = item
		if (item != null) {
			bindItem(item)
		} else {
			name.text = "Add Filter"
			name.setTextColor(res.getColor(R.color.colorAccent))
			filter.visibility = View.GONE
			chevron.visibility = View.GONE
		}
	}

	fun bindItem(item: FilterTypeItem) {
		name.text = item.field.placeHolder()
		// The "Add Filter" row's accent colour is reset, since holders are recycled.
		name.setTextColor(res.getColor(android.R.color.black))
		// Flag fields hide both the value and the chevron, whatever current holds.
		if (Field.info(item.field.key)?.type == FieldType.Flag) {
			filter.visibility = View.GONE
			chevron.visibility = View.GONE
		} else {
			// Non-Flag rows always show the chevron; the value text appears only once current is
			// set.
			if (item.current == null) {
				filter.visibility = View.GONE
			} else {
				filter.visibility = View.VISIBLE
				filter.text = item.current
			}
			chevron.visibility = View.VISIBLE
		}
	}

	init {
		name = view.findViewById(R.id.name)
		filter = view.findViewById(R.id.filter)
		chevron = view.findViewById(R.id.arrowIcon)
		view.setOnClickListener {
			itemActionListener.onItemClick(item, adapterPosition)
		}
	}
}
