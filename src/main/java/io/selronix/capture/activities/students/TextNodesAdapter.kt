/*
 * Feeds a RecyclerView with TextItems, showing each as a switch row, an add-field row or a text
 * row. The row's layout resource id is its view type, so onCreateViewHolder inflates it directly
 * and picks the matching holder. Holders receive the adapter so that edits can call onDataUpdate.
 */
package io.selronix.capture.activities.students

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.selronix.capture.R
import io.selronix.capture.common.BaseAdapter

class TextNodesAdapter : BaseAdapter<RecyclerView.ViewHolder, TextItem>() {

    var onAddField: (() -> Unit)? = null
    var onDataUpdate: (() -> Unit)? = null

    override fun itemViewType(position: Int): Int {

        val info = Field.info(getItem(position).key)

        // The Flag check runs first, so a key whose field info is Flag always gets a switch row.
        // Any key that is neither Flag nor "Add Field" gets a text row.
        if (info?.type == FieldType.Flag) {

            return R.layout.item_switch_node

        } else if (getItem(position).key == "Add Field") {
            return R.layout.item_add_field_node
        }

        return R.layout.item_text_node
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, viewType: Int, index: Int) {

        when (getItemViewType(index)) {

            R.layout.item_text_node -> {

                // A text row is last in its group when the next row is not a text row or when it
                // is the final row. For example, rows text, text, switch give false, true.
                val lastInGroup = if (index != itemCount - 1) {
                    getItemViewType(index + 1) != R.layout.item_text_node
                } else {
                    index == itemCount - 1
                }

                (holder as TextNodeViewHolder).bind(getItem(index), lastInGroup)
            }

            R.layout.item_add_field_node -> {

            }

            R.layout.item_switch_node -> {

                (holder as SwitchNodeViewHolder).bind(getItem(index))
            }

            else -> super.onBindViewHolder(holder, index)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = inflater.inflate(viewType, parent, false)

        return when (viewType) {

            R.layout.item_text_node -> {

                TextNodeViewHolder(view, this)
            }

            R.layout.item_add_field_node -> {


                AddFieldViewHolder(view, this)
            }

            R.layout.item_switch_node -> {

                SwitchNodeViewHolder(view, this)
            }

            else -> TextNodeViewHolder(view, this)
        }
    }
}
