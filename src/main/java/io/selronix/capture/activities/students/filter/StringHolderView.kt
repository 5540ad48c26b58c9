/*
 * Row that shows an item's title() in the name TextView and reports taps, along with the row's
 * adapter position, to the listener.
 */
package io.selronix.capture.activities.students.filter

import android.view.View
import android.widget.TextView

import io.selronix.capture.R
import io.selronix.capture.common.OnItemActionListener

class StringHolderView<T : IHasTitle>(
        view: View,
        itemActionListener: OnItemActionListener<T>
) : StringHolder<T>(view, itemActionListener) {
    private val lblTitle: TextView = view.findViewById(R.id.name)
    /**
     * Set only by bind. A tap that comes before the first bind would reach an uninitialized item.
     */
    private lateinit var item: T

    init {
        view.setOnClickListener { itemActionListener.onItemClick(item, adapterPosition) }
    }

    fun bind(item: T) {
        this.item = item
        this.lblTitle.text = item.title()
    }
}
