/*
 * Generic RecyclerView adapter that shows IHasTitle items as single-text rows and sends taps to
 * the given listener. The BaseAdapter parent provides getItem and decides when the empty view is
 * used. Here that view shows a no-options message.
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

class StringListAdapter<T : IHasTitle>(
        private val itemActionListener: OnItemActionListener<T>
) : BaseAdapter<StringHolder<T>, T>() {

    /**
     * Every row uses the item_filter layout, so viewType always matches the first branch of
     * onBindViewHolder.
     */
    override fun itemViewType(position: Int) = R.layout.item_filter
    override val emptyViewType = R.layout.item_empty_no_text

    override fun onCreateViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup, viewType: Int): StringHolder<T> {
        val v = layoutInflater.inflate(viewType, parent, false)
        // viewType is the layout id itself, so it is passed straight to inflate.
        return StringHolderView(v, itemActionListener)
    }

    override fun onCreateEmptyViewHolder(view: View): EmptyViewHolder {
        return EmptyViewHolder(view)
    }

    override fun onBindEmptyViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as EmptyViewHolder).bind(R.string.no_options_available)
    }

    override fun onBindViewHolder(holder: StringHolder<T>, viewType: Int, position: Int) {
        when (viewType) {
            // The cast holds because onCreateViewHolder only ever creates StringHolderView.
            R.layout.item_filter -> (holder as StringHolderView<T>).bind(getItem(position))
            else -> {}
        }
    }
}
