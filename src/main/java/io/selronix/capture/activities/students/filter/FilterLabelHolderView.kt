/*
 * Shows one FilterTypeItem as a tappable label and reports each tap with the item and its adapter
 * position.
 */
package io.selronix.capture.activities.students.filter

import android.view.View
import android.widget.TextView

import io.selronix.capture.R
import io.selronix.capture.activities.students.Field
import io.selronix.capture.activities.students.FieldType
import io.selronix.capture.common.OnItemActionListener

class FilterLabelHolderView(
    view: View,
    itemActionListener: OnItemActionListener<FilterTypeItem>
) : FilterLabelHolder(view, itemActionListener) {

    private lateinit var item: FilterTypeItem

    private val lblTitle: TextView = view.findViewById(R.id.lblTitle)

    init {
        // Set once per holder; it reads item at tap time, so it reports whichever item was last
        // bound.
        view.setOnClickListener {
            itemActionListener.onItemClick(item, adapterPosition)
        }
    }

    fun bind(item: FilterTypeItem) {
        this.item = item

        val info = Field.info(item.field.key)
        // Flag fields show the field's placeholder text rather than the stored current value.
        if (info?.type == FieldType.Flag)
        {
            lblTitle.text = item.field.placeHolder()
        }
        else
        lblTitle.text = item.current
    }
}
