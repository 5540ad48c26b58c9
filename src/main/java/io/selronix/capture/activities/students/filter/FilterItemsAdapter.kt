/*
 * Lists the string options of one filter field through the shared BaseAdapter, using one row
 * layout for every item and an empty row that says no options are available.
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

class FilterItemsAdapter(private val itemActionListener: OnItemActionListener<String>) :
    BaseAdapter<FilterItemHolder, String>() {

    var selected: String? = null

    override val emptyViewType: Int
        get() = R.layout.item_empty

    override fun onBindEmptyViewHolder(viewHolder: RecyclerView.ViewHolder) {
        val emptyViewHolder = viewHolder as EmptyViewHolder
        emptyViewHolder.bind(R.string.no_options_available)
    }

    /**
     * Any view type other than item_filter is left unbound.
     */
    override fun onBindViewHolder(viewHolder: FilterItemHolder, viewType: Int, position: Int) {
        when (viewType) {
            R.layout.item_filter -> {
                viewHolder as FilterOptionViewHolder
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
    ): FilterItemHolder {
        // The view type is the layout resource itself, so it is inflated directly; because
        // itemViewType always returns item_filter, every holder is a FilterOptionViewHolder and
        // the cast in onBindViewHolder holds.
        val view = inflater.inflate(viewType, parent, false)
        return FilterOptionViewHolder(view, itemActionListener)
    }

    override fun itemViewType(position: Int): Int {
        return R.layout.item_filter
    }
}
