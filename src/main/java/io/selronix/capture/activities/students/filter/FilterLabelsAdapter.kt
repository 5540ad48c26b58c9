/*
 * Lists FilterTypeItem labels through the shared BaseAdapter, using item_filter_label for every
 * row and a text-free empty layout bound to the no-options string when there are none.
 */
package io.selronix.capture.activities.students.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.selronix.capture.R
import io.selronix.capture.common.BaseAdapter
import io.selronix.capture.common.EmptyViewHolder
import io.selronix.capture.common.OnItemActionListener

class FilterLabelsAdapter(private val itemActionListener: OnItemActionListener<FilterTypeItem>) :
    BaseAdapter<FilterLabelHolder, FilterTypeItem>() {

    override val emptyViewType: Int
        get() = R.layout.item_empty_no_text

    override fun onBindEmptyViewHolder(viewHolder: RecyclerView.ViewHolder) {
        val emptyViewHolder = viewHolder as EmptyViewHolder
        emptyViewHolder.bind(R.string.no_options_available)
    }

    override fun onBindViewHolder(viewHolder: FilterLabelHolder, viewType: Int, position: Int) {
        // Any view type other than item_filter_label is left unbound.
        when (viewType) {
            R.layout.item_filter_label -> {
                viewHolder as FilterLabelHolderView
                viewHolder.bind(getItem(position))
            }
        }
    }

    override fun onCreateEmptyViewHolder(view: View): EmptyViewHolder {
        return EmptyViewHolder(view)
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): FilterLabelHolder {
        // The view type is the layout resource itself, so it is inflated directly; because
        // itemViewType always returns item_filter_label, every holder is a FilterLabelHolderView
        // and the cast in onBindViewHolder holds.
        val view = inflater.inflate(viewType, parent, false)
        return FilterLabelHolderView(view, itemActionListener)
    }

    override fun itemViewType(position: Int): Int {
        return R.layout.item_filter_label
    }
}
